/*
 * Declares the algorithm operations, most of them as pairs that take and return the same data
 * either as a string or as a map of strings. Conversions, lookups and validations declare no
 * exceptions or only IOException, while the effective-policy calculations also declare
 * URISyntaxException.
 */
package oracle.wsm.policymanager;

import java.io.IOException;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Policy algorithms: effective policies of subjects, expression and resource pattern conversions,
 * resource type descriptions, validation, and client policies for WSDL ports.
 */
public interface IAlgorithmProcessor extends IRepositoryInfo
{
    /**
     * Three overloads differ in how the subject and the direct attachments are given: subject as a
     * map or a string, attachments as a list of strings or a map of maps.
     */
    Map<String, String> calculateEffectivePolicies(Map<String, String> policySubject, List<String> directAttachments)
        throws IOException, URISyntaxException;

    Map<String, String> calculateEffectivePolicies(String policySubject, List<String> directAttachments)
        throws IOException, URISyntaxException;

    /**
     * Only this map-of-maps form also declares RemoteException.
     */
    Map<String, String> calculateEffectivePolicies(String policySubject,
                                                   Map<String, Map<String, String>> directAttachments)
        throws IOException, URISyntaxException, RemoteException;

    String convertExpression(Map<String, String> functions);

    /**
     * Inverse direction of the map-to-string form above; the resource pattern pair below has the
     * same shape.
     */
    Map<String, String> convertExpression(String expression);

    String convertResourcePattern(Map<String, String> terms);

    Map<String, String> convertResourcePattern(String resourcePattern);

    /**
     * Same signature as generateClientPolicies: WSDL text, service QName as a string, and port
     * name.
     */
    List<String> retrieveCompatibleClientPolicies(String wsdlDefinition, String serviceQNameAsString, String portName)
        throws IOException;

    Map<String, String> retrieveResourcePatternTermDescriptions();

    Map<String, String> retrieveResourceTypeAppliesToExpressions();

    /**
     * externalOnly is the only parameter among these lookups; the applies-to, policy-expression
     * and term-description lookups take none.
     */
    Map<String, String> retrieveResourceTypeDescriptions(boolean externalOnly);

    Map<String, String> retrieveResourceTypePolicyExpressions();

    Map<String, String> retrieveResourceTypeTerms(boolean externalOnly);

    Set<String> retrieveSupportedCategories(String resourcePattern);

    List<String> validateDocument(String document) throws IOException;

    /**
     * Takes lists keyed by subject and returns lists keyed the same way.
     */
    Map<String, List<String>> validatePolicyUsages(Map<String, List<String>> polSubjectsToValidate) throws IOException;

    Map<String, String> retrievePolicyConfigOverrides(String context, String policyURI) throws IOException;

    List<String> generateClientPolicies(String wsdlDefinition, String serviceQNameAsString, String portName)
        throws IOException;
}
