// Stand-in for Oracle WSM policy utilities: string and DOM conversions of the policy model, attachTo combinations and policy configuration.
package oracle.wsm.policy.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import oracle.wsm.policy.model.IAssertionTemplate;
import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.model.IPolicyAttachment;
import oracle.wsm.policy.model.IPolicyReference;
import oracle.wsm.policy.model.IPolicySet;
import oracle.wsm.policy.model.IPolicySubject;
import oracle.wsm.policy.model.PolicyModelException;
import oracle.wsm.policy.model.impl.SimpleAssertion;
import oracle.wsm.policy.parser.IPolicyReader;
import oracle.wsm.policy.parser.PolicyParseFailedException;
import oracle.wsm.policy.parser.PolicyReader;
import oracle.wsm.policy.parser.PolicySerializationFailedException;
import oracle.wsm.policy.parser.PolicyWriter;
import oracle.wsm.policy.parser.PolicyXml;

public final class PolicyUtil
{
    /** Stored attachTo values that apply to each attach point. */
    private static final Map<String, List<String>> COMBINATIONS = Map.of(
        "binding.server", List.of("binding.server", "binding.any"),
        "binding.client", List.of("binding.client", "binding.any"),
        "binding.any", List.of("binding.any", "binding.server", "binding.client"),
        "component", List.of("component"));

    private static final PolicyWriter WRITER = new PolicyWriter();
    private static final PolicyReader STRICT = new PolicyReader();
    private static final PolicyReader GRACEFUL = new PolicyReader();

    static
    {
        GRACEFUL.addParseParameter(IPolicyReader.PARSE_ATTRIBUTES.gracefulParsing, true);
    }

    private interface Conversion<A, B, E extends Exception>
    {
        B apply(A a) throws E;
    }

    private PolicyUtil()
    {
    }

    public static String convertPolicyToStr(IPolicy policy) throws PolicySerializationFailedException
    {
        return PolicyXml.toText(WRITER.write(policy));
    }

    public static List<String> convertPoliciesToStrs(List<IPolicy> policies) throws PolicySerializationFailedException
    {
        return map(policies, PolicyUtil::convertPolicyToStr);
    }

    public static String convertATToStr(IAssertionTemplate template) throws PolicySerializationFailedException
    {
        return PolicyXml.toText(WRITER.write(template));
    }

    public static List<String> convertATsToStrs(List<IAssertionTemplate> templates) throws PolicySerializationFailedException
    {
        return map(templates, PolicyUtil::convertATToStr);
    }

    public static String convertPolAttachmentToStr(IPolicyAttachment attachment) throws PolicySerializationFailedException
    {
        return PolicyXml.toText(WRITER.parsePolicyAttachment(attachment));
    }

    public static List<String> convertPolAttachmentsToStrs(List<IPolicyAttachment> attachments)
        throws PolicySerializationFailedException
    {
        return map(attachments, PolicyUtil::convertPolAttachmentToStr);
    }

    public static String convertPolicySetToStr(IPolicySet policySet) throws PolicySerializationFailedException
    {
        return PolicyXml.toText(WRITER.write(policySet));
    }

    public static String convertPolicySubjectToStr(IPolicySubject subject) throws PolicySerializationFailedException
    {
        return PolicyXml.toText(WRITER.write(subject));
    }

    public static List<String> convertPolicySubjectsToStrs(List<IPolicySubject> subjects) throws PolicySerializationFailedException
    {
        return map(subjects, PolicyUtil::convertPolicySubjectToStr);
    }

    public static String convertPolRefToStr(IPolicyReference reference) throws PolicySerializationFailedException
    {
        return PolicyXml.toText(WRITER.write(reference));
    }

    public static List<String> convertPolRefsToStrs(List<IPolicyReference> references) throws PolicySerializationFailedException
    {
        return map(references, PolicyUtil::convertPolRefToStr);
    }

    public static IPolicy convertStrToPolicy(String xml, boolean gracefulParse) throws PolicyParseFailedException
    {
        return reader(gracefulParse).parsePolicy(xml);
    }

    public static List<IPolicy> convertStrsToPolicies(List<String> xmls, boolean gracefulParse) throws PolicyParseFailedException
    {
        return map(xmls, xml -> convertStrToPolicy(xml, gracefulParse));
    }

    public static IAssertionTemplate convertStrToAT(String xml, boolean gracefulParse) throws PolicyParseFailedException
    {
        return reader(gracefulParse).parseAssertionTemplate(PolicyXml.parseRoot(xml));
    }

    public static List<IAssertionTemplate> convertStrsToATs(List<String> xmls, boolean gracefulParse) throws PolicyParseFailedException
    {
        return map(xmls, xml -> convertStrToAT(xml, gracefulParse));
    }

    public static IPolicyAttachment convertStrToPolicyAttachment(String xml) throws PolicyParseFailedException
    {
        return STRICT.parsePolicyAttachment(PolicyXml.parseRoot(xml));
    }

    public static List<IPolicyAttachment> convertStrsToPolicyAttachments(List<String> xmls) throws PolicyParseFailedException
    {
        return map(xmls, PolicyUtil::convertStrToPolicyAttachment);
    }

    public static IPolicySet convertStrToPolicySet(String xml) throws PolicyParseFailedException
    {
        return STRICT.parsePolicySet(PolicyXml.parseRoot(xml));
    }

    public static IPolicySubject convertStrToPolicySubject(String xml) throws PolicyParseFailedException
    {
        return STRICT.parsePolicySubject(PolicyXml.parseRoot(xml));
    }

    public static List<IPolicySubject> convertStrsToPolicySubjects(List<String> xmls) throws PolicyParseFailedException
    {
        return map(xmls, PolicyUtil::convertStrToPolicySubject);
    }

    public static IPolicyReference convertStrToPolRef(String xml) throws PolicyParseFailedException
    {
        return STRICT.parsePolicyReference(PolicyXml.parseRoot(xml));
    }

    public static List<IPolicyReference> convertStrsToPolRefs(List<String> xmls) throws PolicyParseFailedException
    {
        return map(xmls, PolicyUtil::convertStrToPolRef);
    }

    /** The stored policy DOM (digests included); the flag is not used. */
    public static Document policyToDoc(IPolicy policy, boolean unused) throws PolicyModelException
    {
        return WRITER.write(policy);
    }

    public static Document assertionTemplateToDoc(IAssertionTemplate template, boolean unused) throws PolicyModelException
    {
        return WRITER.write(template);
    }

    public static Document policyAttachmentToDoc(IPolicyAttachment attachment, boolean unused) throws PolicyModelException
    {
        try
        {
            return WRITER.parsePolicyAttachment(attachment);
        }
        catch (PolicySerializationFailedException e)
        {
            throw new PolicyModelException(e.getMessage(), e);
        }
    }

    /** Reads a stored policy (unknown assertions kept); slim = root attributes only. */
    public static IPolicy docToPolicy(Document doc, boolean slim) throws PolicyModelException
    {
        try
        {
            return GRACEFUL.parsePolicy(doc.getDocumentElement(), slim);
        }
        catch (PolicyParseFailedException e)
        {
            throw new PolicyModelException(e.getMessage(), e);
        }
    }

    public static IPolicyAttachment docToPolicyAttachment(Document doc) throws PolicyModelException
    {
        try
        {
            return STRICT.parsePolicyAttachment(doc.getDocumentElement());
        }
        catch (PolicyParseFailedException e)
        {
            throw new PolicyModelException(e.getMessage(), e);
        }
    }

    /** Every stored attachTo value that applies to the given one (a comma list gives the union). */
    public static Set<String> getAttachToCombinations(String attachTo) throws PolicyModelException
    {
        Set<String> result = new LinkedHashSet<String>();
        for (String item : (attachTo == null ? "" : attachTo).split(",", -1))
        {
            List<String> combinations = COMBINATIONS.get(item.trim());
            if (combinations == null)
            {
                throw new PolicyModelException("Unknown attachTo value '" + item.trim() + "' in '" + attachTo + "'");
            }
            result.addAll(combinations);
        }
        return result;
    }

    /** The attachTo values that apply to every given one; empty for an empty list. */
    public static Set<String> getIntersectionOfAttachTos(List<String> attachTos) throws PolicyModelException
    {
        Set<String> result = null;
        for (String attachTo : attachTos)
        {
            Set<String> combinations = getAttachToCombinations(attachTo);
            if (result == null)
            {
                result = combinations;
            }
            else
            {
                result.retainAll(combinations);
            }
        }
        return result == null ? new LinkedHashSet<String>() : result;
    }

    /** Name to value of the non-constant orawsp:Property entries of the assertions' bindings; later ones win. */
    public static Map<String, String> getConfigFromPolicies(IPolicy policy) throws PolicyModelException
    {
        Map<String, String> config = new LinkedHashMap<String, String>();
        for (SimpleAssertion leaf : SimpleAssertion.leaves(policy.getAssertions()))
        {
            for (Element property : leaf.getProperties())
            {
                if ("constant".equals(PolicyXml.attr(property, PolicyXml.ORAWSP, "contentType")))
                {
                    continue;
                }
                String name = PolicyXml.attr(property, PolicyXml.ORAWSP, "name");
                if (name == null || name.trim().isEmpty())
                {
                    throw new PolicyModelException("Property without name in assertion " + leaf.getQName());
                }
                String value = "";
                for (Element child : PolicyXml.children(property))
                {
                    if (PolicyXml.is(child, PolicyXml.ORAWSP, "Value"))
                    {
                        value = child.getTextContent().trim();
                    }
                }
                config.put(name, value);
            }
        }
        return config;
    }

    /** True when the policy's attachTo list contains binding.client or binding.any. */
    public static boolean isClientPolicy(IPolicy policy)
    {
        String attachTo = policy.getAttachTo();
        for (String item : (attachTo == null ? "" : attachTo).split(","))
        {
            if ("binding.client".equals(item.trim()) || "binding.any".equals(item.trim()))
            {
                return true;
            }
        }
        return false;
    }

    private static PolicyReader reader(boolean graceful)
    {
        return graceful ? GRACEFUL : STRICT;
    }

    /** Converts each item, keeping order; null gives null. */
    private static <A, B, E extends Exception> List<B> map(List<A> items, Conversion<A, B, E> conversion) throws E
    {
        if (items == null)
        {
            return null;
        }
        List<B> result = new ArrayList<B>(items.size());
        for (A item : items)
        {
            result.add(conversion.apply(item));
        }
        return result;
    }
}
