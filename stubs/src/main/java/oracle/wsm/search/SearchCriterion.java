// Stand-in for Oracle WSM search: one operand of a repository search (a document name, a name pattern, a text or attribute test, or a nested expression).
package oracle.wsm.search;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.xml.namespace.QName;

/**
 * An immutable search criterion. Its string form (see {@link SearchExpression}) is, for a
 * document name, the absolute name {@code /<documentType>/<documentURI>}. In LIKE patterns
 * {@code %} matches any text and {@code \} escapes the next character.
 */
public class SearchCriterion
{
    public enum Type
    {
        NAME, PATTERN, ALL, TEXT, ATTRIBUTE, EXPRESSION, REPOSITORY_INFO
    }

    public enum Comparator
    {
        EQUALS, LIKE, IN
    }

    private static final String ALL_PATTERN = "/%";

    private final Type type;
    private String documentType;
    private String documentURI;
    private String pattern;
    private Comparator comparator;
    private QName attribute;
    private List<String> values;
    private SearchExpression expression;
    private String string;

    /** Every document. */
    public SearchCriterion()
    {
        type = Type.ALL;
        pattern = ALL_PATTERN;
    }

    /** The document {@code /documentType/documentURI}. */
    public SearchCriterion(String documentType, String documentURI)
    {
        this(documentType, documentURI, false);
    }

    /**
     * Documents of a type under {@code path} (null: anywhere) whose name matches {@code namePattern}
     * (null: any); {@code %} spans folders, so every search is recursive.
     */
    public SearchCriterion(String documentType, boolean recursive, String path, String namePattern)
    {
        this(documentType, (path == null ? "" : path + "/") + (namePattern == null ? "%" : namePattern), true);
    }

    /** Documents of a type whose URI matches {@code uriPattern} if {@code isPattern}, else one document. */
    public SearchCriterion(String documentType, String uriPattern, boolean isPattern)
    {
        String uri = uriPattern.startsWith("/") ? uriPattern.substring(1) : uriPattern;
        this.documentType = documentType;
        if (isPattern && hasWildcard(uri))
        {
            type = Type.PATTERN;
            pattern = normalizePattern("/" + documentType + "/" + uri);
        }
        else
        {
            type = Type.NAME;
            documentURI = uri;
        }
    }

    /** Documents with an element whose own text equals or is LIKE {@code text}. */
    public SearchCriterion(String text, Comparator comparator)
    {
        type = Type.TEXT;
        this.comparator = comparator;
        values = Collections.singletonList(text);
    }

    /** Documents whose root element has the attribute with a value equal to or LIKE {@code value}. */
    public SearchCriterion(QName attribute, Comparator comparator, String value)
    {
        type = Type.ATTRIBUTE;
        this.attribute = attribute;
        this.comparator = comparator;
        values = Collections.singletonList(value);
    }

    /** Documents whose root element has the attribute with one of the values. */
    public SearchCriterion(QName attribute, String[] values)
    {
        type = Type.ATTRIBUTE;
        this.attribute = attribute;
        comparator = Comparator.IN;
        this.values = Collections.unmodifiableList(new ArrayList<String>(Arrays.asList(values)));
    }

    /** A nested expression (copied). */
    public SearchCriterion(SearchExpression nested)
    {
        type = Type.EXPRESSION;
        expression = nested.copy();
    }

    private SearchCriterion(Type type)
    {
        this.type = type;
    }

    /** The repository information pseudo-document. */
    static SearchCriterion repositoryInfo()
    {
        return new SearchCriterion(Type.REPOSITORY_INFO);
    }

    /** A name, pattern or "every document" criterion from its string form. */
    static SearchCriterion fromPath(String path) throws ParseException
    {
        if (ALL_PATTERN.equals(path))
        {
            return new SearchCriterion();
        }
        int slash = path.indexOf('/', 1);
        if (slash < 2 || slash == path.length() - 1 || hasWildcard(path.substring(0, slash)))
        {
            throw new ParseException("Not a document name or pattern /<type>/<uri>: " + path, 0);
        }
        return new SearchCriterion(path.substring(1, slash), path.substring(slash + 1), true);
    }

    /** Parses the string form of one criterion. */
    public static SearchCriterion fromString(String s) throws ParseException
    {
        SearchExpression expression = SearchExpression.fromString(s);
        if (expression.size() != 1 || SearchExpression.Operator.OR != expression.getOperator())
        {
            throw new ParseException("Not a single search criterion: " + s, 0);
        }
        return expression.iterator().next();
    }

    public Type getType()
    {
        return type;
    }

    /** The first name segment of a name or pattern, else null. */
    public String getDocumentType()
    {
        return documentType;
    }

    /** The name after {@code /<documentType>/} of a document name, else null. */
    public String getDocumentURI()
    {
        return documentURI;
    }

    /** The LIKE pattern over absolute names of a pattern or "every document" criterion, else null. */
    public String getPattern()
    {
        return pattern;
    }

    public Comparator getComparator()
    {
        return comparator;
    }

    public QName getAttribute()
    {
        return attribute;
    }

    /** The (first) value of a text or attribute criterion, else null. */
    public String getValue()
    {
        return values == null ? null : values.get(0);
    }

    public List<String> getValues()
    {
        return values;
    }

    /** A copy of the nested expression, else null. */
    public SearchExpression getExpression()
    {
        return expression == null ? null : expression.copy();
    }

    public String getString()
    {
        if (string == null)
        {
            string = format();
        }
        return string;
    }

    private String format()
    {
        switch (type)
        {
            case NAME:
                return "/" + documentType + "/" + documentURI;
            case PATTERN:
            case ALL:
                return escapePattern(pattern);
            case TEXT:
                return "text(" + comparator + "," + quote(getValue()) + ")";
            case ATTRIBUTE:
                StringBuilder sb = new StringBuilder("attr(").append(attribute).append(',').append(comparator);
                for (String value : values)
                {
                    sb.append(',').append(quote(value));
                }
                return sb.append(')').toString();
            case EXPRESSION:
                return "(" + expression.getString() + ")";
            default:
                return "repositoryInfo()";
        }
    }

    @Override
    public String toString()
    {
        return getString();
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof SearchCriterion))
        {
            return false;
        }
        SearchCriterion criterion = (SearchCriterion) other;
        return type == criterion.type && Objects.equals(documentType, criterion.documentType)
            && getString().equals(criterion.getString());
    }

    @Override
    public int hashCode()
    {
        return getString().hashCode();
    }

    /** Whether a LIKE pattern holds an unescaped {@code %}. */
    private static boolean hasWildcard(String pattern)
    {
        for (int i = 0; i < pattern.length(); i++)
        {
            char ch = pattern.charAt(i);
            if (ch == '\\')
            {
                i++;
            }
            else if (ch == '%')
            {
                return true;
            }
        }
        return false;
    }

    /** Keeps escapes only where needed: before {@code %} and {@code \}. */
    private static String normalizePattern(String pattern)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++)
        {
            char ch = pattern.charAt(i);
            if (ch == '\\')
            {
                ch = ++i < pattern.length() ? pattern.charAt(i) : '\\';
                if (ch == '%' || ch == '\\')
                {
                    sb.append('\\');
                }
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /** Escapes the characters that end or delimit an operand in the string form. */
    private static String escapePattern(String pattern)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++)
        {
            char ch = pattern.charAt(i);
            if (ch == '\\' && i + 1 < pattern.length())
            {
                sb.append(ch).append(pattern.charAt(++i));
                continue;
            }
            if (Character.isWhitespace(ch) || "()',".indexOf(ch) >= 0)
            {
                sb.append('\\');
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    private static String quote(String value)
    {
        return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
