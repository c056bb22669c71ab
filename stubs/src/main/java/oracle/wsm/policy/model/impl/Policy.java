// Stand-in for Oracle WSM policy model: a WS-Policy document with digests, merge and normal form.
package oracle.wsm.policy.model.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import oracle.wsm.policy.constants.PolicyConstants;
import oracle.wsm.policy.model.IAssertion;
import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.model.IPolicyReference;
import oracle.wsm.policy.model.PolicyModelException;
import oracle.wsm.policy.parser.PolicyWriter;
import oracle.wsm.policy.parser.PolicyXml;
import oracle.wsm.policy.util.PolicyUtil;
import oracle.wsm.policy.validation.IValidationContext;
import oracle.wsm.policy.validation.impl.ValidationError;

public class Policy extends AssertionContainer implements IPolicy
{
    private Integer subjectCount;

    public Policy(String namespaceURI)
    {
        super(new QName(namespaceURI, "Policy"));
    }

    public String getPolicyName()
    {
        return getAttribute(NAME);
    }

    /** wsu:Id (or any other Id / xml:id attribute). */
    public String getPolicyId()
    {
        for (Map.Entry<QName, String> a : getAttributes().entrySet())
        {
            QName q = a.getKey();
            if ("Id".equals(q.getLocalPart()) && !XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(q.getNamespaceURI())
                || XMLConstants.XML_NS_URI.equals(q.getNamespaceURI()) && "id".equals(q.getLocalPart()))
            {
                return a.getValue();
            }
        }
        return null;
    }

    public String getCategory()
    {
        return getAttribute(CATEGORY);
    }

    public String getStatus()
    {
        return getAttribute(STATUS);
    }

    public void setSmartDigest(String digest)
    {
        setAttribute(smartDigestAttrQName, digest);
    }

    public void setOracleSmartDigest(String digest)
    {
        setAttribute(oracleSmartDigestAttrQName, digest);
    }

    /** The subject count set on retrieval, or null. */
    public Integer getSubjectCount()
    {
        return subjectCount;
    }

    public void setSubjectCount(int count)
    {
        subjectCount = count;
    }

    public String getDigest()
    {
        return getDigest(null, null, false);
    }

    /** A null namespace list selects every assertion (used by getDigest()). */
    public String getDigest(List<String> namespaces, Set<QName> ignoredAttributes, boolean smart)
    {
        Element root = PolicyXml.addElement(PolicyXml.newDocument(), getQName().getNamespaceURI(), "wsp", "Policy");
        for (IAssertion assertion : getAssertions())
        {
            PolicyWriter.appendAssertion(root, assertion);
        }
        return String.join("", new Canon(namespaces, ignoredAttributes, smart).items(PolicyXml.children(root), true));
    }

    public IPolicy merge(IAssertion other)
    {
        Policy merged = new Policy(getQName().getNamespaceURI());
        merged.getAssertions().addAll(getAssertions());
        if (other instanceof IPolicy)
        {
            merged.getAssertions().addAll(((IPolicy) other).getAssertions());
        }
        else
        {
            merged.addAssertion(other);
        }
        return merged;
    }

    public IPolicy normalize()
    {
        String ns = getQName().getNamespaceURI();
        Policy result = new Policy(ns);
        result.getAttributes().putAll(getAttributes());
        List<List<IAssertion>> alternatives = alternatives(getAssertions());
        if (alternatives.size() == 1)
        {
            result.getAssertions().addAll(alternatives.get(0));
        }
        else
        {
            List<IAssertion> alls = new ArrayList<IAssertion>();
            for (List<IAssertion> alternative : alternatives)
            {
                alls.add(new AndCompositeAssertion(new QName(ns, "All", "wsp"), alternative));
            }
            result.addAssertion(new XorCompositeAssertion(new QName(ns, "ExactlyOne", "wsp"), alls));
        }
        return result;
    }

    public boolean hasPolicyAlternatives()
    {
        return !getAssertions().isEmpty() && getAssertions().get(0) instanceof XorCompositeAssertion;
    }

    public IPolicyReference createRemotePolicyReference(boolean enabled)
    {
        PolicyReference reference = new PolicyReference(getPolicyName());
        reference.setStatus((enabled ? IPolicyReference.STATUS.enabled : IPolicyReference.STATUS.disabled).toString());
        reference.setCategory(getCategory());
        return reference;
    }

    public void validate(IValidationContext context)
    {
        String name = getPolicyName();
        if (name == null || name.trim().isEmpty())
        {
            addError(context, "WSM-01770", name);
        }
        if (!List.of(PolicyConstants.CATEGORIES).contains(getCategory()))
        {
            addError(context, "WSM-01771", getCategory());
        }
        try
        {
            PolicyUtil.getAttachToCombinations(getAttachTo());
        }
        catch (PolicyModelException e)
        {
            addError(context, "WSM-01772", getAttachTo());
        }
        if (getAssertions().isEmpty())
        {
            addError(context, "WSM-01773", null);
        }
        for (SimpleAssertion leaf : SimpleAssertion.leaves(getAssertions()))
        {
            for (Element property : leaf.getProperties())
            {
                String propertyName = PolicyXml.attr(property, PolicyXml.ORAWSP, "name");
                if (propertyName == null || propertyName.trim().isEmpty())
                {
                    addError(context, "WSM-01774", leaf.getQName().toString());
                }
            }
        }
    }

    private void addError(IValidationContext context, String code, String value)
    {
        context.getValidationErrors().add(new ValidationError(code, null, getPolicyName(), new Object[] { getPolicyName(), value }));
    }

    /** The alternatives (lists of leaves) of a conjunction of assertions. */
    private static List<List<IAssertion>> alternatives(List<IAssertion> conjunction)
    {
        List<List<IAssertion>> result = List.of(List.of());
        for (IAssertion assertion : conjunction)
        {
            List<List<IAssertion>> options = new ArrayList<List<IAssertion>>();
            if (assertion instanceof XorCompositeAssertion)
            {
                for (IAssertion choice : ((XorCompositeAssertion) assertion).getAssertions())
                {
                    options.addAll(alternatives(List.of(choice)));
                }
            }
            else if (assertion instanceof CompositeAssertion)
            {
                options = alternatives(((CompositeAssertion) assertion).getAssertions());
            }
            else if (assertion instanceof IPolicy)
            {
                options = alternatives(((IPolicy) assertion).getAssertions());
            }
            else
            {
                options.add(List.of(assertion));
            }
            List<List<IAssertion>> next = new ArrayList<List<IAssertion>>();
            for (List<IAssertion> partial : result)
            {
                for (List<IAssertion> option : options)
                {
                    List<IAssertion> combined = new ArrayList<IAssertion>(partial);
                    combined.addAll(option);
                    next.add(combined);
                }
            }
            result = next;
        }
        return result;
    }

    /** Canonical form of assertion elements: operators flattened, items and attributes sorted. */
    private static final class Canon
    {
        private final List<String> namespaces;
        private final Set<QName> ignored;
        private final boolean smart;

        Canon(List<String> namespaces, Set<QName> ignored, boolean smart)
        {
            this.namespaces = namespaces;
            this.ignored = ignored;
            this.smart = smart;
        }

        /** Sorted canonical items; at the top, leaves outside the namespaces are left out. */
        List<String> items(List<Element> elements, boolean top)
        {
            List<String> out = new ArrayList<String>();
            for (Element e : elements)
            {
                if (PolicyXml.is(e, null, "Policy") || PolicyXml.is(e, null, "All"))
                {
                    out.addAll(items(PolicyXml.children(e), top));
                }
                else if (PolicyXml.is(e, null, "ExactlyOne"))
                {
                    List<String> alternatives = new ArrayList<String>();
                    for (Element alternative : PolicyXml.children(e))
                    {
                        List<String> items = items(List.of(alternative), top);
                        if (!items.isEmpty())
                        {
                            alternatives.add(items.toString());
                        }
                    }
                    Collections.sort(alternatives);
                    if (!alternatives.isEmpty())
                    {
                        out.add("ExactlyOne" + alternatives);
                    }
                }
                else if (!PolicyXml.is(e, PolicyXml.ORAWSP, "bindings")
                    && (!top || namespaces == null || namespaces.contains(e.getNamespaceURI())))
                {
                    out.add(leaf(e));
                }
            }
            Collections.sort(out);
            return out;
        }

        private String leaf(Element e)
        {
            List<String> attributes = new ArrayList<String>();
            NamedNodeMap map = e.getAttributes();
            for (int i = 0; i < map.getLength(); i++)
            {
                Attr a = (Attr) map.item(i);
                String ns = a.getNamespaceURI() == null ? "" : a.getNamespaceURI();
                String local = a.getLocalName();
                boolean oracle = PolicyXml.ORAWSP.equals(ns);
                if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(ns) && !"Id".equals(local)
                    && !(XMLConstants.XML_NS_URI.equals(ns) && "id".equals(local))
                    && !(oracle && ("name".equals(local) || "description".equals(local) || smart))
                    && (ignored == null || !ignored.contains(new QName(ns, local))))
                {
                    attributes.add("{" + ns + "}" + local + "=" + a.getValue());
                }
            }
            Collections.sort(attributes);
            StringBuilder text = new StringBuilder();
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            {
                if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
                {
                    text.append(n.getNodeValue());
                }
            }
            return "{" + e.getNamespaceURI() + "}" + e.getLocalName() + attributes + "'" + text.toString().trim() + "'"
                + items(PolicyXml.children(e), false);
        }
    }
}
