/*
 * Exposes four fixed build constants in three forms: a multi-line text block, a name-to-value map,
 * and console output from main.
 */
package oracle.wsm.policymanager.impl;

import java.util.HashMap;
import java.util.Map;

public class BuildInfo
{
    public static final String JAR_FILE = "wsm-pmlib";
    public static final String VIEW_LABEL = "ENTSEC_11.1.1.9.0_GENERIC_150218.0845";
    public static final String VIEW_TXN_NAME = "NONE";
    public static final String BUILD_TIME = "02/18/2015 10:23:16 PST";

    /**
     * Every appended line ends with a newline, the last included, so the result can be
     * concatenated with other text directly.
     */
    public static String getBuildInfo()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("JAR_FILE:  ").append(JAR_FILE).append("\n");
        sb.append("  VIEW_LABEL           = ").append(VIEW_LABEL).append("\n");
        sb.append("  VIEW_TXN_NAME        = ").append(VIEW_TXN_NAME).append("\n");
        sb.append("  BUILD_TIME           = ").append(BUILD_TIME).append("\n");
        return sb.toString();
    }

    /**
     * A new HashMap is built on each call, keyed by the constant names, so callers may change
     * their copy freely; its iteration order is not defined.
     */
    public static Map<String, String> getBuildInfoMap()
    {
        Map<String, String> info = new HashMap<String, String>();
        info.put("JAR_FILE", JAR_FILE);
        info.put("VIEW_LABEL", VIEW_LABEL);
        info.put("VIEW_TXN_NAME", VIEW_TXN_NAME);
        info.put("BUILD_TIME", BUILD_TIME);
        return info;
    }

    public static void main(String[] args)
    {
        // Prints only three of the four constants; JAR_FILE is left out.
        System.out.println("VIEW_LABEL:     " + VIEW_LABEL + "\n"
            + "VIEW_TXN_NAME:  " + VIEW_TXN_NAME + "\n"
            + "BUILD_TIME:     " + BUILD_TIME);
    }
}
