// Stand-in for Oracle WSM WSDL fragments: a "#wsdl.endpoint(service/port)" fragment.
package oracle.wsm.wsdl.fragments;

public class EndPointFragment implements IWSDLFragment
{
    private final String targetNamespace;
    private final String serviceName;
    private final String endpointName;

    public EndPointFragment(String targetNamespace, String serviceName, String endpointName)
    {
        this.targetNamespace = targetNamespace;
        this.serviceName = serviceName;
        this.endpointName = endpointName;
    }

    public String getTargetNamespace()
    {
        return targetNamespace;
    }

    /** The local name of the service. */
    public String getServiceName()
    {
        return serviceName;
    }

    /** The port name. */
    public String getEndpointName()
    {
        return endpointName;
    }
}
