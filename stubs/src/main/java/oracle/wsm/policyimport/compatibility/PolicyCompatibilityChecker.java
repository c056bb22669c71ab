// Stand-in for Oracle WSM policy import: checks, category by category, that given client policies meet a WSDL port's policies.
package oracle.wsm.policyimport.compatibility;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;

import oracle.wsm.policy.model.IAssertion;
import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.model.IPolicySubject;
import oracle.wsm.policy.model.impl.AssertionContainer;
import oracle.wsm.policy.util.PolicyUtil;
import oracle.wsm.policy.wsdl.util.WSDLPolicyUtil;
import oracle.wsm.policyimport.mirror.ServerPolicyMirror;

public class PolicyCompatibilityChecker
{
    /**
     * Compatible when every category required by the assertions of the ports' binding policies is met by a given
     * client policy of that category whose smart digest (else the digest of its own assertions of the category)
     * is that of the category's assertions of one of the port's alternatives, and every given policy is a client
     * policy. Ports: all of all services ({@code portName} is not used: callers pass null).
     */
    public void checkCompatibility(Definition def, IPolicySubject subject, List<IPolicy> policies, String portName,
        IPolicyCompatibilityResultInternal result) throws CompatibilityCheckException
    {
        List<Port> ports = new ArrayList<Port>();
        for (Object service : def.getAllServices().values())
        {
            for (Object port : ((Service) service).getPorts().values())
            {
                ports.add((Port) port);
            }
        }
        if (ports.isEmpty())
        {
            throw new CompatibilityCheckException("The WSDL has no port");
        }
        for (IPolicy policy : policies)
        {
            if (!PolicyUtil.isClientPolicy(policy))
            {
                fail(result, "Policy " + policy.getPolicyName() + " is not a client policy, subject " + subject);
            }
        }
        for (Port port : ports)
        {
            List<IPolicy> alternatives = ServerPolicyMirror.generatePoliciesFromWSDL(def, port);
            for (String category : requiredCategories(alternatives))
            {
                if (!isMet(category, alternatives, policies))
                {
                    fail(result, "Port " + port.getName() + " requires a policy of category " + category
                        + " that none of the policies given for subject " + subject + " has");
                }
            }
        }
    }

    private static Set<String> requiredCategories(List<IPolicy> alternatives)
    {
        Set<String> categories = new LinkedHashSet<String>();
        for (IPolicy alternative : alternatives)
        {
            for (IAssertion assertion : alternative.getAssertions())
            {
                String category = WSDLPolicyUtil.getCategory(assertion.getQName().getNamespaceURI());
                if (category != null)
                {
                    categories.add(category);
                }
            }
        }
        return categories;
    }

    private static boolean isMet(String category, List<IPolicy> alternatives, List<IPolicy> policies)
    {
        List<String> namespaces = WSDLPolicyUtil.getNamespaces(category);
        for (IPolicy policy : policies)
        {
            if (!category.equals(policy.getCategory()) || !PolicyUtil.isClientPolicy(policy))
            {
                continue;
            }
            String digest = ((AssertionContainer) policy).getAttribute(IPolicy.smartDigestAttrQName);
            if (digest == null)
            {
                digest = String.valueOf(policy.getDigest(namespaces, null, true).hashCode());
            }
            for (IPolicy alternative : alternatives)
            {
                if (digest.equals(String.valueOf(alternative.getDigest(namespaces, null, true).hashCode())))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private static void fail(IPolicyCompatibilityResultInternal result, String message)
    {
        result.setCompatible(false);
        result.addMessage(message);
    }
}
