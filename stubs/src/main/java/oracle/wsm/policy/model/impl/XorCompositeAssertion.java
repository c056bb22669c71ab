// Stand-in for Oracle WSM policy model: a choice between policy alternatives (wsp:ExactlyOne).
package oracle.wsm.policy.model.impl;

import java.util.List;

import javax.xml.namespace.QName;

import oracle.wsm.policy.model.IAssertion;

public class XorCompositeAssertion extends CompositeAssertion
{
    public XorCompositeAssertion(QName qname, List<IAssertion> alternatives)
    {
        super(qname, alternatives);
    }
}
