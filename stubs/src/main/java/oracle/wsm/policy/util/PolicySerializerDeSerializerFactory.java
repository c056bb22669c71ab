// Stand-in for Oracle WSM policy utilities: hands out a new policy reader or writer (there is one format version here).
package oracle.wsm.policy.util;

import oracle.wsm.policy.parser.IPolicyReader;
import oracle.wsm.policy.parser.IPolicyWriter;
import oracle.wsm.policy.parser.PolicyReader;
import oracle.wsm.policy.parser.PolicyWriter;

public final class PolicySerializerDeSerializerFactory
{
    private PolicySerializerDeSerializerFactory()
    {
    }

    /** @param version callers ask for 1 */
    public static IPolicyReader getPolicyReader(int version)
    {
        return new PolicyReader();
    }

    /** @param version callers ask for 2 */
    public static IPolicyWriter getPolicyWriter(int version)
    {
        return new PolicyWriter();
    }
}
