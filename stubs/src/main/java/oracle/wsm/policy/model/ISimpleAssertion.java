// Stand-in for Oracle WSM policy model: a leaf assertion.
package oracle.wsm.policy.model;

import javax.xml.namespace.QName;

import oracle.wsm.policy.parser.PolicyXml;

public interface ISimpleAssertion extends IAssertion
{
    QName attachToAttrQName = new QName(PolicyXml.ORAWSP, "attachTo", "orawsp");
}
