package oracle.wsm.policymanager.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.interceptor.InvocationContext;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import oracle.adf.share.ADFContext;
import oracle.wsm.advertisement.AdvertisementEngine;
import oracle.wsm.mds.MDSArtifact;
import oracle.wsm.policy.model.IAssertion;
import oracle.wsm.policy.model.IAssertionTemplate;
import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.model.IPolicyAttachment;
import oracle.wsm.policy.model.IPolicyReference;
import oracle.wsm.policy.model.IPolicySet;
import oracle.wsm.policy.model.IPolicySubject;
import oracle.wsm.policy.model.IVersionInfo;
import oracle.wsm.policy.model.PolicyModelException;
import oracle.wsm.policy.model.impl.PolicySet;
import oracle.wsm.policy.parser.IPolicyReader;
import oracle.wsm.policy.parser.PolicyParseFailedException;
import oracle.wsm.policy.parser.PolicySerializationFailedException;
import oracle.wsm.policy.util.Loader;
import oracle.wsm.policy.util.PolicySerializerDeSerializerFactory;
import oracle.wsm.policy.util.PolicyUtil;
import oracle.wsm.policy.util.ResourcePattern;
import oracle.wsm.policy.util.SCAPolicyUtil;
import oracle.wsm.policy.wsdl.extensions.PolicyExtensionRegistry;
import oracle.wsm.policy.wsdl.util.WSDLPolicyUtil;
import oracle.wsm.policymanager.IPolicyAttachmentResult;
import oracle.wsm.policymanager.IPolicySubjectAttachmentResult;
import oracle.wsm.policymanager.PolicyManagerException;
import oracle.wsm.policymanager.PolicyManagerUtil;
import oracle.wsm.policymanager.impl.PolicyAttachmentResult;
import oracle.wsm.policymanager.impl.PolicyAttachmentResultStr;
import oracle.wsm.policymanager.impl.PolicySubjectAttachmentResult;
import oracle.wsm.policymanager.impl.PolicySubjectAttachmentResultStr;
import oracle.wsm.policymanager.internal.IPolicyAttachmentResultStr;
import oracle.wsm.policymanager.internal.IPolicySubjectAttachmentResultStr;
import oracle.wsm.policymanager.logging.PMMessageLogger;
import oracle.wsm.policymanager.upgrade.schema.PolicyRepositoryUpdates;
import oracle.wsm.wsdl.fragments.EndPointFragment;
import oracle.wsm.wsdl.fragments.IWSDLFragment;
import oracle.wsm.wsdl.fragments.WSDLFragmentUtil;
import oracle.wsm.wsdl.fragments.WSDLUtils;
import oracle.wsm.xml.XMLUtils;

import org.w3c.dom.Document;

public class PolicyMgrUtil {

    private static final String CLASSNAME = PolicyMgrUtil.class.getName();
    private static final Logger LOGGER = Logger.getLogger(CLASSNAME);
    /**
     * This name is matched as a substring of manifest URLs, not compared for equality.
     */
    private static final String SEED_POL_JAR_NAME = "wsm-seed-policies.jar";
    /**
     * This name is matched as a substring of entry names, so any entry path ending in it
     * qualifies.
     */
    private static String UPDATES_FILE_NAME = "updates.xml";
    private static String JAXB_SCHEMA_PACKAGE = "oracle.wsm.policymanager.upgrade.schema";


    /**
     * Only client policies get smart digests. The standard and Oracle digests are computed
     * independently, so a null from one does not stop the other. A null result leaves that digest
     * on the policy unchanged. Nothing here is rethrown; a failure is logged as a warning against
     * the policy name.
     */
    private static void calculateAndSetSmartDigest(IPolicy clientPol) {
        try {
            if (PolicyUtil.isClientPolicy(clientPol)) {
                LOGGER.finest("About to calculate standard ws policy smart digest");
                String standardWSPolicySmartDigest =
                    calculateStandardWSPolicySmartDigest(clientPol);
                if (null != standardWSPolicySmartDigest) {
                    clientPol.setSmartDigest(standardWSPolicySmartDigest);
                    LOGGER.finest("Finished calculating standard ws policy smart digest." +
                                  " Policy:" + clientPol.getPolicyName() +
                                  " Smart Digest:" + standardWSPolicySmartDigest);
                }
                
                LOGGER.finest("About to calculate oracle ws policy smart digest");
                String oracleWSPolicySmartDigest =
                    calculateOraWSPolicySmartDigest(clientPol);
                if (null != oracleWSPolicySmartDigest) {
                    clientPol.setOracleSmartDigest(oracleWSPolicySmartDigest);
                    LOGGER.finest("Finished calculating oracle ws policy smart digest." +
                                  " Policy:" + clientPol.getPolicyName() +
                                  " Oracle Smart Digest:" + oracleWSPolicySmartDigest);
                }
            }
        }
        // catching exception is acceptable as this calcuation is fail-safe
        catch (Exception ex) {
            PMMessageLogger.warnSmartDigestCalculationFailed(clientPol.getPolicyName(), ex);
        }
    }


    private static String calculateOraWSPolicySmartDigest(IPolicy pol) {
        return calculateSmartDigest(pol, false);
    }


    /**
     * Computes a digest for clientPol by advertising it on a fixed synthetic WSDL endpoint,
     * reading back the policies now on that binding and merging them. It returns null when the
     * WSDL resource is absent, the binding already carries policies, the port is missing after
     * advertisement, or nothing was advertised. Any Exception is logged as a warning and turned
     * into null, so callers never see a failure from here.
     */
    private static String calculateSmartDigest(IPolicy clientPol,
                                               boolean standardWSPolicy) {
        try {
            URL url = Loader.getResource("wsm_synthetic_fastpath.wsdl");
            if (null == url) {
                return null;
            }
            Document doc = XMLUtils.parseXMLDocument(url);
            WSDLReader local_reader =
                WSDLFactory.newInstance("oracle.webservices.wsdl.WSDLFactoryImpl").newWSDLReader();
            local_reader.setExtensionRegistry(new PolicyExtensionRegistry());
            Definition definition = local_reader.readWSDL(null, doc);

            String domainExp =
                "http://webservice.stockquote#wsdl.endpoint(StockQuoteWebServiceService/StockQuoteWebService)";
            // The cast to EndPointFragment holds only while domainExp keeps the wsdl.endpoint(...)
            // form.
            IWSDLFragment wsdlFragment = WSDLFragmentUtil.parse(domainExp);
            Port portObj =
                WSDLUtils.getWSDLPort(definition, (EndPointFragment)wsdlFragment);

            if (null == domainExp) {
                return null;
            }

            List<IPolicy> wsdlWithNoPols =
                WSDLPolicyUtil.getPoliciesAttachedToWSDLBinding(definition,
                                                                portObj);
            // Policies already on the synthetic binding would be folded into the digest alongside
            // clientPol, so any pre-existing attachment makes the calculation give up with null.
            if (wsdlWithNoPols.size() > 0) {
                return null;
            }


            // The runtime policy set targets a WS_CLIENT subject at the same endpoint expression
            // that is used to look up the port, and it carries only clientPol.
            PolicySet ps =
                SCAPolicyUtil.createRuntimePolicySet(new ResourcePattern(ResourcePattern.SubjectType.WS_CLIENT),
                                                     domainExp, null,
                                                     null,
                                                     clientPol);
            AdvertisementEngine advertEngine =
                new AdvertisementEngine();
            Map<String, String> advertisementContext =
                new HashMap<String, String>();
            advertisementContext.put("internal.advertisement",
                                     String.valueOf(true));
            // The advertisement level is the only thing that differs between the standard
            // (INTEROP) and Oracle (ORACLE) digests; everything else in the calculation is shared.
            if (standardWSPolicy) {
                advertisementContext.put("advertLevel", "INTEROP");
            } else {
                advertisementContext.put("advertLevel", "ORACLE");
            }
            Definition defWithPolicies =
                advertEngine.advertisePolicySet(definition, ps, advertisementContext);
            Port portObjWithPols =
                WSDLUtils.getWSDLPort(defWithPolicies, (EndPointFragment)wsdlFragment);
            if (null == portObjWithPols) {
                return null;
            }
            List<IPolicy> wsdlWithPols =
                WSDLPolicyUtil.getPoliciesAttachedToWSDLBinding(defWithPolicies,
                                                                portObjWithPols);
            if (wsdlWithPols.size() <= 0) {
                return null;
            }
            //Merge those policies together and then calculate a digest
            IPolicy mergedPolicy = wsdlWithPols.get(0);
            // merge in the rest...
            for (int i = 1; i < wsdlWithPols.size(); i++) {
                mergedPolicy =
                        (IPolicy)mergedPolicy.merge((IAssertion)wsdlWithPols.get(i));
            }
            String digest = mergedPolicy.getDigest();
            // The smart digest is the decimal text of String.hashCode of the merged digest, for
            // example "-1549201337". String.hashCode is fixed by the Java language, so equal
            // digest strings give equal smart digests on every JVM. Distinct digests may still
            // collide.
            return String.valueOf(digest.hashCode());
        } catch (RuntimeException re) {
            // Catching any runtime exception as this calculation is fail safe
            PMMessageLogger.warnSmartDigestCalculationFailed(clientPol.getPolicyName(),
                                                             re);
            return null;
        } catch (Exception ex) {
            // catching exception is acceptable as this calcuation is fail-safe
            PMMessageLogger.warnSmartDigestCalculationFailed(clientPol.getPolicyName(),
                                                             ex);
            return null;
        }
    }


    private static String calculateStandardWSPolicySmartDigest(IPolicy clientPol) {
        return calculateSmartDigest(clientPol, true);
    }



    /**
     * Converts a List of ATs into a List of Strings.
     * 
     * @param atStrs List of ATs, to be converted into Strings.
     * 
     * @return List of Strings.
     * 
     * @exception PolicyManagerException if serialization fails.
     */
    public static List<String> convertATsToStrs(List<IAssertionTemplate> atStrs) throws PolicyManagerException {
        try {
            return PolicyUtil.convertATsToStrs(atStrs);
        } catch (PolicySerializationFailedException ppfe) {
            throw new PolicyManagerException(ppfe);
        }
    }

    /**
     * Converts an AT into in a String.
     * 
     * @param at AT, to be converted into String.
     * 
     * @return String.
     * 
     * @exception PolicyManagerException if serialization fails.
     */
    public static String convertATToStr(IAssertionTemplate at) throws PolicyManagerException {
        try {
            return PolicyUtil.convertATToStr(at);
        } catch (PolicySerializationFailedException ppfe) {
            throw new PolicyManagerException(ppfe);
        }
    }

    /**
     * Converts a List of IPolicy into a List of Strings.
     * 
     * @param policyStrs List of IPolicy, to be converted into Strings.
     * 
     * @return List of  Strings.
     * 
     * @exception PolicyManagerException if serialization fails.
     */
    public static List<String> convertPoliciesToStrs(List<IPolicy> policyStrs) throws PolicyManagerException {
        try {
            return PolicyUtil.convertPoliciesToStrs(policyStrs);
        } catch (PolicySerializationFailedException ppfe) {
            throw new PolicyManagerException(ppfe);
        }
    }

    /**
     * A null list gives null. Null elements become null entries, so the output keeps the input's
     * size and order.
     */
    public static List<IPolicyAttachmentResultStr> convertPolicyAttachmentResultsToStrs(List<IPolicyAttachmentResult> results) throws PolicyManagerException {
        if (null == results) {
            return null;
        }

        List<IPolicyAttachmentResultStr> resultStrs =
            new ArrayList<IPolicyAttachmentResultStr>();
        for (IPolicyAttachmentResult result : results) {
            resultStrs.add(convertPolicyAttachmentResultToStr(result));
        }

        return resultStrs;
    }

    /**
     * A null result gives null. Only the policy reference is serialized; the resource pattern and
     * status are passed through unchanged.
     */
    public static IPolicyAttachmentResultStr convertPolicyAttachmentResultToStr(IPolicyAttachmentResult result) throws PolicyManagerException {
        if (result != null) {
            String polRefStr =
                convertPolRefToStr(result.getPolicyReference());
            return new PolicyAttachmentResultStr(result.getResourcePattern(),
                                                 polRefStr,
                                                 result.getStatus());
        } else {
            return null;
        }
    }

    /**
     * Converts a List of Policy Attachments into a List of Strings.
     * 
     * @param pas List of Policy Attachments, to be converted into Strings.
     * 
     * @return List of  Strings.
     * 
     * @exception PolicyManagerException if serialization fails.
     */
    public static List<String> convertPolicyAttachmentsToStrs(List<IPolicyAttachment> pas) throws PolicyManagerException {
        try {
            return PolicyUtil.convertPolAttachmentsToStrs(pas);
        } catch (PolicySerializationFailedException ppfe) {
            throw new PolicyManagerException(ppfe);
        }
    }

    /**
     * Converts a Policy Attachment into a String.
     *
     * @param pa Policy ATtachment, to be converted into Strings.
     * 
     * @return String.
     * 
     * @exception PolicyManagerException if serialization fails.
     */
    public static String convertPolicyAttachmentToStr(IPolicyAttachment pa) throws PolicyManagerException {
        try {
            return PolicyUtil.convertPolAttachmentToStr(pa);
        } catch (PolicySerializationFailedException ppfe) {
            throw new PolicyManagerException(ppfe);
        }
    }


    /**
     * Converts a Policy Set into a String.
     * 
     * @param policySet Policy Set, to be converted into a String.
     * 
     * @return String.
     * 
     * @exception PolicyManagerException if serialization fails.
     */
    public static String convertPolicySetToStr(IPolicySet policySet) throws PolicyManagerException {
        try {
            return PolicyUtil.convertPolicySetToStr(policySet);
        } catch (PolicySerializationFailedException ppfe) {
            throw new PolicyManagerException(ppfe);
        }
    }

    /**
     * A null result gives an empty result object with empty lists, not null. The reverse
     * conversion, convertStrToPolicySubjectAttachmentResult, maps null to null.
     */
    public static IPolicySubjectAttachmentResultStr convertPolicySubjectAttachmentResultToStr(IPolicySubjectAttachmentResult result) throws PolicyManagerException {
        if (result != null) {
            List<IPolicyAttachmentResultStr> attachmentResultsStr =
                convertPolicyAttachmentResultsToStrs(result.getAttachmentResults());
            return new PolicySubjectAttachmentResultStr(attachmentResultsStr,
                                                        result.getValidationErrors());
        } else {
            return new PolicySubjectAttachmentResultStr(new ArrayList<IPolicyAttachmentResultStr>(),
                                                        new ArrayList<>());
        }
    }

    /**
     * Converts a List of Policy Subjects into a List of Strings.
     * 
     * @param policySubjStrs List of Policy Subjects, to be converted into Strings.
     * 
     * @return List of  Strings.
     * 
     * @exception PolicyManagerException if serialization fails.
     */
    public static List<String> convertPolicySubjectsToStrs(List<IPolicySubject> policySubjStrs) throws PolicyManagerException {
        try {
            return PolicyUtil.convertPolicySubjectsToStrs(policySubjStrs);
        } catch (PolicySerializationFailedException ppfe) {
            throw new PolicyManagerException(ppfe);
        }
    }


    /**
     * Converts a Policy Subject into a String.
     * 
     * @param policySubj Policy Subject, to be converted into a String.
     * 
     * @return String.
     * 
     * @exception PolicyManagerException if serialization fails.
     */
    public static String convertPolicySubjectToStr(IPolicySubject policySubj) throws PolicyManagerException {
        try {
            return PolicyUtil.convertPolicySubjectToStr(policySubj);
        } catch (PolicySerializationFailedException ppfe) {
            throw new PolicyManagerException(ppfe);
        }
    }



    /**
     * Converts a Policy into a String.
     * 
     * @param policy Policy, to be converted into a String.
     * 
     * @return String.
     * 
     * @exception PolicyManagerException if serialization fails.
     */
    public static String convertPolicyToStr(IPolicy policy) throws PolicyManagerException {
        try {
            return PolicyUtil.convertPolicyToStr(policy);
        } catch (PolicySerializationFailedException ppfe) {
            throw new PolicyManagerException(ppfe);
        }
    }


    /**
     * Converts a List of Policy references into a List of Strings.
     * 
     * @param polRefStrs List of Policy References, to be converted into Strings.
     * 
     * @return List of  Strings.
     * 
     * @exception PolicyManagerException if serialization fails.
     */
    public static List<String> convertPolRefsToStrs(List<IPolicyReference> polRefStrs) throws PolicyManagerException {
        try {
            return PolicyUtil.convertPolRefsToStrs(polRefStrs);
        } catch (PolicySerializationFailedException ppfe) {
            throw new PolicyManagerException(ppfe);
        }
    }


    /**
     * Converts a Policy Reference into a String.
     * 
     * @param polRef Policy Reference, to be converted into a String.
     * 
     * @return String.
     * 
     * @exception PolicyManagerException if serialization fails.
     */
    public static String convertPolRefToStr(IPolicyReference polRef) throws PolicyManagerException {
        try {
            return PolicyUtil.convertPolRefToStr(polRef);
        } catch (PolicySerializationFailedException ppfe) {
            throw new PolicyManagerException(ppfe);
        }
    }


    /**
     * Converts a List of Strings into a List of ATs.
     * 
     * @param atStrs List of Strings, to be converted into ATs
     * @param gracefulParse Boolean specifying whether errors should be ignored.
     * 
     * @return List of ATs.
     * 
     * @exception PolicyManagerException if parsing fails.
     */
    public static List<IAssertionTemplate> convertStrsToATs(List<String> atStrs,
                                                            boolean gracefulParse) throws PolicyManagerException {
        try {
            return PolicyUtil.convertStrsToATs(atStrs, gracefulParse);
        } catch (PolicyParseFailedException ppfe) {
            throw new PolicyManagerException(ppfe);
        }
    }

    /**
     * Converts a List of Strings into a List of Policies.
     * 
     * @param policyStrs List of Strings, to be converted into Policies
     * @param gracefulParse Boolean specifying whether errors should be ignored.
     * 
     * @return List of Policies.
     * 
     * @exception PolicyManagerException if parsing fails.
     */
    public static List<IPolicy> convertStrsToPolicies(List<String> policyStrs,
                                                      boolean gracefulParse) throws PolicyManagerException {
        try {
            return PolicyUtil.convertStrsToPolicies(policyStrs,
                                                    gracefulParse);
        } catch (PolicyParseFailedException ppfe) {
            throw new PolicyManagerException(ppfe);
        }
    }

    /**
     * A null list gives null. Each element maps one to one, with null elements kept as null, so
     * size and order are preserved.
     */
    public static List<IPolicyAttachmentResult> convertStrsToPolicyAttachmentResults(List<IPolicyAttachmentResultStr> resultsStr) throws PolicyManagerException {
        if (null == resultsStr) {
            return null;
        }

        List<IPolicyAttachmentResult> results =
            new ArrayList<IPolicyAttachmentResult>();
        for (IPolicyAttachmentResultStr resultStr : resultsStr) {
            results.add(convertStrToPolicyAttachmentResult(resultStr));
        }
        return results;
    }

    /**
     * Converts a List of Strings into a List of Policy Attachments.
     * 
     * @param pas List of Strings, to be converted into Policy Attachments
     * 
     * @return List of Policy Attachments.
     * 
     * @exception PolicyManagerException if parsing fails.
     */
    public static List<IPolicyAttachment> convertStrsToPolicyAttachments(List<String> pas) throws PolicyManagerException {
        try {
            return PolicyUtil.convertStrsToPolicyAttachments(pas);
        } catch (PolicyParseFailedException ppfe) {
            throw new PolicyManagerException(ppfe);
        }
    }

    /**
     * Converts a List of Strings into a List of Policy Subjects.
     * 
     * @param policySubjStrs List of Strings, to be converted into Policy Subjects
     * 
     * @return List of Policy Subjects.
     * 
     * @exception PolicyManagerException if parsing fails.
     */
    public static List<IPolicySubject> convertStrsToPolicySubjs(List<String> policySubjStrs) throws PolicyManagerException {
        try {
            return PolicyUtil.convertStrsToPolicySubjects(policySubjStrs);
        } catch (PolicyParseFailedException ppfe) {
            throw new PolicyManagerException(ppfe);
        }
    }

   
    /**
     * Converts a List of Strings into a List of Policy references.
     * 
     * @param polRefStrs List of Strings, to be converted into Policy references
     * 
     * @return List of Policy References.
     * 
     * @exception PolicyManagerException if parsing fails.
     */
    public static List<IPolicyReference> convertStrsToPolRefs(List<String> polRefStrs) throws PolicyManagerException {
        try {
            return PolicyUtil.convertStrsToPolRefs(polRefStrs);
        } catch (PolicyParseFailedException ppfe) {
            throw new PolicyManagerException(ppfe);
        }
    }


    /**
     * Converts a String into a AT.
     * 
     * @param at String, to be converted into an AT
     * @param gracefulParse Boolean specifying whether errors should be ignored
     * 
     * @return AT.
     * 
     * @exception PolicyManagerException if parsing fails.
     */
    public static IAssertionTemplate convertStrToAT(String at,
                                                    boolean gracefulParse) throws PolicyManagerException {
        try {
            return PolicyUtil.convertStrToAT(at, gracefulParse);
        } catch (PolicyParseFailedException ppfe) {
            throw new PolicyManagerException(ppfe);
        }
    }


    /**
     * Converts a String into a Policy.
     * 
     * @param policy A String, to be converted into a Policy
     * @param gracefulParse Boolean specifying whether errors should be ignored
     * 
     * @return Policy.
     * 
     * @exception PolicyManagerException if parsing fails.
     */
    public static IPolicy convertStrToPolicy(String policy,
                                             boolean gracefulParse) throws PolicyManagerException {
        try {
            return PolicyUtil.convertStrToPolicy(policy, gracefulParse);
        } catch (PolicyParseFailedException ppfe) {
            throw new PolicyManagerException(ppfe);
        }
    }

    /**
     * Converts a String into a Policy Attachment.
     * 
     * @param pa A String, to be converted into a Policy Attachment   
     * 
     * @return Policy Attachment
     * 
     * @exception PolicyManagerException if parsing fails.
     */
    public static IPolicyAttachment convertStrToPolicyAttachment(String pa) throws PolicyManagerException {
        try {
            return PolicyUtil.convertStrToPolicyAttachment(pa);
        } catch (PolicyParseFailedException ppfe) {
            throw new PolicyManagerException(ppfe);
        }
    }

    /**
     * A null input gives null. Only the policy reference string is parsed; the resource pattern
     * and status are copied unchanged.
     */
    public static IPolicyAttachmentResult convertStrToPolicyAttachmentResult(IPolicyAttachmentResultStr resultStr) throws PolicyManagerException {
        if (null != resultStr) {
            IPolicyReference polRef =
                convertStrToPolRef(resultStr.getPolicyReference());
            return new PolicyAttachmentResult(resultStr.getResourcePattern(),
                                              polRef, resultStr.getStatus());
        } else {
            return null;
        }
    }

    public static IPolicySet convertStrToPolicySet(String policySet) throws PolicyManagerException {
        try {
            return PolicyUtil.convertStrToPolicySet(policySet);
        } catch (PolicyParseFailedException ppfe) {
            throw new PolicyManagerException(ppfe);
        }
    }

    public static IPolicySubject convertStrToPolicySubject(String policySubj) throws PolicyManagerException {
        try {
            return PolicyUtil.convertStrToPolicySubject(policySubj);
        } catch (PolicyParseFailedException ppfe) {
            throw new PolicyManagerException(ppfe);
        }
    }


    /**
     * A null input gives null. Otherwise the attachment results are parsed back and the validation
     * errors are passed through unchanged.
     */
    public static IPolicySubjectAttachmentResult convertStrToPolicySubjectAttachmentResult(IPolicySubjectAttachmentResultStr resultStr) throws PolicyManagerException {
        if (null != resultStr) {
            List<IPolicyAttachmentResult> attachmentResults =
                convertStrsToPolicyAttachmentResults(resultStr.getAttachmentResults());
            return new PolicySubjectAttachmentResult(attachmentResults,
                                                     resultStr.getValidationErrors());
        } else {
            return null;
        }
    }


    public static IPolicyReference convertStrToPolRef(String policyRef) throws PolicyManagerException {
        try {
            return PolicyUtil.convertStrToPolRef(policyRef);
        } catch (PolicyParseFailedException ppfe) {
            throw new PolicyManagerException(ppfe);
        }
    }

    /**
     * The artifact is named under "/assertiontemplates" and keeps the template's version info. A
     * model error while building the document is rethrown as PolicyManagerException.
     */
    private static MDSArtifact getMDSArtifactForAT(IAssertionTemplate template) throws PolicyManagerException {
        String fqName =
            PolicyManagerUtil.getFQName(template.getName(), "/assertiontemplates");
        Document atDoc;
        try {
            atDoc = PolicyUtil.assertionTemplateToDoc(template, true);
        } catch (PolicyModelException e) {
            throw new PolicyManagerException(e);
        }
        IVersionInfo verInfo = template.getVersionInfo();
        return new MDSArtifact(fqName, atDoc, verInfo);
    }


    /**
     * The artifact is named under "/policies" and keeps the policy's version info. A model error
     * while building the document is rethrown as PolicyManagerException.
     */
    private static MDSArtifact getMDSArtifactForPol(IPolicy policy) throws PolicyManagerException {
        String fqPolicyName =
            PolicyManagerUtil.getFQName(policy.getPolicyName(), "/policies");
        Document policyDoc = null;
        IVersionInfo verInfo = policy.getVersionInfo();
        try {
            policyDoc = PolicyUtil.policyToDoc(policy, true);
        } catch (PolicyModelException e1) {
            throw new PolicyManagerException(e1);
        }
        return new MDSArtifact(fqPolicyName, policyDoc, verInfo);
    }

    /**
     * Cuts the seed jar's own path out of a manifest URL at the first "!/". For example, a file
     * part of "/lib/wsm-seed-policies.jar!/META-INF/MANIFEST.MF" gives
     * "/lib/wsm-seed-policies.jar". A "code-source" URL is treated as a local file path. Other
     * protocols are rebuilt with the same host and port, but only the path part is returned.
     */
    private static String getSeedPolicyJarPath(URL policyResource) throws MalformedURLException {
        String jarFile = policyResource.getFile();
        int separator = jarFile.indexOf("!/");
        // Without "!/" there is no jar boundary to cut at, so the URL is rejected instead of
        // guessed.
        if (separator == -1) {
            throw new MalformedURLException("no !/ found in seed policies jar url: " +
                                            jarFile);
        }
        jarFile = jarFile.substring(0, separator++);
        URL jarFileURL = null;
        if ("code-source".equals(policyResource.getProtocol())) {
            jarFileURL = new File(jarFile).toURI().toURL();
        } else {
            jarFileURL =
                    new URL(policyResource.getProtocol(), policyResource.getHost(),
                            policyResource.getPort(), jarFile);
        }
        return jarFileURL.getPath();
    }


    /**
     * Builds a map from the seed jar, keyed by path relative to "/policies" or
     * "/assertiontemplates", holding one MDSArtifact per file. Directories and entries matching
     * neither marker are skipped. A name containing "/policies" is always treated as a policy,
     * even if it also contains "/assertiontemplates". Policies and templates share one map, so a
     * later entry with the same relative path replaces an earlier one. An IOException skips that
     * entry with a warning. A PolicyParseFailedException aborts the whole load. With no entries,
     * the result is an empty map.
     */
    public static Map<String, MDSArtifact> loadArtifactsFromJar(JarFile seedJar) throws Exception {
        Enumeration<JarEntry> entries = seedJar.entries();
        Map<String, MDSArtifact> seedDocsMap =
            new HashMap<String, MDSArtifact>();
        if (null != entries) {
            JarEntry entry;
            boolean useXDK = true;
            InputStream istream = null;
            String entryName = null;
            IPolicy pol = null;
            IAssertionTemplate at = null;
            IPolicyReader pr =
                PolicySerializerDeSerializerFactory.getPolicyReader(1);
            // Graceful parsing is on for every entry. A parse error that still surfaces as
            // PolicyParseFailedException ends the load below.
            pr.addParseParameter(IPolicyReader.PARSE_ATTRIBUTES.gracefulParsing,
                                 true);
            pr.setUseXDKParser(useXDK);

            while (entries.hasMoreElements()) {
                entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                entryName = entry.getName();
                try {
                    if (entryName.contains("/policies")) {
                        istream = seedJar.getInputStream(entry);
                        pol = pr.parsePolicy(istream);
                        // The digest must be set before getMDSArtifactForPol, because that call
                        // serializes the policy in its state at that moment.
                        calculateAndSetSmartDigest(pol);
                        
                        // The map key is the entry path after the marker and its trailing slash.
                        // For example, "META-INF/policies/oracle/wss_username_token" gives
                        // "oracle/wss_username_token" (the +1 skips the slash).
                        seedDocsMap.put(entryName.substring(entryName.indexOf("/policies") +
                                                            "/policies".length() +
                                                            1),
                                        getMDSArtifactForPol(pol));
                    } else {
                        if (entryName.contains("/assertiontemplates")) {
                            istream = seedJar.getInputStream(entry);
                            at = pr.parseAssertionTemplate(istream);
                            seedDocsMap.put(entryName.substring(entryName.indexOf("/assertiontemplates") +
                                                                "/assertiontemplates".length() +
                                                                1),
                                            getMDSArtifactForAT(at));
                        }
                    }
                } catch (IOException ioe) {
                    LOGGER.log(Level.WARNING,
                               "Failed to read object " + entryName, ioe);
                } catch (PolicyParseFailedException e) {
                    LOGGER.log(Level.WARNING,
                               "Failed to parse object " + entryName, e);
                    // Only the message of the parse error is carried over; the original exception
                    // is not attached as the cause.
                    throw new Exception("Failed to parse object " + entryName +
                                        "cause: " + e.getMessage());
                } finally {
                    // The stream is closed whether or not parsing succeeded, before the next entry
                    // is read.
                    if (istream != null) {
                        istream.close();
                    }
                }
            }
        }
        return seedDocsMap;
    }

    /**
     * Returns the seed policy jar, or null when no manifest on the classpath comes from it. A
     * "jar:" URL is opened through its JarURLConnection; any other protocol goes through
     * getSeedPolicyJarPath, which needs a "!/" in the URL.
     */
    public static JarFile loadSeedPolicyJar() throws IOException {
        // Locate the seed policy jar by scanning the manifests on the classpath.
        Enumeration<URL> urls =
            Loader.getResources("META-INF/MANIFEST.MF");
        URL policyResource = null;
        JarFile seedJar = null;
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            // The test is a substring match on the whole manifest URL, so the first classpath
            // match wins, including any path that merely contains the jar name.
            if (url.toString().contains(SEED_POL_JAR_NAME)) {
                policyResource = url;
                break;
            }
        }

        if (policyResource != null) {
            if ("jar".equals(policyResource.getProtocol())) {
                JarURLConnection jarFileURLConnection =
                    (JarURLConnection)policyResource.openConnection();
                seedJar = jarFileURLConnection.getJarFile();
            } else {
                String jarFilePath =
                    getSeedPolicyJarPath(policyResource);
                seedJar = new JarFile(jarFilePath);
            }
        }
        return seedJar;
    }


    /**
     * Unmarshals the first seed jar entry whose name contains "updates.xml". It never returns
     * null: a missing jar, a jar with no entries, and a jar with no matching entry each raise a
     * PolicyManagerException with its own code.
     */
    public static PolicyRepositoryUpdates loadUpdatesDoc() throws Exception {
        PolicyRepositoryUpdates policyRepositoryUpdates =
            null;
        JarFile seedJar = loadSeedPolicyJar();
        if (null != seedJar) {
            Enumeration<JarEntry> entries = seedJar.entries();
            JarEntry entry = null;
            if (null != entries && entries.hasMoreElements()) {
                while (entries.hasMoreElements()) {
                    entry = entries.nextElement();
                    if (!entry.getName().contains(UPDATES_FILE_NAME)) {
                        continue;
                    } else {
                        InputStream istream =
                            seedJar.getInputStream(entry);
                        try {
                            // JAXBContext.newInstance with a package name needs an ObjectFactory
                            // or a jaxb.index in that package, so JAXB_SCHEMA_PACKAGE must stay in
                            // step with the PolicyRepositoryUpdates schema classes.
                            JAXBContext context =
                                JAXBContext.newInstance(JAXB_SCHEMA_PACKAGE);
                            Unmarshaller unmarshaller =
                                context.createUnmarshaller();
                            policyRepositoryUpdates =
                                    (PolicyRepositoryUpdates)unmarshaller.unmarshal(istream);
                        } finally {
                            // The entry stream is closed even when unmarshalling throws; that
                            // exception still propagates to the caller.
                            istream.close();
                        }
                        break;
                    }
                }
                if (null == policyRepositoryUpdates) {
                    // The jar was found but it has no updates.xml entry.
                    throw new PolicyManagerException ("WSM-02070");
                }
            } else {
                // The jar was found but it has no entries.
                throw new PolicyManagerException("WSM-02071");
            }
        } else {
            // The seed policy jar could not be found.
            throw new PolicyManagerException("WSM-02072");
        }
        return policyRepositoryUpdates;
    }
    
    /**
     * Runs the intercepted call under a freshly initialized ADFContext and hands whatever
     * initADFContext returned back to resetADFContext in the finally block. If initADFContext
     * itself throws, the finally block still runs with currentADFContext null. Exceptions from
     * proceed() propagate unchanged.
     */
    public static Object removeCurrentADFContext(InvocationContext ctx) throws Exception {
        ADFContext currentADFContext = null;
        try {
            // Run the call with a fresh ADFContext and restore it afterwards
            currentADFContext = ADFContext.initADFContext(null, null, null, null);
            return ctx.proceed();
        } finally {
            ADFContext.resetADFContext(currentADFContext);
        }
    }
}
