// Stand-in for Oracle WSM policy WSDL extensions: WSDL4J's populated registry; WS-Policy elements stay DOM elements.
package oracle.wsm.policy.wsdl.extensions;

import com.ibm.wsdl.extensions.PopulatedExtensionRegistry;

/** Registers the standard SOAP/HTTP/MIME extensions; WS-Policy elements are read as {@code UnknownExtensibilityElement}. */
public class PolicyExtensionRegistry extends PopulatedExtensionRegistry
{
}
