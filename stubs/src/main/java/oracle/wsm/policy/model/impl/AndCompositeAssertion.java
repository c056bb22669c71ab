// Stand-in for Oracle WSM policy model: a conjunction of assertions (wsp:All, or a nested wsp:Policy).
package oracle.wsm.policy.model.impl;

import java.util.List;

import javax.xml.namespace.QName;

import oracle.wsm.policy.model.IAssertion;

public class AndCompositeAssertion extends CompositeAssertion
{
    public AndCompositeAssertion(QName qname, List<IAssertion> assertions)
    {
        super(qname, assertions);
    }
}
