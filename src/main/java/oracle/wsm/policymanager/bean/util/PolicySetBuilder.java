/*
 * Works out the effective policy set for one subject, all inside the constructor. The constructor
 * turns the direct references and the references of every matching global policy set into
 * candidates. It then resolves each candidate's policy, fetching each URI once, and marks the
 * effective candidates per category. Last it builds the policy set, the provided intents and the
 * source map from them. The getters only read these results. The complete flag starts true and is
 * cleared when a policy set cannot be parsed or an enabled reference has no parsable policy.
 */
package oracle.wsm.policymanager.bean.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.namespace.QName;

import oracle.wsm.constraint.ConstraintExpression;
import oracle.wsm.policy.metadata.ISubjectMetadata;
import oracle.wsm.policy.model.IOverrideProperty;
import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.model.IPolicyReference;
import oracle.wsm.policy.model.IPolicySet;
import oracle.wsm.policy.model.impl.OverrideProperty;
import oracle.wsm.policy.model.impl.PolicyReference;
import oracle.wsm.policy.model.impl.PolicySet;
import oracle.wsm.policy.parser.IPolicyReader;
import oracle.wsm.policy.parser.PolicyParseFailedException;
import oracle.wsm.policy.util.PolicySerializerDeSerializerFactory;
import oracle.wsm.policy.util.ResourcePattern;
import oracle.wsm.policymanager.accessor.IRepositoryAccessor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Calculates the effective policies of a subject from its directly attached references and the global policy
 * sets that apply to it. Per category: disabled references and references of disabled sets never count; enabled
 * direct references take effect and hide the global ones, unless a global reference's {@code reference.priority}
 * override exceeds theirs; otherwise the references of the most specific applicable set take effect (ties go to
 * the set name sorting first).
 */
public class PolicySetBuilder
{
    /**
     * One static reader parses both the policy set documents and the policy documents.
     */
    private static final IPolicyReader READER = PolicySerializerDeSerializerFactory.getPolicyReader(1);
    private static final String ENABLED = "enabled";
    private static final String DISABLED = "disabled";
    private static final String PRIORITY = "reference.priority";

    /**
     * Insertion order follows the candidates: direct references first, then global ones in
     * repository order.
     */
    private final Map<String, String> sources = new LinkedHashMap<String, String>();
    /**
     * Ordered set, so an intent provided by several effective policies is kept once.
     */
    private final Set<QName> intents = new LinkedHashSet<QName>();
    private final IPolicySet policySet;
    /**
     * Starts true and is only ever cleared during construction.
     */
    private boolean complete = true;

    /** One reference that may take effect: directly attached, or from an applicable global policy set. */
    private static final class Candidate
    {
        final String uri;
        final String setName;
        final String setStatus;
        final String status;
        final Map<String, String> overrides;
        /**
         * Number of attachTo functions that are not "*"; direct references get 0.
         */
        final int specificity;
        IPolicyReference reference;
        IPolicy policy;
        Element policyRoot;
        /**
         * Stays "unknown" when the policy is missing or has a blank category, so all such
         * candidates share one category.
         */
        String category = "unknown";
        boolean effective;

        Candidate(String uri, String setName, String setStatus, String status, Map<String, String> overrides,
                  int specificity)
        {
            // A null URI becomes "", which resolve treats as nothing to look up.
            this.uri = uri == null ? "" : uri.trim();
            this.setName = setName;
            this.setStatus = setStatus;
            this.status = status;
            this.overrides = overrides;
            this.specificity = specificity;
        }

        boolean isDirect()
        {
            return setName == null;
        }

        boolean isEnabled()
        {
            // Direct candidates are built with an enabled set status, so only their own status
            // decides.
            return ENABLED.equals(status) && ENABLED.equals(setStatus);
        }

        int priority()
        {
            try
            {
                String priority = overrides.get(PRIORITY);
                // The value is trimmed before parsing: " 5 " gives 5, while a missing value or
                // "high" gives 0.
                return priority == null ? 0 : Integer.parseInt(priority.trim());
            }
            catch (NumberFormatException e)
            {
                return 0;
            }
        }
    }

    /**
     * Builds the whole effective policy set; both flags are accepted and ignored ({@code false, false} is the full
     * result).
     */
    public PolicySetBuilder(ISubjectMetadata metadata, IRepositoryAccessor accessor, boolean partial,
                            boolean unexpanded)
        throws IOException
    {
        ResourcePattern pattern = metadata.getResourcePattern();
        List<Candidate> candidates = new ArrayList<Candidate>();
        for (IPolicyReference reference : metadata.getDirectReferences())
        {
            // A TreeMap orders override names, so the source string does not depend on the order
            // of the metadata.
            Map<String, String> overrides = new TreeMap<String, String>();
            for (IOverrideProperty property : reference.getOverrideProperties())
            {
                overrides.put(property.getName(), property.getValue());
            }
            // Direct candidates have no set name, an enabled set status and specificity 0.
            Candidate candidate = new Candidate(reference.getPolicyURI(), null, ENABLED,
                                                status(reference.getStatus()), overrides, 0);
            candidate.reference = reference;
            candidates.add(candidate);
        }
        // Without a resource pattern no global policy set is considered.
        if (pattern != null)
        {
            addGlobalCandidates(pattern, accessor, candidates);
        }

        // The cache also stores null results, so a missing policy is requested from the accessor
        // only once.
        Map<String, Document> documents = new HashMap<String, Document>();
        for (Candidate candidate : candidates)
        {
            resolve(candidate, accessor, documents);
        }
        // Selection needs every candidate resolved first, since only candidates with a parsed
        // policy and a category take part.
        selectEffective(candidates);

        // Without a subject pattern the set falls back to an application pattern.
        PolicySet set = new PolicySet(pattern != null ? pattern
                                      : new ResourcePattern(ResourcePattern.SubjectType.APPLICATION), null, new Date());
        for (Candidate candidate : candidates)
        {
            if (candidate.effective)
            {
                set.add(ConstraintExpression.MATCH_ALL, candidate.reference, candidate.policy);
                addIntents(candidate.policyRoot);
            }
            // Keys look like "p1#direct" or "p1|setA"; a repeated key replaces the earlier value
            // but keeps its first position.
            sources.put(candidate.uri + (candidate.isDirect() ? "#direct" : "|" + candidate.setName), source(candidate));
        }
        policySet = set;
    }

    public IPolicySet getPolicySet()
    {
        return policySet;
    }

    /**
     * One entry per candidate reference, keyed {@code <uri>#direct} or {@code <uri>|<set name>}, valued
     * {@code setStatus|setName|referenceStatus|category|constraint|effective|name=value:...}.
     */
    public Map<String, String> getPolicyReferenceSources()
    {
        // Returns a copy, so callers cannot change the builder's map.
        return new LinkedHashMap<String, String>(sources);
    }

    /**
     * True when every applicable policy set and every enabled referenced policy was found and parsed.
     */
    public boolean isComplete()
    {
        return complete;
    }

    /**
     * The intents ({@code orawsp:provides}) of the effective policies.
     */
    public Set<QName> getProvidedIntents()
    {
        return Collections.unmodifiableSet(intents);
    }

    private void addGlobalCandidates(ResourcePattern pattern, IRepositoryAccessor accessor, List<Candidate> candidates)
        throws IOException
    {
        // Whitespace is removed and case folded on both sides, so "Ws-Service() " and
        // "ws-service()" match; an empty value means no global set applies.
        String appliesTo = normalize(pattern.getSubjectType().getAppliesTo());
        if (appliesTo.isEmpty())
        {
            return;
        }
        // A set that fails to parse or to disassemble its attachTo expression clears complete and
        // is skipped; the other sets are still read.
        for (Document document : accessor.getDocuments("policysets"))
        {
            oracle.wsm.policy.schema.sca11.PolicySet set;
            Map<String, String> functions;
            try
            {
                set = READER.parseScaPolicySet(document.getDocumentElement());
                functions = ResourcePattern.disassembleAttachToExpression(set.getAttachTo(), null);
            }
            catch (PolicyParseFailedException e)
            {
                complete = false;
                continue;
            }
            catch (IllegalArgumentException e)
            {
                complete = false;
                continue;
            }
            if (!appliesTo.equals(normalize(set.getAppliesTo())) || !matches(functions, pattern.getTerms()))
            {
                continue;
            }

            // Example: attachTo functions {module=*, service=x} give specificity 1, so that set
            // beats one matching only by wildcards.
            int specificity = 0;
            for (String value : functions.values())
            {
                specificity += "*".equals(value.trim()) ? 0 : 1;
            }
            // Only wsp15 policy references become candidates; the other entries of the list are
            // not read.
            for (Object item : set.getPolicySetReferenceOrIntentMapOrPolicyReference())
            {
                if (item instanceof oracle.wsm.policy.schema.wsp15.PolicyReference)
                {
                    oracle.wsm.policy.schema.wsp15.PolicyReference reference =
                        (oracle.wsm.policy.schema.wsp15.PolicyReference) item;
                    Map<String, String> overrides = new TreeMap<String, String>(reference.getOverrideProperties());
                    Candidate candidate = new Candidate(reference.getURI(), set.getName(), status(set.getStatus()),
                                                        status(reference.getStatus()), overrides, specificity);
                    Set<IOverrideProperty> properties = new HashSet<IOverrideProperty>();
                    for (Map.Entry<String, String> override : overrides.entrySet())
                    {
                        properties.add(new OverrideProperty(override.getKey(), override.getValue()));
                    }
                    // Global references are rebuilt with the trimmed URI and the sorted overrides,
                    // so their effective entries carry the same override properties.
                    candidate.reference = new PolicyReference(candidate.uri);
                    candidate.reference.setOverrideProperties(properties);
                    candidates.add(candidate);
                }
            }
        }
    }

    /** Every attachTo function is {@code *} or names the subject's term value (ignoring case). */
    private static boolean matches(Map<String, String> functions, Map<String, String> terms)
    {
        // An empty function map matches every subject; a function whose key has no term matches
        // only if it is "*", since equalsIgnoreCase(null) is false.
        for (Map.Entry<String, String> function : functions.entrySet())
        {
            String value = function.getValue().trim();
            if (!"*".equals(value) && !value.equalsIgnoreCase(terms.get(function.getKey())))
            {
                return false;
            }
        }
        return true;
    }

    private void resolve(Candidate candidate, IRepositoryAccessor accessor, Map<String, Document> documents)
        throws IOException
    {
        if (!candidate.uri.isEmpty())
        {
            // containsKey rather than a null check, so a cached null is not fetched again.
            if (!documents.containsKey(candidate.uri))
            {
                documents.put(candidate.uri, accessor.getDocument("policies", candidate.uri));
            }
            Document document = documents.get(candidate.uri);
            if (document != null)
            {
                try
                {
                    // policyRoot and category are set only after a successful parse; on failure
                    // policy stays null and the category stays "unknown".
                    candidate.policy = READER.parsePolicy(document.getDocumentElement());
                    candidate.policyRoot = document.getDocumentElement();
                    String category = candidate.policy.getCategory();
                    if (category != null && !category.trim().isEmpty())
                    {
                        candidate.category = category.trim();
                    }
                }
                catch (PolicyParseFailedException e)
                {
                    candidate.policy = null;
                }
            }
        }
        // A disabled reference without a policy does not clear complete, since it could never take
        // effect.
        if (candidate.policy == null && candidate.isEnabled())
        {
            complete = false;
        }
    }

    private static void selectEffective(List<Candidate> candidates)
    {
        Map<String, List<Candidate>> direct = new LinkedHashMap<String, List<Candidate>>();
        Map<String, List<Candidate>> global = new LinkedHashMap<String, List<Candidate>>();
        for (Candidate candidate : candidates)
        {
            // Only resolved and enabled candidates are grouped, split into direct and global maps
            // keyed by category.
            if (candidate.policy != null && candidate.isEnabled())
            {
                Map<String, List<Candidate>> byCategory = candidate.isDirect() ? direct : global;
                if (!byCategory.containsKey(candidate.category))
                {
                    byCategory.put(candidate.category, new ArrayList<Candidate>());
                }
                byCategory.get(candidate.category).add(candidate);
            }
        }
        // Categories are handled in order: direct categories first, then categories found only in
        // global sets.
        Set<String> categories = new LinkedHashSet<String>(direct.keySet());
        categories.addAll(global.keySet());
        for (String category : categories)
        {
            List<Candidate> directs = direct.getOrDefault(category, Collections.<Candidate>emptyList());
            List<Candidate> globals = global.getOrDefault(category, Collections.<Candidate>emptyList());
            if (!directs.isEmpty())
            {
                // Example: directs with priorities 0 and 3 give 3; a global at 5 overrides them, a
                // global at 3 does not, since it must be strictly higher.
                int highest = Integer.MIN_VALUE;
                for (Candidate candidate : directs)
                {
                    highest = Math.max(highest, candidate.priority());
                }
                List<Candidate> overriding = new ArrayList<Candidate>();
                for (Candidate candidate : globals)
                {
                    if (candidate.priority() > highest)
                    {
                        overriding.add(candidate);
                    }
                }
                globals = overriding;
                // With no overriding global, every direct reference in the category takes effect
                // and every global one stays ineffective; otherwise the directs stay ineffective
                // and the choice falls to the overriding globals.
                if (globals.isEmpty())
                {
                    for (Candidate candidate : directs)
                    {
                        candidate.effective = true;
                    }
                    continue;
                }
            }
            // Highest specificity wins, and a tie goes to the set name that sorts first by
            // case-sensitive String order.
            Candidate best = null;
            for (Candidate candidate : globals)
            {
                if (best == null || candidate.specificity > best.specificity
                    || (candidate.specificity == best.specificity && candidate.setName.compareTo(best.setName) < 0))
                {
                    best = candidate;
                }
            }
            for (Candidate candidate : globals)
            {
                // Every candidate of the winning set in this category takes effect; candidates
                // from other sets are set false.
                candidate.effective = candidate.setName.equals(best.setName);
            }
        }
    }

    private void addIntents(Element policyRoot)
    {
        // Splitting an empty attribute yields one empty token, which the check below skips.
        for (String token : policyRoot.getAttributeNS(ManagedDocument.ORAWSP, "provides").trim().split("\\s+"))
        {
            if (!token.isEmpty())
            {
                int colon = token.indexOf(':');
                // "sec:auth" has its colon at 3, so the prefix "sec" is looked up and the local
                // name is "auth"; a token without a colon uses the default namespace, and an
                // unknown prefix gives the empty namespace.
                String namespace = policyRoot.lookupNamespaceURI(colon < 0 ? null : token.substring(0, colon));
                intents.add(new QName(namespace == null ? "" : namespace, token.substring(colon + 1)));
            }
        }
    }

    private static String source(Candidate candidate)
    {
        StringBuilder overrides = new StringBuilder();
        for (Map.Entry<String, String> override : candidate.overrides.entrySet())
        {
            // Overrides are joined with ":" in name order, as name=value pairs.
            overrides.append(overrides.length() == 0 ? "" : ":")
                .append(encode(override.getKey())).append('=').append(encode(override.getValue()));
        }
        // The constraint field is always empty, hence the double separator before the effective
        // flag.
        return candidate.setStatus + "|" + (candidate.isDirect() ? "" : candidate.setName) + "|" + candidate.status
            + "|" + candidate.category + "||" + candidate.effective + "|" + overrides;
    }

    private static String encode(String value)
    {
        // "%" is escaped first, so the escapes added after it stay unambiguous: "a|b" becomes
        // "a%7Cb" and "50%" becomes "50%25".
        return value == null ? "" : value.replace("%", "%25").replace("|", "%7C").replace(":", "%3A").replace("=", "%3D");
    }

    private static String status(Object status)
    {
        // Only "disabled", ignoring case and surrounding blanks, disables; null or any other value
        // counts as enabled.
        return status != null && DISABLED.equalsIgnoreCase(status.toString().trim()) ? DISABLED : ENABLED;
    }

    private static String normalize(String value)
    {
        // Null becomes "", which addGlobalCandidates treats as applying to nothing.
        return value == null ? "" : value.replaceAll("\\s+", "").toLowerCase();
    }
}
