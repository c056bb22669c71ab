/*
 * Compatibility contract whose WSDL, subject and policy arguments are passed as strings, apart
 * from one overload that takes a parsed javax.wsdl Definition; every method declares
 * PolicyManagerException.
 */
package oracle.wsm.policymanager.internal;

import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import oracle.wsm.policymanager.PolicyManagerException;
import oracle.wsm.policyimport.compatibility.IPolicyCompatibilityResult;

/**
 * String (XML text) form of {@code IPolicyService}.
 */
public interface IStringPolicyService
{
    IPolicyCompatibilityResult checkCompatibilityString(String wsdlDefinition, String polSubjectStr,
                                                        List<String> polRefStrs)
        throws PolicyManagerException;

    /**
     * The Definition and String overloads return the same shape, a map from String keys to lists
     * of strings.
     */
    Map<String, List<String>> getCompatibleClientPoliciesAsString(Definition def, QName serviceName, String portName)
        throws PolicyManagerException;

    Map<String, List<String>> getCompatibleClientPoliciesAsString(String wsdlDefinition, QName serviceName,
                                                                  String portName)
        throws PolicyManagerException;

    /**
     * Adding a category argument changes the result to a single flat list of strings.
     */
    List<String> getCompatibleClientPoliciesAsString(String wsdlDefinition, QName serviceName, String portName,
                                                     String category)
        throws PolicyManagerException;
}
