// Stand-in for Oracle WSM policy model: a policy operator (wsp:All, wsp:ExactlyOne, nested wsp:Policy) over assertions.
package oracle.wsm.policy.model.impl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import oracle.wsm.policy.model.IAssertion;

public abstract class CompositeAssertion implements IAssertion
{
    private final QName qname;
    private final List<IAssertion> assertions;

    protected CompositeAssertion(QName qname, List<IAssertion> assertions)
    {
        this.qname = qname;
        this.assertions = new ArrayList<IAssertion>(assertions);
    }

    public QName getQName()
    {
        return qname;
    }

    /** The live list of operands. */
    public List<IAssertion> getAssertions()
    {
        return assertions;
    }

    @Override
    public String toString()
    {
        return qname.getLocalPart() + assertions;
    }
}
