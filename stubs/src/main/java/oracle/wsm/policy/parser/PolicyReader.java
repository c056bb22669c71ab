// Stand-in for Oracle WSM policy parser: reads policies, templates, attachments, subjects, references, policy sets and configs from namespace-aware DOM.
package oracle.wsm.policy.parser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.InputSource;

import oracle.wsm.constraint.ConstraintExpression;
import oracle.wsm.policy.model.IAssertion;
import oracle.wsm.policy.model.IConfig;
import oracle.wsm.policy.model.IOverrideProperty;
import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.model.IPolicyAttachment;
import oracle.wsm.policy.model.IPolicyReference;
import oracle.wsm.policy.model.IPolicySet;
import oracle.wsm.policy.model.impl.AndCompositeAssertion;
import oracle.wsm.policy.model.impl.AssertionBindings;
import oracle.wsm.policy.model.impl.AssertionContainer;
import oracle.wsm.policy.model.impl.AssertionTemplate;
import oracle.wsm.policy.model.impl.OverrideProperty;
import oracle.wsm.policy.model.impl.Policy;
import oracle.wsm.policy.model.impl.PolicyAttachment;
import oracle.wsm.policy.model.impl.PolicyReference;
import oracle.wsm.policy.model.impl.PolicySubject;
import oracle.wsm.policy.model.impl.SimpleAssertion;
import oracle.wsm.policy.model.impl.XorCompositeAssertion;
import oracle.wsm.policy.schema.repository.RepositoryInfo;
import oracle.wsm.policy.schema.sca11.PolicySet;
import oracle.wsm.policy.util.ResourcePattern;

/** Keeps no per-parse state, so one reader may be shared by threads. */
public class PolicyReader implements IPolicyReader
{
    /** Root attributes added by the repository on retrieval, never part of the model. */
    private static final Set<String> RETRIEVAL_ONLY = Set.of("subjectCount", "versionCreator", "versionNumber", "versionTime");

    private volatile boolean graceful;

    public void addParseParameter(PARSE_ATTRIBUTES key, Object value)
    {
        graceful = Boolean.parseBoolean(String.valueOf(value));
    }

    /** Accepted and ignored: there is one DOM parser here. */
    public void setUseXDKParser(boolean useXDK)
    {
    }

    public IPolicy parsePolicy(Element element) throws PolicyParseFailedException
    {
        return parsePolicy(element, false);
    }

    public IPolicy parsePolicy(String xml) throws PolicyParseFailedException
    {
        return parsePolicy(PolicyXml.parseRoot(xml), false);
    }

    public IPolicy parsePolicy(InputStream in) throws PolicyParseFailedException
    {
        return parsePolicy(root(new InputSource(in)), false);
    }

    /** @param slim read the root attributes only, no assertions */
    public Policy parsePolicy(Element element, boolean slim) throws PolicyParseFailedException
    {
        expect(element, null, "Policy");
        Policy policy = new Policy(element.getNamespaceURI());
        readContainer(element, policy, slim);
        return policy;
    }

    public AssertionTemplate parseAssertionTemplate(InputStream in) throws PolicyParseFailedException
    {
        return parseAssertionTemplate(root(new InputSource(in)));
    }

    public AssertionTemplate parseAssertionTemplate(Element element) throws PolicyParseFailedException
    {
        expect(element, PolicyXml.ORAWSP, "AssertionTemplate");
        required(element, null, "name");
        AssertionTemplate template = new AssertionTemplate();
        readContainer(element, template, false);
        return template;
    }

    public IPolicyAttachment parsePolicyAttachment(Element element) throws PolicyParseFailedException
    {
        expect(element, null, "PolicyAttachment");
        PolicyAttachment attachment = new PolicyAttachment();
        attachment.setAttachmentName(required(element, null, "name"));
        for (Element child : PolicyXml.children(element))
        {
            if (PolicyXml.is(child, null, "AppliesTo"))
            {
                for (Element subject : PolicyXml.children(child))
                {
                    attachment.addPolicySubjectObj(parsePolicySubject(subject));
                }
            }
            else
            {
                attachment.addPolicyReference(parsePolicyReference(child));
            }
        }
        return attachment;
    }

    public PolicySubject parsePolicySubject(Element element) throws PolicyParseFailedException
    {
        expect(element, PolicyXml.ORAWSP, "PolicySubject");
        String pattern = null;
        for (Element child : PolicyXml.children(element))
        {
            if (PolicyXml.is(child, PolicyXml.ORAWSP, "ResourcePattern"))
            {
                pattern = child.getTextContent().trim();
            }
        }
        if (pattern == null)
        {
            throw new PolicyParseFailedException("PolicySubject without ResourcePattern");
        }
        PolicySubject subject = new PolicySubject(pattern);
        subject.setStatus(PolicyXml.attr(element, PolicyXml.ORAWSP, "status"));
        subject.setSubjectType(PolicyXml.attr(element, PolicyXml.ORAWSP, "subjectType"));
        return subject;
    }

    public PolicyReference parsePolicyReference(Element element) throws PolicyParseFailedException
    {
        expect(element, null, "PolicyReference");
        PolicyReference reference = new PolicyReference(required(element, null, "URI"));
        String status = PolicyXml.attr(element, PolicyXml.ORAWSP, "status");
        if (status != null)
        {
            reference.setStatus(status);
        }
        reference.setCategory(PolicyXml.attr(element, PolicyXml.ORAWSP, "category"));
        Set<IOverrideProperty> overrides = new LinkedHashSet<IOverrideProperty>();
        for (Map.Entry<String, String> o : overrides(element).entrySet())
        {
            overrides.add(new OverrideProperty(o.getKey(), o.getValue()));
        }
        reference.setOverrideProperties(overrides);
        return reference;
    }

    public PolicySet parseScaPolicySet(Element element) throws PolicyParseFailedException
    {
        expect(element, PolicyXml.SCA, "policySet");
        PolicySet set = new PolicySet(required(element, null, "name"), PolicyXml.attr(element, null, "appliesTo"),
            PolicyXml.attr(element, null, "attachTo"), PolicyXml.attr(element, PolicyXml.ORAWSP, "status"));
        for (Element child : PolicyXml.children(element))
        {
            if (PolicyXml.is(child, null, "PolicyReference"))
            {
                set.getPolicySetReferenceOrIntentMapOrPolicyReference().add(new oracle.wsm.policy.schema.wsp15.PolicyReference(
                    required(child, null, "URI"), PolicyXml.attr(child, PolicyXml.ORAWSP, "status"), overrides(child)));
            }
        }
        return set;
    }

    /** The string form of a runtime policy set: each reference followed by its policy. */
    public IPolicySet parsePolicySet(Element element) throws PolicyParseFailedException
    {
        expect(element, PolicyXml.SCA, "policySet");
        try
        {
            String timestamp = PolicyXml.attr(element, PolicyXml.ORAWSP, "timestamp");
            oracle.wsm.policy.model.impl.PolicySet set = new oracle.wsm.policy.model.impl.PolicySet(
                new ResourcePattern(required(element, PolicyXml.ORAWSP, "resourcePattern")),
                PolicyXml.attr(element, PolicyXml.ORAWSP, "attachTo"), timestamp == null ? null : new Date(Long.parseLong(timestamp)));
            IPolicyReference pending = null;
            for (Element child : PolicyXml.children(element))
            {
                if (PolicyXml.is(child, null, "Policy"))
                {
                    IPolicy policy = parsePolicy(child, false);
                    set.add(ConstraintExpression.MATCH_ALL, pending == null ? policy.createRemotePolicyReference(true) : pending, policy);
                    pending = null;
                    continue;
                }
                if (pending != null)
                {
                    set.add(ConstraintExpression.MATCH_ALL, pending, null);
                }
                pending = parsePolicyReference(child);
            }
            if (pending != null)
            {
                set.add(ConstraintExpression.MATCH_ALL, pending, null);
            }
            return set;
        }
        catch (IllegalArgumentException e)
        {
            throw new PolicyParseFailedException("Invalid policy set: " + e.getMessage(), e);
        }
    }

    public IConfig parseConfig(Element element) throws PolicyParseFailedException
    {
        expect(element, PolicyXml.ORAWSP, "Config");
        return new AssertionBindings.Config((Element) element.cloneNode(true));
    }

    public RepositoryInfo parseRepositoryInfo(Document document) throws JAXBException
    {
        return PolicyWriter.repositoryContext().createUnmarshaller().unmarshal(document, RepositoryInfo.class).getValue();
    }

    private static Element root(InputSource in) throws PolicyParseFailedException
    {
        return PolicyXml.parse(in).getDocumentElement();
    }

    private static void expect(Element element, String ns, String local) throws PolicyParseFailedException
    {
        if (element == null || !PolicyXml.is(element, ns, local))
        {
            throw new PolicyParseFailedException("Expected element " + local + (element == null ? ""
                : " but found {" + element.getNamespaceURI() + "}" + element.getLocalName()));
        }
    }

    private static String required(Element element, String ns, String local) throws PolicyParseFailedException
    {
        String value = PolicyXml.attr(element, ns, local);
        if (value == null || value.trim().isEmpty())
        {
            throw new PolicyParseFailedException(element.getLocalName() + " without attribute " + local);
        }
        return value;
    }

    /** orawsp:OverrideProperty children: name to value. */
    private static Map<String, String> overrides(Element reference)
    {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (Element child : PolicyXml.children(reference))
        {
            if (PolicyXml.is(child, PolicyXml.ORAWSP, "OverrideProperty"))
            {
                result.put(PolicyXml.attr(child, PolicyXml.ORAWSP, "name"), PolicyXml.attr(child, PolicyXml.ORAWSP, "value"));
            }
        }
        return result;
    }

    private void readContainer(Element element, AssertionContainer container, boolean slim) throws PolicyParseFailedException
    {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
        {
            Attr a = (Attr) attributes.item(i);
            String ns = a.getNamespaceURI() == null ? "" : a.getNamespaceURI();
            if (!(PolicyXml.ORAWSP.equals(ns) && RETRIEVAL_ONLY.contains(a.getLocalName())))
            {
                container.setAttribute(new QName(ns, a.getLocalName(), a.getPrefix() == null ? "" : a.getPrefix()), a.getValue());
            }
        }
        if (!slim)
        {
            container.getAssertions().addAll(assertions(element));
        }
    }

    private List<IAssertion> assertions(Element parent) throws PolicyParseFailedException
    {
        List<IAssertion> result = new ArrayList<IAssertion>();
        for (Element e : PolicyXml.children(parent))
        {
            String ns = e.getNamespaceURI();
            String local = e.getLocalName();
            QName qname = new QName(ns, local, e.getPrefix() == null ? "" : e.getPrefix());
            boolean operator = PolicyXml.isPolicyNs(ns);
            boolean unknown = operator ? !"PolicyReference".equals(local) : ns == null || ns.isEmpty();
            if (operator && ("Policy".equals(local) || "All".equals(local)))
            {
                result.add(new AndCompositeAssertion(qname, assertions(e)));
            }
            else if (operator && "ExactlyOne".equals(local))
            {
                result.add(new XorCompositeAssertion(qname, assertions(e)));
            }
            else if (unknown && !graceful)
            {
                throw new PolicyParseFailedException("Unknown assertion " + qname);
            }
            else
            {
                result.add(new SimpleAssertion((Element) e.cloneNode(true)));
            }
        }
        return result;
    }
}
