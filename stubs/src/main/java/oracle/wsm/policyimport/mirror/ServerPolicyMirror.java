// Stand-in for Oracle WSM policy import: generates client policies mirroring a WSDL port's binding policies.
package oracle.wsm.policyimport.mirror;

import java.util.ArrayList;
import java.util.List;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.xml.namespace.QName;

import oracle.wsm.policy.model.IAssertion;
import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.model.ISimpleAssertion;
import oracle.wsm.policy.model.impl.CompositeAssertion;
import oracle.wsm.policy.model.impl.Policy;
import oracle.wsm.policy.model.impl.XorCompositeAssertion;
import oracle.wsm.policy.parser.PolicyXml;
import oracle.wsm.policy.wsdl.util.WSDLPolicyUtil;

public final class ServerPolicyMirror
{
    private ServerPolicyMirror()
    {
    }

    /**
     * One enabled binding.client policy per alternative of the port's merged binding policies, holding that
     * alternative's assertions; empty when the binding has no policy.
     */
    public static List<IPolicy> generatePoliciesFromWSDL(Definition def, Port port)
    {
        List<IPolicy> generated = new ArrayList<IPolicy>();
        List<IPolicy> found = WSDLPolicyUtil.getPoliciesAttachedToWSDLBinding(def, port);
        if (found.isEmpty())
        {
            return generated;
        }
        IPolicy merged = found.get(0);
        for (int i = 1; i < found.size(); i++)
        {
            merged = merged.merge(found.get(i));
        }
        String ns = merged.getQName().getNamespaceURI();
        IPolicy normal = merged.normalize();
        List<List<IAssertion>> alternatives = new ArrayList<List<IAssertion>>();
        if (normal.hasPolicyAlternatives())
        {
            for (IAssertion alternative : ((XorCompositeAssertion) normal.getAssertions().get(0)).getAssertions())
            {
                alternatives.add(((CompositeAssertion) alternative).getAssertions());
            }
        }
        else
        {
            alternatives.add(normal.getAssertions());
        }
        String base = "generated/" + serviceName(def, port) + "_" + port.getName() + "_client_policy";
        for (List<IAssertion> assertions : alternatives)
        {
            String name = generated.isEmpty() ? base : base + "_" + (generated.size() + 1);
            String category = assertions.isEmpty() ? null : WSDLPolicyUtil.getCategory(assertions.get(0).getQName().getNamespaceURI());
            Policy policy = new Policy(ns);
            policy.setAttribute(Policy.NAME, name);
            policy.setAttribute(new QName(PolicyXml.WSU, "Id", "wsu"), name.substring(name.indexOf('/') + 1));
            policy.setAttribute(Policy.CATEGORY, category == null ? "security" : category);
            policy.setAttribute(ISimpleAssertion.attachToAttrQName, "binding.client");
            policy.setAttribute(Policy.STATUS, IPolicy.STATUS.enabled.toString());
            policy.getAssertions().addAll(assertions);
            generated.add(policy);
        }
        return generated;
    }

    private static String serviceName(Definition def, Port port)
    {
        for (Object service : def.getAllServices().values())
        {
            if (((Service) service).getPorts().containsValue(port))
            {
                return ((Service) service).getQName().getLocalPart();
            }
        }
        return "service";
    }
}
