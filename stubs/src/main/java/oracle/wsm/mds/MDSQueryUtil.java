// Stand-in for the OWSM MDS accessor (oracle.wsm.mds): builds the store query conditions the services use.
package oracle.wsm.mds;

import javax.xml.namespace.QName;

import oracle.mds.query.Condition;
import oracle.mds.query.ConditionFactory;

public final class MDSQueryUtil
{
    private MDSQueryUtil()
    {
    }

    /** Trimmed, \ as /, no repeated /, a leading / and no trailing one; null or blank gives "". */
    public static String normalizePathString(String path)
    {
        if (null == path || path.trim().isEmpty())
        {
            return "";
        }
        String normal = ("/" + path.trim().replace('\\', '/')).replaceAll("/{2,}", "/");
        return normal.endsWith("/") ? normal.substring(0, normal.length() - 1) : normal;
    }

    /**
     * Documents at any depth under {@code rootPath + path}; with a name ({@code %} allowed), only those whose
     * trailing segment(s) match it.
     */
    public static Condition buildNameCondition(String rootPath, String path, String name)
    {
        final String base = normalizePathString(rootPath) + normalizePathString(path);
        final String tail = normalizePathString(name);
        if (tail.isEmpty())
        {
            return ConditionFactory.createPathCondition(base + "/%");
        }
        return ConditionFactory.createPathCondition(base + tail)
            .or(ConditionFactory.createPathCondition(base + "/%" + tail));
    }

    /** A root attribute of that local name, in any namespace, LIKE the value; null for a blank value. */
    public static Condition buildAttrCondition(String attrLocalName, String value)
    {
        return isBlank(value) ? null : ConditionFactory.createAttributeCondition(null, attrLocalName, value);
    }

    /** A root attribute of that local name equal to one of the values; null when there is none. */
    public static Condition buildAttrCondition(String attrLocalName, String[] values)
    {
        Condition condition = null;
        for (String value : values)
        {
            final Condition equal = ConditionFactory.createAttributeCondition(null, attrLocalName, escape(value));
            condition = null == condition ? equal : condition.or(equal);
        }
        return condition;
    }

    /** A root attribute of that qualified name LIKE the value; null for a blank value. */
    public static Condition buildAttrCondition(QName attr, String value)
    {
        return isBlank(value) ? null
            : ConditionFactory.createAttributeCondition(attr.getNamespaceURI(), attr.getLocalPart(), value);
    }

    /** An element of that name at any depth; null for a null name. */
    public static Condition buildElementCondition(QName element)
    {
        return null == element ? null
            : ConditionFactory.createElementCondition(element.getNamespaceURI(), element.getLocalPart());
    }

    /** An element whose own text equals the text, or is LIKE it when {@code wildcard}. */
    public static Condition buildTextCondition(String text, boolean wildcard)
    {
        return ConditionFactory.createTextCondition(null, null, wildcard ? text : escape(text));
    }

    /** Documents whose root element has that name. */
    public static Condition createMOTypeCondition(String namespaceURI, String localName)
    {
        return ConditionFactory.createMOTypeCondition(namespaceURI, localName);
    }

    /** The LIKE pattern matching exactly {@code text}. */
    static String escape(String text)
    {
        return text.replace("\\", "\\\\").replace("%", "\\%");
    }

    private static boolean isBlank(String value)
    {
        return null == value || value.trim().isEmpty();
    }
}
