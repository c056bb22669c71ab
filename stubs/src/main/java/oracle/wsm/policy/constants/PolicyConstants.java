// Stand-in for Oracle WSM policy constants: attach points, policy categories and the SCA intents.
package oracle.wsm.policy.constants;

import java.util.Arrays;
import javax.xml.namespace.QName;

public final class PolicyConstants
{
    /** The policy categories, as stored in {@code orawsp:category}. */
    public static final String[] CATEGORIES =
        Arrays.stream(CATEGORIES_ENUM.values()).map(Enum::name).toArray(String[]::new);

    private PolicyConstants()
    {
    }

    public enum CATEGORIES_ENUM
    {
        security, management, wsrm, mtom, addressing
    }

    /** Attach points, the values of {@code orawsp:attachTo}. */
    public enum ATTACHTO_ENUM
    {
        BINDING_SERVER("binding.server"), BINDING_CLIENT("binding.client"), BINDING_ANY("binding.any"),
        COMPONENT("component");

        private final String value;

        ATTACHTO_ENUM(String value)
        {
            this.value = value;
        }

        public String value()
        {
            return value;
        }
    }

    /** Intents that make a subject secure when an effective policy provides one of them. */
    public static final class IntentQNames
    {
        private static final String SCA = "http://docs.oasis-open.org/ns/opencsa/sca/200912";

        public static final QName SCA_SERVER_AUTHENTICATION = new QName(SCA, "serverAuthentication");
        public static final QName SCA_SERVER_AUTHENTICATION_TRANSPORT = new QName(SCA, "serverAuthentication.transport");
        public static final QName SCA_SERVER_AUTHENTICATION_MESSAGE = new QName(SCA, "serverAuthentication.message");
        public static final QName SCA_CLIENT_AUTHENTICATION = new QName(SCA, "clientAuthentication");
        public static final QName SCA_CLIENT_AUTHENTICATION_TRANSPORT = new QName(SCA, "clientAuthentication.transport");
        public static final QName SCA_CLIENT_AUTHENTICATION_MESSAGE = new QName(SCA, "clientAuthentication.message");
        public static final QName SCA_AUTHENTICATION = new QName(SCA, "authentication");
        public static final QName SCA_MUTUAL_AUTHENTICATION = new QName(SCA, "mutualAuthentication");
        public static final QName SCA_CONFIDENTIALITY = new QName(SCA, "confidentiality");
        public static final QName SCA_CONFIDENTIALITY_TRANSPORT = new QName(SCA, "confidentiality.transport");
        public static final QName SCA_CONFIDENTIALITY_MESSAGE = new QName(SCA, "confidentiality.message");
        public static final QName SCA_INTEGRITY = new QName(SCA, "integrity");
        public static final QName SCA_INTEGRITY_TRANSPORT = new QName(SCA, "integrity.transport");
        public static final QName SCA_INTEGRITY_MESSAGE = new QName(SCA, "integrity.message");
        public static final QName SCA_AUTHORIZATION = new QName(SCA, "authorization");
        public static final QName SCA_AUTHORIZATION_FINE_GRAIN = new QName(SCA, "authorization.fineGrain");
        public static final QName ORAWSP_MESSAGE_PROTECTION =
            new QName("http://schemas.oracle.com/ws/2006/01/policy", "messageProtection");

        private IntentQNames()
        {
        }
    }
}
