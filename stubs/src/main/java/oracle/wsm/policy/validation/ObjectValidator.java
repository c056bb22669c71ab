// Stand-in for Oracle WSM policy validation: checks that the policies attached to one subject can be combined.
package oracle.wsm.policy.validation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import oracle.wsm.policy.constants.PolicyConstants;
import oracle.wsm.policy.constants.PolicyConstants.CATEGORIES_ENUM;
import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.model.IPolicyReference;
import oracle.wsm.policy.model.PolicyModelException;
import oracle.wsm.policy.parser.PolicyWriter;
import oracle.wsm.policy.parser.PolicyXml;
import oracle.wsm.policy.util.PolicyUtil;
import oracle.wsm.policy.util.ResourcePattern;
import oracle.wsm.policy.validation.impl.ValidationError;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class ObjectValidator
{
    private ObjectValidator()
    {
    }

    /**
     * Validates the set of policies attached to one subject: disabled references are skipped; every other reference
     * must name one of {@code policies}, whose attachTo applies to the subject type's attach point; at most one policy
     * per category among wsrm, mtom and addressing, and one security policy per security sub-category (the
     * {@code orawsp:category} of its assertions). Empty when valid.
     */
    public static List<IValidationError> validateRuntimePolicySet(ResourcePattern rp, List<IPolicyReference> refs,
                                                                  List<IPolicy> policies)
    {
        String resource = rp.getResourcePattern();
        String attachPoint = rp.getSubjectType().getAttachPoint();
        Map<String, IPolicy> byName = new HashMap<String, IPolicy>();
        for (IPolicy policy : policies)
        {
            byName.put(policy.getPolicyName(), policy);
        }
        Map<String, String> categoryOwners = new HashMap<String, String>();
        Set<String> done = new HashSet<String>();
        List<IValidationError> errors = new ArrayList<IValidationError>();
        for (IPolicyReference ref : refs)
        {
            String uri = ref.getPolicyURI();
            if (IPolicyReference.STATUS.disabled.name().equals(ref.getStatus()) || !done.add(uri))
            {
                continue;
            }
            IPolicy policy = byName.get(uri);
            if (policy == null)
            {
                errors.add(error("WSM-01776", resource, uri, resource));
                continue;
            }
            if (attachPoint != null && !appliesTo(policy.getAttachTo(), attachPoint))
            {
                errors.add(error("WSM-01777", resource, uri, policy.getAttachTo(), resource, rp.getSubjectType()));
            }
            for (String category : exclusiveCategories(policy))
            {
                String owner = categoryOwners.putIfAbsent(category, uri);
                if (owner != null)
                {
                    errors.add(error("WSM-01778", resource, owner, uri, resource, category));
                }
            }
        }
        return errors;
    }

    private static IValidationError error(String code, String resource, Object... params)
    {
        return new ValidationError(code, ObjectValidator.class.getSimpleName(), resource, params);
    }

    /** A policy without attachTo applies everywhere; an invalid attachTo nowhere. */
    private static boolean appliesTo(String attachTo, String attachPoint)
    {
        try
        {
            return attachTo == null || attachTo.isBlank()
                || PolicyUtil.getAttachToCombinations(attachTo).contains(attachPoint);
        }
        catch (PolicyModelException e)
        {
            return false;
        }
    }

    /** The categories in which the policy excludes others: none for management (and unknown categories). */
    private static Set<String> exclusiveCategories(IPolicy policy)
    {
        String category = policy.getCategory();
        if (CATEGORIES_ENUM.management.name().equals(category)
            || !Arrays.asList(PolicyConstants.CATEGORIES).contains(category))
        {
            return Collections.emptySet();
        }
        if (!CATEGORIES_ENUM.security.name().equals(category))
        {
            return Collections.singleton(category);
        }
        Set<String> subCategories = new TreeSet<String>();
        NodeList elements = new PolicyWriter().write(policy).getElementsByTagNameNS("*", "*");
        for (int i = 1; i < elements.getLength(); i++)
        {
            for (String subCategory : ((Element) elements.item(i)).getAttributeNS(PolicyXml.ORAWSP, "category").split(","))
            {
                if (!subCategory.isBlank())
                {
                    subCategories.add(subCategory.trim());
                }
            }
        }
        if (subCategories.isEmpty())
        {
            subCategories.add(category);
        }
        return subCategories;
    }
}
