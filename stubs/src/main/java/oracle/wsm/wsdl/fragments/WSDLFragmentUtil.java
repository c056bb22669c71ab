// Stand-in for Oracle WSM WSDL fragments: parses "<targetNamespace>#wsdl.endpoint(<service>/<port>)".
package oracle.wsm.wsdl.fragments;

/**
 * Text before the endpoint marker becomes the namespace; the parenthesized part must hold exactly
 * one inner slash.
 */
public final class WSDLFragmentUtil
{
    private static final String ENDPOINT = "#wsdl.endpoint(";

    private WSDLFragmentUtil()
    {
    }

    /** Parses an endpoint fragment expression; any other form gives an {@code IllegalArgumentException}. */
    public static IWSDLFragment parse(String expression)
    {
        int start = expression == null ? -1 : expression.indexOf(ENDPOINT);
        if (start >= 0 && expression.endsWith(")"))
        {
            String inner = expression.substring(start + ENDPOINT.length(), expression.length() - 1);
            int slash = inner.indexOf('/');
            if (slash > 0 && slash < inner.length() - 1 && inner.indexOf('/', slash + 1) < 0)
            {
                return new EndPointFragment(expression.substring(0, start), inner.substring(0, slash),
                    inner.substring(slash + 1));
            }
        }
        throw new IllegalArgumentException("Not a WSDL endpoint fragment: " + expression);
    }
}
