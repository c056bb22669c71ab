package oracle.wsm.policymanager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.management.MBeanPermission;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.wsm.mds.MDSArtifact;
import oracle.wsm.mds.MDSQueryUtil;
import oracle.wsm.policy.model.IAssertionTemplate;
import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.model.PolicyModelException;
import oracle.wsm.policy.parser.PolicyParseFailedException;
import oracle.wsm.policy.util.PolicySerializerDeSerializerFactory;
import oracle.wsm.policy.util.PolicyUtil;

/**
 * Helpers of the policy manager: permission checks, store names and model objects of stored artifacts.
 */
public final class PolicyManagerUtil
{
    private PolicyManagerUtil()
    {
    }

    /**
     * Checks that the caller may invoke the operation {@code methodName} of the bean {@code beanName}
     * (e.g. "DocumentManager"). Without a security manager everything is allowed; otherwise the
     * {@code MBeanPermission} of class {@code oracle.wsm.policymanager.bean.<beanName>Bean}, member
     * {@code methodName}, action {@code invoke} is checked.
     *
     * @throws SecurityException if the permission is refused
     */
    @SuppressWarnings("removal")
    public static void checkPermission(String beanName, String methodName)
    {
        SecurityManager securityManager = System.getSecurityManager();
        if (securityManager != null)
        {
            securityManager.checkPermission(new MBeanPermission("oracle.wsm.policymanager.bean." + beanName + "Bean",
                                                                methodName, null, "invoke"));
        }
    }

    /** Store name of a document: {@code getFQName("oracle/p", "/policies")} is {@code /policies/oracle/p}. */
    public static String getFQName(String name, String rootPath)
    {
        return rootPath + MDSQueryUtil.normalizePathString(name);
    }

    /** The policy stored in an artifact, with the artifact's version information. */
    public static IPolicy getPolFromArtifact(MDSArtifact artifact) throws PolicyManagerException
    {
        try
        {
            IPolicy policy = PolicyUtil.docToPolicy(artifact.getDocument(), false);
            policy.setVersionInfo(artifact.getVersionInfo());
            return policy;
        }
        catch (PolicyModelException e)
        {
            throw new PolicyManagerException(e);
        }
    }

    /** The assertion template stored in an artifact, with the artifact's version information. */
    public static IAssertionTemplate getAssertionTemplateFromArtifact(MDSArtifact artifact)
        throws PolicyManagerException
    {
        try
        {
            ByteArrayOutputStream xml = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer()
                .transform(new DOMSource(artifact.getDocument()), new StreamResult(xml));
            IAssertionTemplate template = PolicySerializerDeSerializerFactory.getPolicyReader(1)
                .parseAssertionTemplate(new ByteArrayInputStream(xml.toByteArray()));
            template.setVersionInfo(artifact.getVersionInfo());
            return template;
        }
        catch (TransformerException e)
        {
            throw new PolicyManagerException(e);
        }
        catch (PolicyParseFailedException e)
        {
            throw new PolicyManagerException(e);
        }
    }
}
