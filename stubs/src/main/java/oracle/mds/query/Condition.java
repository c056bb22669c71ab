// Stand-in for Oracle MDS (metadata services): an immutable test on a committed document's name and content.
package oracle.mds.query;

import java.util.function.BiPredicate;

import org.w3c.dom.Document;

public class Condition
{
    private final String text;
    private final BiPredicate<String, Document> test;

    Condition(String text, BiPredicate<String, Document> test)
    {
        this.text = text;
        this.test = test;
    }

    /** Both conditions; {@code and(null)} is this one. */
    public Condition and(Condition other)
    {
        return null == other ? this
            : new Condition("(" + this + " AND " + other + ")", (n, d) -> matches(n, d) && other.matches(n, d));
    }

    /** Either condition; {@code or(null)} is this one. */
    public Condition or(Condition other)
    {
        return null == other ? this
            : new Condition("(" + this + " OR " + other + ")", (n, d) -> matches(n, d) || other.matches(n, d));
    }

    boolean matches(String name, Document document)
    {
        return test.test(name, document);
    }

    @Override
    public String toString()
    {
        return text;
    }
}
