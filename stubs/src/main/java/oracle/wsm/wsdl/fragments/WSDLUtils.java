// Stand-in for Oracle WSM WSDL fragments: finds the WSDL port an endpoint fragment names.
package oracle.wsm.wsdl.fragments;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.xml.namespace.QName;

public final class WSDLUtils
{
    private WSDLUtils()
    {
    }

    /** The port the fragment names, or null when the service or port is missing. */
    public static Port getWSDLPort(Definition def, EndPointFragment fragment)
    {
        Service service = def.getService(new QName(fragment.getTargetNamespace(), fragment.getServiceName()));
        return service == null ? null : service.getPort(fragment.getEndpointName());
    }
}
