// Stand-in for Oracle MDS (metadata services): the absolute name of a stored document, e.g. /policies/oracle/x.
package oracle.mds.naming;

import java.util.regex.Pattern;

public class DocumentName
{
    /** "/"-separated segments; none empty, "." or "..", none holding %, whitespace, controls or \ : * ? " < > | */
    private static final Pattern VALID =
        Pattern.compile("(/(?!\\.\\.?(/|$))[^/%\\s\\p{Cntrl}\\\\:*?\"<>|]+)+");

    private final String name;

    /** A name already known to be valid; {@link #create} checks it. */
    public DocumentName(String absoluteName)
    {
        name = absoluteName;
    }

    public static boolean isValidAbsoluteDocName(String name)
    {
        return null != name && VALID.matcher(name).matches();
    }

    public static DocumentName create(String absoluteName) throws InvalidReferenceException
    {
        if (!isValidAbsoluteDocName(absoluteName))
        {
            throw new InvalidReferenceException("Invalid document name: " + absoluteName);
        }
        return new DocumentName(absoluteName);
    }

    public String getAbsoluteName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
