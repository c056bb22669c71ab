package oracle.wsm.policymanager.bean.util;

import oracle.wsm.policy.model.IPolicy;

/**
 * Search strings for the {@code orawsp:smartDigests} attribute of client policies, which holds space-separated
 * {@code <category>:<digest>} tokens with a leading and a trailing space.
 */
public final class SmartDigestFactory
{
    private SmartDigestFactory()
    {
    }

    /**
     * Returns the LIKE value matching the smart digests attribute that holds {@code smartDigest} for
     * {@code category}; the branch the digest was computed from is not needed.
     */
    public static String createSmartDigestSearchString(IPolicy branch, String smartDigest, String category)
    {
        return "% " + category + ":" + smartDigest + " %";
    }
}
