/*
 * Declares WSDL-based operations; every method throws PolicyManagerException.
 */
package oracle.wsm.policymanager;

import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.model.IPolicyReference;
import oracle.wsm.policy.model.IPolicySubject;
import oracle.wsm.policyimport.compatibility.IPolicyCompatibilityResult;

/**
 * Policy compatibility against WSDLs and client policies compatible with a WSDL port.
 */
public interface IPolicyService
{
    /**
     * The WSDL is passed as text together with one subject and its references.
     */
    IPolicyCompatibilityResult checkCompatibility(String wsdlDefinition, IPolicySubject polSubject,
                                                  List<IPolicyReference> polRefs)
        throws PolicyManagerException;

    /** Compatible client policies grouped by category. */
    Map<String, List<IPolicy>> getCompatibleClientPolicies(Definition def, QName serviceName, String portName)
        throws PolicyManagerException;

    /**
     * Takes WSDL text plus a category and returns one flat list, unlike the parsed-Definition
     * overload, which groups results by category.
     */
    List<IPolicy> getCompatibleClientPolicies(String wsdlDefinition, QName serviceName, String portName,
                                              String category)
        throws PolicyManagerException;
}
