// Stand-in for Oracle WSM constraints: an expression HTTPHeader('name','value'), optionally negated with '!'.
package oracle.wsm.constraint;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConstraintExpression implements Constraint
{
    private static final Pattern SYNTAX =
        Pattern.compile("\\s*(!?)\\s*HTTPHeader\\s*\\(\\s*'([^']*)'\\s*,\\s*'([^']*)'\\s*\\)\\s*");

    /** The empty expression, which holds in every context. */
    public static final ConstraintExpression MATCH_ALL = new ConstraintExpression("");

    private final String expression;
    private final boolean negated;
    private final String name;
    private final String value;

    /** Throws IllegalArgumentException when the expression is neither blank nor a (negated) HTTPHeader test. */
    public ConstraintExpression(String expression)
    {
        this.expression = expression;
        Matcher matcher = SYNTAX.matcher(expression);
        if (expression.isBlank())
        {
            negated = false;
            name = null;
            value = null;
        }
        else if (matcher.matches())
        {
            negated = !matcher.group(1).isEmpty();
            name = matcher.group(2);
            value = matcher.group(3);
        }
        else
        {
            throw new IllegalArgumentException("Invalid constraint expression: " + expression);
        }
    }

    /** A blank expression or a null context always match; else the header value is compared ignoring case. */
    @Override
    public boolean matches(RuntimeContext context)
    {
        return name == null || context == null || negated != value.equalsIgnoreCase(context.getProperty(name));
    }

    @Override
    public String toString()
    {
        return expression;
    }
}
