// Stand-in for Oracle WSM policy constants: attach points, policy categories and the SCA intents.
package oracle.wsm.policy.constants;

import java.util.Arrays;
import javax.xml.namespace.QName;
import oracle.wsm.policy.parser.PolicyXml;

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

    /** The attach points of the web-service subject types, as stored in {@code orawsp:attachTo}. */
    public enum ATTACHTO_ENUM
    {
        BINDING_SERVER("binding.server"), BINDING_CLIENT("binding.client");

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
        public static final QName SCA_SERVER_AUTHENTICATION = new QName(PolicyXml.SCA, "serverAuthentication");
        public static final QName SCA_SERVER_AUTHENTICATION_TRANSPORT = new QName(PolicyXml.SCA, "serverAuthentication.transport");
        public static final QName SCA_SERVER_AUTHENTICATION_MESSAGE = new QName(PolicyXml.SCA, "serverAuthentication.message");
        public static final QName SCA_CLIENT_AUTHENTICATION = new QName(PolicyXml.SCA, "clientAuthentication");
        public static final QName SCA_CLIENT_AUTHENTICATION_TRANSPORT = new QName(PolicyXml.SCA, "clientAuthentication.transport");
        public static final QName SCA_CLIENT_AUTHENTICATION_MESSAGE = new QName(PolicyXml.SCA, "clientAuthentication.message");
        public static final QName SCA_AUTHENTICATION = new QName(PolicyXml.SCA, "authentication");
        public static final QName SCA_MUTUAL_AUTHENTICATION = new QName(PolicyXml.SCA, "mutualAuthentication");
        public static final QName SCA_CONFIDENTIALITY = new QName(PolicyXml.SCA, "confidentiality");
        public static final QName SCA_CONFIDENTIALITY_TRANSPORT = new QName(PolicyXml.SCA, "confidentiality.transport");
        public static final QName SCA_CONFIDENTIALITY_MESSAGE = new QName(PolicyXml.SCA, "confidentiality.message");
        public static final QName SCA_INTEGRITY = new QName(PolicyXml.SCA, "integrity");
        public static final QName SCA_INTEGRITY_TRANSPORT = new QName(PolicyXml.SCA, "integrity.transport");
        public static final QName SCA_INTEGRITY_MESSAGE = new QName(PolicyXml.SCA, "integrity.message");
        public static final QName SCA_AUTHORIZATION = new QName(PolicyXml.SCA, "authorization");
        public static final QName SCA_AUTHORIZATION_FINE_GRAIN = new QName(PolicyXml.SCA, "authorization.fineGrain");
        public static final QName ORAWSP_MESSAGE_PROTECTION = new QName(PolicyXml.ORAWSP, "messageProtection");

        private IntentQNames()
        {
        }
    }
}
