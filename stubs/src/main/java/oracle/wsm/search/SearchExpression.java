// Stand-in for Oracle WSM search: a list of search criteria combined by AND or OR, with its string form and parser.
package oracle.wsm.search;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Search criteria combined by one operator. String form: the operands' strings joined by
 * {@code " OR "} or {@code " AND "}; an AND expression with fewer than two operands is written
 * {@code "AND"} or {@code "AND <operand>"}; an empty OR expression is {@code ""}. Operands:
 * <ul>
 * <li>{@code /<type>/<uri>}: a document name; {@code /<type>/<pattern>} with an unescaped {@code %}: a name pattern;
 * {@code /%}: every document (whitespace, {@code ( ) ' ,} in patterns are escaped with {@code \});</li>
 * <li>{@code text(EQUALS|LIKE,'v')}: an element's own text;</li>
 * <li>{@code attr({ns}local,EQUALS|LIKE,'v')} or {@code attr({ns}local,IN,'v1','v2',...)}: a root attribute;</li>
 * <li>{@code (expression)}: a nested expression; {@code repositoryInfo()}: the repository information.</li>
 * </ul>
 * In quoted values {@code \'} and {@code \\} stand for {@code '} and {@code \}.
 */
public class SearchExpression implements Iterable<SearchCriterion>
{
    public enum Operator
    {
        AND, OR
    }

    private final Operator operator;
    private final List<SearchCriterion> operands = new ArrayList<SearchCriterion>();

    /** An empty OR expression. */
    public SearchExpression()
    {
        this(Operator.OR);
    }

    public SearchExpression(Operator operator)
    {
        this.operator = operator;
    }

    /** Appends a criterion (null is ignored) and returns this expression. */
    public SearchExpression add(SearchCriterion criterion)
    {
        if (criterion != null)
        {
            operands.add(criterion);
        }
        return this;
    }

    SearchExpression copy()
    {
        SearchExpression copy = new SearchExpression(operator);
        copy.operands.addAll(operands);
        return copy;
    }

    /** A new mutable list of the top-level operands. */
    public List<SearchCriterion> getCriteria()
    {
        return new ArrayList<SearchCriterion>(operands);
    }

    public Operator getOperator()
    {
        return operator;
    }

    public boolean isEmpty()
    {
        return operands.isEmpty();
    }

    public int size()
    {
        return operands.size();
    }

    public boolean contains(SearchCriterion criterion)
    {
        return operands.contains(criterion);
    }

    /** Whether the expression lists documents by name: only name operands, combined by OR. */
    public boolean isNameList()
    {
        if (Operator.AND == operator && operands.size() > 1)
        {
            return false;
        }
        for (SearchCriterion criterion : operands)
        {
            if (SearchCriterion.Type.NAME != criterion.getType())
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public Iterator<SearchCriterion> iterator()
    {
        return Collections.unmodifiableList(operands).iterator();
    }

    public String getString()
    {
        StringBuilder sb = new StringBuilder();
        for (SearchCriterion criterion : operands)
        {
            sb.append(sb.length() == 0 ? "" : " " + operator + " ").append(criterion.getString());
        }
        if (Operator.AND == operator && operands.size() < 2)
        {
            sb.insert(0, operands.isEmpty() ? "AND" : "AND ");
        }
        return sb.toString();
    }

    /** Parses the string form; null or blank gives an empty OR expression. */
    public static SearchExpression fromString(String s) throws ParseException
    {
        if (s == null || s.trim().isEmpty())
        {
            return new SearchExpression();
        }
        Parser parser = new Parser(s);
        SearchExpression expression = parser.expression();
        if (!parser.atEnd(false))
        {
            throw parser.error("Unexpected text");
        }
        return expression;
    }

    @Override
    public String toString()
    {
        return getString();
    }

    /** Recursive-descent parser of the string form. */
    private static final class Parser
    {
        private final String text;
        private int pos;

        Parser(String text)
        {
            this.text = text;
        }

        SearchExpression expression() throws ParseException
        {
            if (keyword("AND"))
            {
                SearchExpression expression = new SearchExpression(Operator.AND);
                return atEnd(true) ? expression : expression.add(operand());
            }
            if (atEnd(true))
            {
                return new SearchExpression();
            }
            List<SearchCriterion> criteria = new ArrayList<SearchCriterion>();
            criteria.add(operand());
            Operator operator = null;
            while (!atEnd(true))
            {
                Operator next = keyword("OR") ? Operator.OR : keyword("AND") ? Operator.AND : null;
                if (next == null || (operator != null && operator != next))
                {
                    throw error(next == null ? "OR or AND expected" : "Mixed operators need parentheses");
                }
                operator = next;
                criteria.add(operand());
            }
            SearchExpression expression = new SearchExpression(operator == null ? Operator.OR : operator);
            expression.operands.addAll(criteria);
            return expression;
        }

        private SearchCriterion operand() throws ParseException
        {
            skipSpace();
            if (pos == text.length())
            {
                throw error("Operand expected");
            }
            char ch = text.charAt(pos);
            if (ch == '/')
            {
                return SearchCriterion.fromPath(path());
            }
            if (ch == '(')
            {
                pos++;
                SearchExpression nested = expression();
                expect(')');
                return new SearchCriterion(nested);
            }
            int start = pos;
            while (pos < text.length() && Character.isLetter(text.charAt(pos)))
            {
                pos++;
            }
            String name = text.substring(start, pos);
            expect('(');
            SearchCriterion criterion;
            if ("text".equals(name))
            {
                SearchCriterion.Comparator comparator = comparator();
                expect(',');
                criterion = new SearchCriterion(quoted(), comparator);
            }
            else if ("attr".equals(name))
            {
                QName attribute = qname();
                expect(',');
                SearchCriterion.Comparator comparator = comparator();
                List<String> values = new ArrayList<String>();
                do
                {
                    expect(',');
                    values.add(quoted());
                    skipSpace();
                }
                while (pos < text.length() && text.charAt(pos) == ',');
                if (SearchCriterion.Comparator.IN == comparator)
                {
                    criterion = new SearchCriterion(attribute, values.toArray(new String[0]));
                }
                else if (values.size() == 1)
                {
                    criterion = new SearchCriterion(attribute, comparator, values.get(0));
                }
                else
                {
                    throw error("Only IN takes several values");
                }
            }
            else if ("repositoryInfo".equals(name))
            {
                criterion = SearchConstants.REPOSITORY_INFO_CRITERION;
            }
            else
            {
                throw error("Unknown operand " + name);
            }
            expect(')');
            return criterion;
        }

        /** A name or pattern: up to unescaped whitespace or an unmatched ')'. */
        private String path()
        {
            int start = pos;
            int depth = 0;
            for (; pos < text.length(); pos++)
            {
                char ch = text.charAt(pos);
                if (ch == '\\')
                {
                    pos++;
                }
                else if (Character.isWhitespace(ch) || (ch == ')' && depth == 0))
                {
                    break;
                }
                else if (ch == '(' || ch == ')')
                {
                    depth += ch == '(' ? 1 : -1;
                }
            }
            pos = Math.min(pos, text.length());
            return text.substring(start, pos);
        }

        private SearchCriterion.Comparator comparator() throws ParseException
        {
            skipSpace();
            int start = pos;
            while (pos < text.length() && Character.isLetter(text.charAt(pos)))
            {
                pos++;
            }
            try
            {
                return SearchCriterion.Comparator.valueOf(text.substring(start, pos));
            }
            catch (IllegalArgumentException e)
            {
                throw error("EQUALS, LIKE or IN expected");
            }
        }

        /** A QName in {@code {namespace}local} form, up to the next ','. */
        private QName qname() throws ParseException
        {
            skipSpace();
            int start = pos;
            int end = pos < text.length() && text.charAt(pos) == '{' ? text.indexOf('}', pos) : pos;
            end = end < 0 ? -1 : text.indexOf(',', end);
            if (end < 0)
            {
                throw error("Attribute name expected");
            }
            pos = end;
            return QName.valueOf(text.substring(start, end).trim());
        }

        private String quoted() throws ParseException
        {
            expect('\'');
            StringBuilder sb = new StringBuilder();
            while (pos < text.length())
            {
                char ch = text.charAt(pos++);
                if (ch == '\'')
                {
                    return sb.toString();
                }
                if (ch == '\\' && pos < text.length())
                {
                    ch = text.charAt(pos++);
                }
                sb.append(ch);
            }
            throw error("Unterminated quoted value");
        }

        /** Skips a keyword, in any case, that is not followed by a letter or digit. */
        private boolean keyword(String word)
        {
            skipSpace();
            int end = pos + word.length();
            if (text.regionMatches(true, pos, word, 0, word.length())
                && (end == text.length() || !Character.isLetterOrDigit(text.charAt(end))))
            {
                pos = end;
                return true;
            }
            return false;
        }

        private void expect(char ch) throws ParseException
        {
            skipSpace();
            if (pos == text.length() || text.charAt(pos) != ch)
            {
                throw error("'" + ch + "' expected");
            }
            pos++;
        }

        /** Whether the text, or with {@code group} the current group (at a ')'), ends here. */
        boolean atEnd(boolean group)
        {
            skipSpace();
            return pos == text.length() || (group && text.charAt(pos) == ')');
        }

        private void skipSpace()
        {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
            {
                pos++;
            }
        }

        ParseException error(String message)
        {
            return new ParseException(message + " at offset " + pos + " in: " + text, pos);
        }
    }
}
