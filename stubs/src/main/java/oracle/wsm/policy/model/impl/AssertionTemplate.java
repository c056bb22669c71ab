// Stand-in for Oracle WSM policy model: an assertion template ({orawsp}AssertionTemplate).
package oracle.wsm.policy.model.impl;

import javax.xml.namespace.QName;

import oracle.wsm.policy.model.IAssertionTemplate;
import oracle.wsm.policy.parser.PolicyXml;

public class AssertionTemplate extends AssertionContainer implements IAssertionTemplate
{
    public AssertionTemplate()
    {
        super(new QName(PolicyXml.ORAWSP, "AssertionTemplate"));
    }

    public String getName()
    {
        return getAttribute(NAME);
    }
}
