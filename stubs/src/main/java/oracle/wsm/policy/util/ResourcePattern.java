// Stand-in for Oracle WSM policy utilities: policy-subject resource patterns and policy-set attachTo expressions.
package oracle.wsm.policy.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import oracle.wsm.policy.constants.PolicyConstants.ATTACHTO_ENUM;
import oracle.wsm.policy.model.ISimpleAssertion;
import oracle.wsm.policy.model.PolicyModelException;
import oracle.wsm.search.SearchCriterion;
import oracle.wsm.search.SearchExpression;

/**
 * A policy subject identifier such as {@code /SUBJECT_TYPE=WS_SERVICE/DOMAIN=d/SERVER=s}: one {@code /TERM=value}
 * segment per term of the subject type, in term order; trailing open terms are left out and open middle terms are
 * written {@code *}, so a broader pattern is a string prefix of the narrower ones.
 */
public final class ResourcePattern
{
    /** One function of an attachTo expression, e.g. {@code Domain('base_domain')}, optionally followed by "and". */
    private static final Pattern FUNCTION =
        Pattern.compile("\\s*(\\w+)\\s*\\(\\s*(?:'([^']*)'|\"([^\"]*)\")\\s*\\)\\s*((?i:and)\\b)?");

    private final SubjectType type;
    private final Map<String, String> terms = new LinkedHashMap<String, String>();
    private final String pattern;

    public enum Term
    {
        SUBJECT_TYPE(0, "Type of the policy subject"),
        DOMAIN(1, "Name of the domain"),
        SERVER(2, "Name of the server"),
        APPLICATION(3, "Name of the application"),
        MODULE(4, "Name of the application module"),
        SERVICE(5, "Qualified name of the web service"),
        PORT(0, "Name of the web service port"),
        DOCUMENTTYPE(0, "Type of the repository document"),
        DOCUMENTURI(0, "URI of the repository document");

        private final int scope;
        private final String description;

        Term(int scope, String description)
        {
            this.scope = scope;
            this.description = description;
        }

        public String getDescription(Locale locale)
        {
            return description;
        }

        /** Level of the term in attachTo expressions; 0 = not usable there. */
        public int getScope()
        {
            return scope;
        }
    }

    public enum SubjectType
    {
        WS_SERVICE("Web service endpoint", "ws-service()", ATTACHTO_ENUM.BINDING_SERVER, Term.SUBJECT_TYPE,
            Term.DOMAIN, Term.SERVER, Term.APPLICATION, Term.MODULE, Term.SERVICE, Term.PORT),
        WS_CLIENT("Web service client", "ws-client()", ATTACHTO_ENUM.BINDING_CLIENT, Term.SUBJECT_TYPE,
            Term.DOMAIN, Term.SERVER, Term.APPLICATION, Term.MODULE, Term.SERVICE, Term.PORT),
        APPLICATION("Application", "application()", null, Term.SUBJECT_TYPE, Term.DOMAIN, Term.SERVER,
            Term.APPLICATION),
        DOCUMENT("Repository document", null, null, Term.SUBJECT_TYPE, Term.DOCUMENTTYPE, Term.DOCUMENTURI);

        private final String description;
        private final String appliesTo;
        private final ATTACHTO_ENUM attachPoint;
        private final Term[] terms;

        SubjectType(String description, String appliesTo, ATTACHTO_ENUM attachPoint, Term... terms)
        {
            this.description = description;
            this.appliesTo = appliesTo;
            this.attachPoint = attachPoint;
            this.terms = terms;
        }

        public static SubjectType[] externalValues()
        {
            return Arrays.stream(values()).filter(SubjectType::isExternalAttachmentSupported).toArray(SubjectType[]::new);
        }

        public String getAppliesTo()
        {
            return appliesTo;
        }

        public String getDescription(Locale locale)
        {
            return description;
        }

        /** The policies attachable to this (external) type: attachTo is one of the combinations of its attach point. */
        public SearchExpression getPolicyExpression()
        {
            try
            {
                String[] combinations = new TreeSet<String>(PolicyUtil.getAttachToCombinations(attachPoint.value()))
                    .toArray(new String[0]);
                return new SearchExpression(SearchExpression.Operator.AND)
                    .add(new SearchCriterion("policies", true, null, null))
                    .add(new SearchCriterion(ISimpleAssertion.attachToAttrQName, combinations));
            }
            catch (PolicyModelException e)
            {
                throw new IllegalStateException(e);
            }
        }

        public Term[] getTerms()
        {
            return terms.clone();
        }

        /** The attachTo value of the policies for subjects of this type, or null when it has none. */
        public String getAttachPoint()
        {
            return attachPoint == null ? null : attachPoint.value();
        }

        /** Policies can be attached to subjects of this type through policy sets. */
        public boolean isExternalAttachmentSupported()
        {
            return attachPoint != null;
        }

        private boolean hasTerm(Term term)
        {
            return Arrays.asList(terms).contains(term);
        }
    }

    public ResourcePattern(String pattern)
    {
        this(parse(pattern));
    }

    public ResourcePattern(SubjectType type)
    {
        this(Collections.singletonMap(Term.SUBJECT_TYPE.name(), type.name()));
    }

    /** Builds the pattern from term name to value; null, empty and {@code *} values leave a term open. */
    public ResourcePattern(Map<String, String> terms)
    {
        String typeName = terms.get(Term.SUBJECT_TYPE.name());
        if (typeName == null)
        {
            throw new IllegalArgumentException("Missing term " + Term.SUBJECT_TYPE + " in " + terms);
        }
        type = SubjectType.valueOf(typeName.trim());
        for (String key : terms.keySet())
        {
            if (!type.hasTerm(Term.valueOf(key)))
            {
                throw new IllegalArgumentException("Term " + key + " does not apply to subject type " + type);
            }
        }
        StringBuilder text = new StringBuilder();
        StringBuilder open = new StringBuilder();
        for (Term term : type.terms)
        {
            String value = term == Term.SUBJECT_TYPE ? type.name() : terms.get(term.name());
            if (value == null || value.isEmpty() || value.equals("*"))
            {
                open.append('/').append(term).append("=*");
                continue;
            }
            if (value.indexOf('%') >= 0 || value.indexOf('\\') >= 0)
            {
                throw new IllegalArgumentException("Invalid value of term " + term + ": " + value);
            }
            this.terms.put(term.name(), value);
            text.append(open).append('/').append(term).append('=').append(value);
            open.setLength(0);
        }
        pattern = text.toString();
    }

    /** Splits a pattern string at each '/' followed by a term name and '='; values may contain '/'. */
    private static Map<String, String> parse(String pattern)
    {
        if (pattern == null || !pattern.startsWith("/"))
        {
            throw new IllegalArgumentException("Invalid resource pattern: " + pattern);
        }
        Map<String, String> terms = new HashMap<String, String>();
        String key = null;
        int start = 0;
        for (int i = 0; i <= pattern.length(); i++)
        {
            Term next = i < pattern.length() && pattern.charAt(i) == '/' ? termAt(pattern, i + 1) : null;
            if (next == null && i < pattern.length())
            {
                continue;
            }
            if (key == null ? i > 0 : terms.put(key, pattern.substring(start, i)) != null)
            {
                throw new IllegalArgumentException("Invalid resource pattern: " + pattern);
            }
            if (next != null)
            {
                key = next.name();
                start = i + key.length() + 2;
                i = start - 1;
            }
        }
        return terms;
    }

    private static Term termAt(String pattern, int index)
    {
        for (Term term : Term.values())
        {
            if (pattern.startsWith(term.name() + "=", index))
            {
                return term;
            }
        }
        return null;
    }

    public String getResourcePattern()
    {
        return pattern;
    }

    /** Term name to value, in term order, for the terms that have a value. */
    public Map<String, String> getTerms()
    {
        return new LinkedHashMap<String, String>(terms);
    }

    public SubjectType getSubjectType()
    {
        return type;
    }

    /** {@code binding.server} gives WS_SERVICE, {@code binding.client} WS_CLIENT, anything else null. */
    public static SubjectType getSubjectTypeByAttachTo(String attachTo)
    {
        for (SubjectType type : SubjectType.values())
        {
            if (type.attachPoint != null && type.attachPoint.value().equals(attachTo))
            {
                return type;
            }
        }
        return null;
    }

    /** Writes function name to argument as {@code Domain('d') and Server('s')}, in scope order. */
    public static String assembleAttachToExpression(Map<String, String> functions)
    {
        Map<Term, String> ordered = new TreeMap<Term, String>(Comparator.comparingInt(Term::getScope));
        if (functions != null)
        {
            for (Map.Entry<String, String> function : functions.entrySet())
            {
                String value = function.getValue() == null ? "*" : function.getValue();
                if (ordered.put(scopeTerm(function.getKey()), value) != null)
                {
                    throw new IllegalArgumentException("Repeated function " + function.getKey());
                }
            }
        }
        StringBuilder expression = new StringBuilder();
        for (Map.Entry<Term, String> function : ordered.entrySet())
        {
            String name = function.getKey().name();
            String value = function.getValue();
            char quote = value.indexOf('\'') < 0 ? '\'' : '"';
            if (value.indexOf(quote) >= 0)
            {
                throw new IllegalArgumentException("Cannot quote argument " + value);
            }
            expression.append(expression.length() == 0 ? "" : " and ").append(name.charAt(0))
                .append(name.substring(1).toLowerCase(Locale.ROOT)).append('(').append(quote).append(value)
                .append(quote).append(')');
        }
        return expression.toString();
    }

    /** Reads an attachTo expression into function name ({@code Term.toString()}) to argument; {@code type} is not used. */
    public static Map<String, String> disassembleAttachToExpression(String expression, SubjectType type)
    {
        Map<String, String> functions = new LinkedHashMap<String, String>();
        if (expression == null || expression.isBlank())
        {
            return functions;
        }
        Matcher matcher = FUNCTION.matcher(expression);
        int position = 0;
        boolean more = true;
        while (more)
        {
            if (!matcher.region(position, expression.length()).lookingAt())
            {
                throw new IllegalArgumentException("Invalid attachTo expression: " + expression);
            }
            String value = matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
            if (functions.put(scopeTerm(matcher.group(1)).name(), value) != null)
            {
                throw new IllegalArgumentException("Repeated function " + matcher.group(1) + " in " + expression);
            }
            position = matcher.end();
            more = matcher.group(4) != null;
        }
        if (position != expression.length())
        {
            throw new IllegalArgumentException("Invalid attachTo expression: " + expression);
        }
        return functions;
    }

    private static Term scopeTerm(String name)
    {
        for (Term term : Term.values())
        {
            if (term.scope > 0 && term.name().equalsIgnoreCase(name))
            {
                return term;
            }
        }
        throw new IllegalArgumentException("Unknown attachTo function " + name);
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof ResourcePattern && pattern.equals(((ResourcePattern) other).pattern);
    }

    @Override
    public int hashCode()
    {
        return pattern.hashCode();
    }

    @Override
    public String toString()
    {
        return pattern;
    }
}
