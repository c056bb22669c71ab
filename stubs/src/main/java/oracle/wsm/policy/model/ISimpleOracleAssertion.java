// Stand-in for Oracle WSM policy model: a leaf assertion that may carry Oracle configuration bindings.
package oracle.wsm.policy.model;

public interface ISimpleOracleAssertion extends ISimpleAssertion
{
    /** The orawsp:bindings of the assertion, or null. */
    IAssertionBindings getBindings();
}
