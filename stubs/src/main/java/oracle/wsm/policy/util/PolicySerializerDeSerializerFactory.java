// Stand-in for Oracle WSM policy utilities: hands out a new policy reader (version 1) or writer (version 2).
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

    public static IPolicyReader getPolicyReader(int version)
    {
        if (version != 1)
        {
            throw new IllegalArgumentException("No policy reader of version " + version);
        }
        return new PolicyReader();
    }

    public static IPolicyWriter getPolicyWriter(int version)
    {
        if (version != 2)
        {
            throw new IllegalArgumentException("No policy writer of version " + version);
        }
        return new PolicyWriter();
    }
}
