// Stand-in for Oracle WSM WSDL fragments: a parsed WSDL fragment expression.
package oracle.wsm.wsdl.fragments;

public interface IWSDLFragment
{
}
