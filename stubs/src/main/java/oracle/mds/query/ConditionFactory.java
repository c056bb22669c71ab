// Stand-in for Oracle MDS (metadata services): builds query conditions on names, root types, attributes, elements, texts.
package oracle.mds.query;

import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** In every method a null namespace means any namespace and "" means none; a null local name means any. */
public class ConditionFactory
{
    /** Documents directly in the package (e.g. "/" or "/policies/oracle") whose last segment is LIKE the pattern. */
    public static Condition createNameCondition(String packagePath, String namePattern)
    {
        final String prefix = packagePath.endsWith("/") ? packagePath : packagePath + "/";
        final Pattern like = like(namePattern);
        return new Condition("name(" + prefix + namePattern + ")",
            (n, d) -> n.startsWith(prefix) && n.indexOf('/', prefix.length()) < 0
                && like.matcher(n.substring(prefix.length())).matches());
    }

    /** Documents whose absolute name is LIKE the pattern. */
    public static Condition createPathCondition(String absoluteNamePattern)
    {
        final Pattern like = like(absoluteNamePattern);
        return new Condition("path(" + absoluteNamePattern + ")", (n, d) -> like.matcher(n).matches());
    }

    /** Documents whose root element has this name. */
    public static Condition createMOTypeCondition(String ns, String local)
    {
        return new Condition("type({" + ns + "}" + local + ")", (n, d) -> named(d.getDocumentElement(), ns, local));
    }

    /** Documents whose root element has an attribute of this name with a value LIKE the pattern. */
    public static Condition createAttributeCondition(String ns, String local, String valuePattern)
    {
        final Pattern like = like(valuePattern);
        return new Condition("@{" + ns + "}" + local + " LIKE '" + valuePattern + "'", (n, d) ->
        {
            final NamedNodeMap attributes = d.getDocumentElement().getAttributes();
            for (int i = 0; i < attributes.getLength(); i++)
            {
                final Node attr = attributes.item(i);
                if (named(attr, ns, local) && like.matcher(attr.getNodeValue()).matches())
                {
                    return true;
                }
            }
            return false;
        });
    }

    /** Documents holding an element of this name at any depth. */
    public static Condition createElementCondition(String ns, String local)
    {
        return new Condition("element({" + ns + "}" + local + ")", (n, d) -> anyElement(d, e -> named(e, ns, local)));
    }

    /** Documents holding an element of this name whose own trimmed text (its direct text children) is LIKE the pattern. */
    public static Condition createTextCondition(String ns, String local, String textPattern)
    {
        final Pattern like = like(textPattern);
        return new Condition("text({" + ns + "}" + local + ") LIKE '" + textPattern + "'",
            (n, d) -> anyElement(d, e -> named(e, ns, local) && like.matcher(ownText(e)).matches()));
    }

    private static boolean anyElement(Document document, Predicate<Node> test)
    {
        final NodeList elements = document.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++)
        {
            if (test.test(elements.item(i)))
            {
                return true;
            }
        }
        return false;
    }

    private static boolean named(Node node, String ns, String local)
    {
        final String nodeLocal = null == node.getLocalName() ? node.getNodeName() : node.getLocalName();
        final String nodeNs = null == node.getNamespaceURI() ? "" : node.getNamespaceURI();
        return (null == local || local.equals(nodeLocal)) && (null == ns || ns.equals(nodeNs));
    }

    private static String ownText(Node element)
    {
        final StringBuilder text = new StringBuilder();
        for (Node child = element.getFirstChild(); null != child; child = child.getNextSibling())
        {
            if (Node.TEXT_NODE == child.getNodeType() || Node.CDATA_SECTION_NODE == child.getNodeType())
            {
                text.append(child.getNodeValue());
            }
        }
        return text.toString().trim();
    }

    /** The regular expression of a LIKE pattern: % is any text, a backslash takes the next character literally. */
    private static Pattern like(String pattern)
    {
        final StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++)
        {
            char c = pattern.charAt(i);
            if ('%' == c)
            {
                regex.append(".*");
                continue;
            }
            if ('\\' == c && i + 1 < pattern.length())
            {
                c = pattern.charAt(++i);
            }
            regex.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }
}
