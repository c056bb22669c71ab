/*
 * Builds MDS query conditions from search expressions and criteria. The operands of an expression
 * become conditions one at a time and are joined left to right with the expression's single
 * operator. Nested expressions recurse through both overloads, and an IN comparison becomes an OR
 * chain of exact attribute matches. Values not meant as LIKE patterns are escaped so that they
 * match literally.
 */
package oracle.wsm.repository.mds;

import javax.xml.namespace.QName;

import oracle.mds.query.Condition;
import oracle.mds.query.ConditionFactory;
import oracle.wsm.search.SearchCriterion;
import oracle.wsm.search.SearchExpression;

/**
 * Turns search expressions and criteria into MDS query conditions.
 */
public class MDSConditionFactory
{
    private static final String LAST_UPDATE_PACKAGE = "/";
    private static final String LAST_UPDATE_NAME = "last_update";

    /** The operands combined by the expression's operator; an empty expression matches every document. */
    public static Condition getCondition(SearchExpression expression)
    {
        if (expression.isEmpty())
        {
            return getCondition(new SearchCriterion());
        }
        // Every operand uses the same operator, so a, b and c under AND give (a and b) and c.
        boolean and = SearchExpression.Operator.AND == expression.getOperator();
        Condition condition = null;
        for (SearchCriterion criterion : expression)
        {
            condition = combine(condition, getCondition(criterion), and);
        }
        return condition;
    }

    public static Condition getCondition(SearchCriterion criterion)
    {
        switch (criterion.getType())
        {
            case NAME:
                String name = criterion.getString();
                // The text after the last slash is the name and the text before it is the package:
                // /policies/test/p1 gives package /policies/test and name p1. For /x the slash
                // sits at index 0 and is widened to 1, so the package is /.
                int slash = name.lastIndexOf('/');
                return ConditionFactory.createNameCondition(name.substring(0, Math.max(slash, 1)), escape(name.substring(slash + 1)));
            case PATTERN:
            case ALL:
                return ConditionFactory.createPathCondition(criterion.getPattern());
            case TEXT:
                return ConditionFactory.createTextCondition(null, null, valuePattern(criterion));
            case ATTRIBUTE:
                QName attribute = criterion.getAttribute();
                // Only IN takes a list of values; any other comparator matches one value, either
                // as a LIKE pattern or literally, as valuePattern decides.
                if (SearchCriterion.Comparator.IN != criterion.getComparator())
                {
                    return ConditionFactory.createAttributeCondition(attribute.getNamespaceURI(),
                        attribute.getLocalPart(), valuePattern(criterion));
                }
                // Each listed value becomes an exact match, and the matches are ORed together.
                // With no values the loop never runs and null is returned.
                Condition anyValue = null;
                for (String value : criterion.getValues())
                {
                    anyValue = combine(anyValue, ConditionFactory.createAttributeCondition(
                        attribute.getNamespaceURI(), attribute.getLocalPart(), escape(value)), false);
                }
                return anyValue;
            case EXPRESSION:
                return getCondition(criterion.getExpression());
            default:
                return ConditionFactory.createNameCondition(LAST_UPDATE_PACKAGE, LAST_UPDATE_NAME);
        }
    }

    private static Condition combine(Condition left, Condition right, boolean and)
    {
        // A null left side means nothing has been combined yet, so the first condition starts the
        // chain unchanged.
        if (left == null)
        {
            return right;
        }
        return and ? left.and(right) : left.or(right);
    }

    /** The criterion's value as a LIKE pattern: as is for LIKE, a literal match otherwise. */
    private static String valuePattern(SearchCriterion criterion)
    {
        String value = criterion.getValue();
        return SearchCriterion.Comparator.LIKE == criterion.getComparator() ? value : escape(value);
    }

    /** Escapes the LIKE wildcard and escape characters so that the text matches literally. */
    private static String escape(String text)
    {
        // Backslashes are doubled before % is escaped. In the other order the backslash added in
        // front of % would be doubled too. For example, a\b% becomes a\\b\%.
        return text.replace("\\", "\\\\").replace("%", "\\%");
    }
}
