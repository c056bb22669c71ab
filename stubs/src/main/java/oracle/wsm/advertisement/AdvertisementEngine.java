// Stand-in for Oracle WSM policy advertisement: puts a policy set's policies on WSDL bindings as WS-Policy elements.
package oracle.wsm.advertisement;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.model.PolicyModelException;
import oracle.wsm.policy.model.impl.PolicySet;
import oracle.wsm.policy.parser.PolicyXml;
import oracle.wsm.policy.util.PolicyUtil;
import oracle.wsm.policy.wsdl.util.WSDLPolicyUtil;
import oracle.wsm.wsdl.fragments.EndPointFragment;
import oracle.wsm.wsdl.fragments.WSDLFragmentUtil;
import oracle.wsm.wsdl.fragments.WSDLUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class AdvertisementEngine
{
    /**
     * Adds each policy of the set to the definition as a wsp:Policy with a fresh wsu:Id, referenced by a
     * wsp:PolicyReference from the binding of the port named by the set's "#wsdl.endpoint(...)" attachTo. Context
     * "advertLevel": ORACLE (default) copies every assertion; INTEROP keeps the assertions of the standard category
     * namespaces only, without Oracle attributes. Returns {@code def}.
     */
    public Definition advertisePolicySet(Definition def, PolicySet set, Map<String, String> context)
        throws PolicyModelException
    {
        boolean interop = "INTEROP".equals(context.get("advertLevel"));
        Port port = WSDLUtils.getWSDLPort(def, (EndPointFragment) WSDLFragmentUtil.parse(set.getAttachTo()));
        Binding binding = port == null ? null : port.getBinding();
        if (binding == null)
        {
            return def;
        }
        Set<String> ids = new HashSet<String>();
        for (PolicySet.Entry entry : set.getEntries())
        {
            IPolicy policy = entry.getPolicy();
            Document doc = PolicyUtil.policyToDoc(policy, false);
            Element form = doc.createElementNS(PolicyXml.WSP, "wsp:Policy");
            for (Element assertion : PolicyXml.children(doc.getDocumentElement()))
            {
                Element copy = advertised(assertion, interop);
                if (copy != null)
                {
                    form.appendChild(copy);
                }
            }
            if (PolicyXml.children(form).isEmpty())
            {
                continue;
            }
            if (interop)
            {
                removeOracleAttributes(form);
            }
            String base = policy.getPolicyId() == null ? "policy" : policy.getPolicyId();
            String id = base;
            for (int n = 2; !ids.add(id); n++)
            {
                id = base + "_" + n;
            }
            form.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:wsu", PolicyXml.WSU);
            form.setAttributeNS(PolicyXml.WSU, "wsu:Id", id);
            def.addExtensibilityElement(extension(form));
            Element ref = doc.createElementNS(PolicyXml.WSP, "wsp:PolicyReference");
            ref.setAttribute("URI", "#" + id);
            binding.addExtensibilityElement(extension(ref));
        }
        return def;
    }

    /** The advertised copy of an assertion or policy operator, or null when nothing of it is advertised. */
    private static Element advertised(Element e, boolean interop)
    {
        String ns = e.getNamespaceURI();
        if (PolicyXml.isPolicyNs(ns) && !"PolicyReference".equals(e.getLocalName()))
        {
            Element operator = (Element) e.cloneNode(false);
            for (Element child : PolicyXml.children(e))
            {
                Element copy = advertised(child, interop);
                if (copy != null)
                {
                    operator.appendChild(copy);
                }
            }
            return PolicyXml.children(operator).isEmpty() ? null : operator;
        }
        if (interop && (WSDLPolicyUtil.getCategory(ns) == null || WSDLPolicyUtil.isOracleNamespace(ns)))
        {
            return null;
        }
        return (Element) e.cloneNode(true);
    }

    private static void removeOracleAttributes(Element e)
    {
        NamedNodeMap attributes = e.getAttributes();
        for (int i = attributes.getLength() - 1; i >= 0; i--)
        {
            Attr a = (Attr) attributes.item(i);
            if (WSDLPolicyUtil.isOracleNamespace(a.getNamespaceURI()))
            {
                e.removeAttributeNode(a);
            }
        }
        for (Element child : PolicyXml.children(e))
        {
            removeOracleAttributes(child);
        }
    }

    private static ExtensibilityElement extension(Element e)
    {
        UnknownExtensibilityElement extension = new UnknownExtensibilityElement();
        extension.setElement(e);
        extension.setElementType(new QName(e.getNamespaceURI(), e.getLocalName()));
        return extension;
    }
}
