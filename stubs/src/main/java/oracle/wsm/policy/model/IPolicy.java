// Stand-in for Oracle WSM policy model: a WS-Policy document with its Oracle root attributes.
package oracle.wsm.policy.model;

import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import oracle.wsm.policy.parser.PolicyXml;
import oracle.wsm.policy.validation.IValidationContext;

public interface IPolicy extends IAssertion
{
    QName oracleSmartDigestAttrQName = new QName(PolicyXml.ORAWSP, "oracleSmartDigest", "orawsp");
    QName smartDigestAttrQName = new QName(PolicyXml.ORAWSP, "smartDigest", "orawsp");
    QName smartDigestsAttrQName = new QName(PolicyXml.ORAWSP, "smartDigests", "orawsp");

    enum STATUS
    {
        enabled, disabled
    }

    String getPolicyName();

    String getPolicyId();

    String getAttachTo();

    String getCategory();

    String getStatus();

    /** Canonical text of the assertions, independent of root attributes, ids and operator order. */
    String getDigest();

    /** The canonical text restricted to the leaf assertions in the given namespaces. */
    String getDigest(List<String> namespaces, Set<QName> ignoredAttributes, boolean smart);

    IPolicy merge(IAssertion other);

    IPolicy normalize();

    boolean hasPolicyAlternatives();

    List<IAssertion> getAssertions();

    void addAssertion(IAssertion assertion);

    IVersionInfo getVersionInfo();

    void setVersionInfo(IVersionInfo versionInfo);

    void setSmartDigest(String digest);

    void setOracleSmartDigest(String digest);

    IPolicyReference createRemotePolicyReference(boolean enabled);

    void setSubjectCount(int count);

    void validate(IValidationContext context);
}
