// Stand-in for Oracle web services WSDL: the WSDL factory named by class, handing on to WSDL4J's own factory.
package oracle.webservices.wsdl;

public class WSDLFactoryImpl extends com.ibm.wsdl.factory.WSDLFactoryImpl
{
}
