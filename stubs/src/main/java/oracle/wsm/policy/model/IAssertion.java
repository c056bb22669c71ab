// Stand-in for Oracle WSM policy model: the base of every policy assertion.
package oracle.wsm.policy.model;

import javax.xml.namespace.QName;

public interface IAssertion
{
    /** The QName of the assertion's element. */
    QName getQName();
}
