// Stand-in for Oracle WSM policy WSDL utilities: reads WSDL text and the WS-Policy policies attached to a binding.
package oracle.wsm.policy.wsdl.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.XMLConstants;

import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.parser.IPolicyReader;
import oracle.wsm.policy.parser.PolicyParseFailedException;
import oracle.wsm.policy.parser.PolicyXml;
import oracle.wsm.policy.util.PolicySerializerDeSerializerFactory;
import oracle.wsm.policy.wsdl.extensions.PolicyExtensionRegistry;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public final class WSDLPolicyUtil
{
    private static final Logger LOGGER = Logger.getLogger(WSDLPolicyUtil.class.getName());
    private static final String SECURITY = "security";
    private static final Map<String, String> CATEGORY_BY_NAMESPACE = Map.of(
        "http://schemas.xmlsoap.org/ws/2005/07/securitypolicy", SECURITY,
        "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", SECURITY,
        "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200802", SECURITY,
        "http://schemas.oracle.com/ws/2012/01/wssecuritypolicy", SECURITY,
        "http://schemas.xmlsoap.org/ws/2005/02/rm/policy", "wsrm",
        "http://docs.oasis-open.org/ws-rx/wsrmp/200702", "wsrm",
        "http://schemas.xmlsoap.org/ws/2004/09/policy/optimizedmimeserialization", "mtom",
        "http://www.w3.org/2006/05/addressing/wsdl", "addressing");
    private static final IPolicyReader READER = PolicySerializerDeSerializerFactory.getPolicyReader(1);

    static
    {
        READER.addParseParameter(IPolicyReader.PARSE_ATTRIBUTES.gracefulParsing, Boolean.TRUE);
    }

    private WSDLPolicyUtil()
    {
    }

    /** Reads WSDL 1.1 XML text, keeping WS-Policy elements as DOM extensibility elements. */
    public static Definition getWSDL(String wsdlXml) throws WSDLException
    {
        if (wsdlXml == null || wsdlXml.isBlank())
        {
            throw new WSDLException(WSDLException.INVALID_WSDL, "No WSDL text given");
        }
        WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
        reader.setFeature("javax.wsdl.verbose", false);
        reader.setExtensionRegistry(new PolicyExtensionRegistry());
        return reader.readWSDL(null, new InputSource(new StringReader(wsdlXml)));
    }

    /**
     * The policies on the port's binding, in document order: inline wsp:Policy children and wsp:PolicyReference
     * children "#id" resolved against the definitions-level policies. Never null; empty for a null port.
     */
    public static List<IPolicy> getPoliciesAttachedToWSDLBinding(Definition def, Port port)
    {
        List<IPolicy> policies = new ArrayList<IPolicy>();
        Binding binding = port == null ? null : port.getBinding();
        if (binding == null)
        {
            return policies;
        }
        for (Element e : policyElements(binding.getExtensibilityElements()))
        {
            Element policy = "Policy".equals(e.getLocalName()) ? e : referencedPolicy(def, e.getAttribute("URI"));
            if (policy != null)
            {
                try
                {
                    policies.add(READER.parsePolicy(policy));
                }
                catch (PolicyParseFailedException ex)
                {
                    LOGGER.log(Level.FINE, "Skipping an unreadable WSDL policy", ex);
                }
            }
        }
        return policies;
    }

    /** True when a wsp:Policy of the definitions or of a binding holds Oracle content. */
    public static boolean isOraWSDL(Definition def)
    {
        List<Element> candidates = policyElements(def.getExtensibilityElements());
        for (Object binding : def.getAllBindings().values())
        {
            candidates.addAll(policyElements(((Binding) binding).getExtensibilityElements()));
        }
        for (Element e : candidates)
        {
            if ("Policy".equals(e.getLocalName()) && hasOracleContent(e))
            {
                return true;
            }
        }
        return false;
    }

    /** The policy category (security, wsrm, mtom, addressing) of an assertion namespace, or null. */
    public static String getCategory(String namespaceURI)
    {
        return namespaceURI == null ? null : CATEGORY_BY_NAMESPACE.get(namespaceURI);
    }

    /** The assertion namespaces of a policy category. */
    public static List<String> getNamespaces(String category)
    {
        List<String> namespaces = new ArrayList<String>();
        for (Map.Entry<String, String> entry : CATEGORY_BY_NAMESPACE.entrySet())
        {
            if (entry.getValue().equals(category))
            {
                namespaces.add(entry.getKey());
            }
        }
        return namespaces;
    }

    /** True for an Oracle namespace (one starting with http://schemas.oracle.com/). */
    public static boolean isOracleNamespace(String namespaceURI)
    {
        return namespaceURI != null && namespaceURI.startsWith("http://schemas.oracle.com/");
    }

    /** The wsp:Policy and wsp:PolicyReference elements (either WS-Policy namespace) among extensibility elements. */
    private static List<Element> policyElements(List<?> extensibilityElements)
    {
        List<Element> elements = new ArrayList<Element>();
        for (Object o : extensibilityElements)
        {
            Element e = o instanceof UnknownExtensibilityElement ? ((UnknownExtensibilityElement) o).getElement() : null;
            if (PolicyXml.is(e, null, "Policy") || PolicyXml.is(e, null, "PolicyReference"))
            {
                elements.add(e);
            }
        }
        return elements;
    }

    private static Element referencedPolicy(Definition def, String uri)
    {
        if (uri.startsWith("#"))
        {
            String id = uri.substring(1);
            for (Element e : policyElements(def.getExtensibilityElements()))
            {
                if ("Policy".equals(e.getLocalName())
                    && (id.equals(e.getAttributeNS(PolicyXml.WSU, "Id")) || id.equals(e.getAttributeNS(XMLConstants.XML_NS_URI, "id"))))
                {
                    return e;
                }
            }
        }
        LOGGER.fine("Unresolved WSDL policy reference " + uri);
        return null;
    }

    private static boolean hasOracleContent(Element e)
    {
        if (isOracleNamespace(e.getNamespaceURI()))
        {
            return true;
        }
        NamedNodeMap attributes = e.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
        {
            if (isOracleNamespace(attributes.item(i).getNamespaceURI()))
            {
                return true;
            }
        }
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
        {
            if (c instanceof Element && hasOracleContent((Element) c))
            {
                return true;
            }
        }
        return false;
    }
}
