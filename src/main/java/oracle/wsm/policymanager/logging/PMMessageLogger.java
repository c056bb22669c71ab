/*
 * Turns a message code and its arguments into catalogue text and logs it. Each public method
 * supplies a code, which is fixed in most methods and is taken from the caller or from an
 * exception in a few. It then hands the code with its arguments to severe or warning, which pass a
 * null locale, or it calls log directly with the caller's locale. log looks the text up in
 * PolicyManagerMessageBundle and writes one record with the throwable attached. The class holds no
 * state besides the shared logger.
 */
package oracle.wsm.policymanager.logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policymanager.PolicyManagerException;
import oracle.wsm.resources.policymanager.PolicyManagerMessageBundle;
import oracle.wsm.search.SearchCriterion;
import oracle.wsm.search.SearchExpression;

/**
 * Logs the policy manager's catalogued messages (PolicyManagerMessageBundle) on logger
 * {@code oracle.wsm.policymanager}: severe* and apiSevere* at SEVERE, warn* at WARNING, with the throwable if
 * any. Each method returns the logged text, which callers also use as exception messages.
 */
public final class PMMessageLogger
{
    /**
     * Logger.getLogger returns the one logger registered under this name, so handlers and levels
     * configured for it apply to every message here.
     */
    private static final Logger LOGGER = Logger.getLogger("oracle.wsm.policymanager");

    /**
     * Private and empty: the class is used only through its static methods.
     */
    private PMMessageLogger()
    {
    }

    public static String severeInvalidException(Throwable t)
    {
        return severe(t, "WSM-02300", detail(t));
    }

    /**
     * No throwable is passed, so only the document URI fills the text and the record carries no
     * stack trace.
     */
    public static String severeDocumentDeleteForReferencedDocumentError(String documentURI)
    {
        return severe(null, "WSM-02301", documentURI);
    }

    public static String severeDocumentDeleteMarshalError(Throwable t, String criterion)
    {
        return severe(t, "WSM-02302", criterion, detail(t));
    }

    public static String severeDocumentDeleteIOError(Throwable t)
    {
        return severe(t, "WSM-02303", detail(t));
    }

    public static String severeInvalidCriterionForDocumentError(SearchCriterion criterion, Throwable t)
    {
        // name() lets a null criterion through as a null argument instead of throwing.
        return severe(t, "WSM-02304", name(criterion), detail(t));
    }

    public static String warningUsageUpdateIOError(String criterion, Throwable t)
    {
        return warning(t, "WSM-02305", criterion, detail(t));
    }

    public static String warningInvalidDocumentURIUsed(Throwable t)
    {
        return warning(t, "WSM-02306", detail(t));
    }

    public static String severeInvalidDocumentNameForRepository(String expression, Throwable t)
    {
        return severe(t, "WSM-02307", expression, detail(t));
    }

    public static String severeInvalidSessionStateError(Throwable t)
    {
        return severe(t, "WSM-02308", detail(t));
    }

    public static String severeWriteFailureForInvalidDocumentNCName(Locale locale, String name)
    {
        // Locale-taking methods bypass severe and pass the caller's locale on to the bundle; none
        // of them attaches a throwable to the record.
        return log(Level.SEVERE, locale, null, "WSM-02309", name);
    }

    public static String severeWriteExistingFailureForNonExistingDocument(Locale locale, SearchCriterion criterion)
    {
        return log(Level.SEVERE, locale, null, "WSM-02310", name(criterion));
    }

    public static String severeWriteNewFailureForExistingDocument(Locale locale, SearchCriterion criterion)
    {
        return log(Level.SEVERE, locale, null, "WSM-02311", name(criterion));
    }

    public static String severeInvalidWriteMode(String mode)
    {
        return severe(null, "WSM-02312", mode);
    }

    /**
     * The errors arrive already combined into one String argument.
     */
    public static String severeWriteDocumentFailed(String documentURI, String errors)
    {
        return severe(null, "WSM-02313", documentURI, errors);
    }

    public static String severeVersioningNotSupportedError(Locale locale)
    {
        return log(Level.SEVERE, locale, null, "WSM-02059");
    }

    public static String severeSearchExpDoNotIdentifyUniqueDocument(Locale locale, String expression)
    {
        return log(Level.SEVERE, locale, null, "WSM-02314", expression);
    }

    public static String severeDocumentDeleteForUnavailableVersionError(SearchCriterion criterion, long version,
                                                                        Throwable t)
    {
        // The long version is converted with String.valueOf before it reaches the bundle; for
        // example, 3 becomes "3".
        return severe(t, "WSM-02315", name(criterion), String.valueOf(version), detail(t));
    }

    public static String severeDocumentPromotionIOFailure(Throwable t)
    {
        return severe(t, "WSM-02316", detail(t));
    }

    public static String warningDocRetrievalIOError(Throwable t)
    {
        return warning(t, "WSM-02317", detail(t));
    }

    public static String severeDocumentRetrievalFlagsParsingFailure(Throwable t)
    {
        return severe(t, "WSM-02318", detail(t));
    }

    public static String severeInvalidCriterionForDocumentRetrievalError(Throwable t)
    {
        return severe(t, "WSM-02319", detail(t));
    }

    public static String severeWriteFailureForInvalidDocumentURIError(Throwable t)
    {
        return severe(t, "WSM-02320", detail(t));
    }

    /**
     * String.valueOf keeps a null attachTo from throwing; it becomes the text "null".
     */
    public static String apiSevereGetAttachToCombinationsFailed(Object attachTo, Throwable t)
    {
        return severe(t, "WSM-02321", String.valueOf(attachTo), detail(t));
    }

    public static String apiSevereParsePolicyAttachmentFailed(Throwable t)
    {
        return severe(t, "WSM-02322", detail(t));
    }

    public static String severeSearchCriterionUnparsible(String criterion)
    {
        return severe(null, "WSM-02323", criterion);
    }

    public static String severeSearchExpressionInvalid(Locale locale, SearchExpression expression)
    {
        // Calls getString on the expression directly, so a null expression throws
        // NullPointerException before anything is logged.
        return log(Level.SEVERE, locale, null, "WSM-02324", expression.getString());
    }

    public static String severeSearchDocumentUriRequired()
    {
        return severe(null, "WSM-02325");
    }

    public static String warningUnableToLoadSeedPoliciesJar(Throwable t)
    {
        return warning(t, "WSM-02326", detail(t));
    }

    /** Logs the catalogue text of {@code messageId} at SEVERE. */
    public static String severeMessage(String messageId)
    {
        return severe(null, messageId);
    }

    public static String warningRepoUpdatesNull()
    {
        return warning(null, "WSM-02327");
    }

    /** WSM-02128; the WSDL text itself is not logged. */
    public static String severeErrorReadingWSDL(Throwable t, String wsdl)
    {
        // The throwable goes only to the log record; the returned text is the WSM-02128 entry with
        // no cause detail.
        return severe(t, "WSM-02128");
    }

    public static String severeErrorReadingWSDLService(String serviceQName)
    {
        return severe(null, "WSM-02132", serviceQName);
    }

    public static String severeErrorNoPoliciesInWSDL()
    {
        return severe(null, "WSM-02133");
    }

    public static String severeErrorReadingWSDLServicePort(String portName)
    {
        return severe(null, "WSM-02328", portName);
    }

    public static String severeNullWSDL()
    {
        return severe(null, "WSM-02329");
    }

    public static String severeDocumentMarshalError(Throwable t)
    {
        return severe(t, "WSM-02330", detail(t));
    }

    public static String apiSevereErrorReadingWSDL(Throwable t)
    {
        // Shares WSM-02128 with severeErrorReadingWSDL and likewise leaves the cause out of the
        // returned text.
        return severe(t, "WSM-02128");
    }

    public static String apiSeverePoliciesCompatibilityCheckFailed(List<IPolicy> policies, Throwable t)
    {
        return severe(t, "WSM-02331", names(policies), detail(t));
    }

    public static String warningException(Throwable t)
    {
        return warning(t, "WSM-02332", detail(t));
    }

    /** Logs the catalogue text of {@code code} at WARNING with the throwable. */
    public static String warningException(String code, Throwable t)
    {
        // This overload takes the code from the caller and adds no detail argument, so the cause
        // appears only in the log record.
        return warning(t, code);
    }

    public static String apiSevereGetAssertionTemplateFailed(Object[] params, Throwable t)
    {
        // Arrays.toString renders the parameter array, so {"a", 2} becomes "[a, 2]" and a null
        // array becomes "null".
        return severe(t, "WSM-02333", Arrays.toString(params), detail(t));
    }

    public static String apiSevereGetAssertionTemplateVersionFailed(String name, long version, Throwable t)
    {
        // The version is autoboxed to a Long and placed ahead of the name, unlike the
        // String.valueOf conversion used elsewhere; the argument order decides which value each
        // catalogue placeholder receives.
        return severe(t, "WSM-02109", version, name);
    }

    public static String apiSevereGetPoliciesFailed(Throwable t)
    {
        return severe(t, "WSM-02334", detail(t));
    }

    public static String apiSevereGetPolicyConfigurationFailed(String configName, Throwable t)
    {
        return severe(t, "WSM-02013", configName);
    }

    public static String apiSevereGetPolicyRefsFailed(String resourcePattern, Throwable t)
    {
        return severe(t, "WSM-02335", resourcePattern, detail(t));
    }

    public static String apiSevereGetPolicyVersionFailed(String policyName, long version, Throwable t)
    {
        return severe(t, "WSM-02108", version, policyName);
    }

    public static String apiSevereGetPolicyfailed(String policyName, Throwable t)
    {
        return severe(t, "WSM-02106", policyName);
    }

    public static String apiSevereSearchPolicyFailed(Object condition, Throwable t)
    {
        return severe(t, "WSM-02336", String.valueOf(condition), detail(t));
    }

    public static String apiWarningRuntimeException(Object[] params, Throwable t)
    {
        return warning(t, "WSM-02337", Arrays.toString(params), detail(t));
    }

    public static String warningEmptyAssertionName()
    {
        return warning(null, "WSM-02103");
    }

    public static String warningEmptyPolicyName()
    {
        return warning(null, "WSM-02102");
    }

    public static String apiSevereAssertionTemplateCreateFailed(String name, Throwable t)
    {
        return severe(t, "WSM-02338", name, detail(t));
    }

    public static String apiSeverePoliciesCreationFailed(List<IPolicy> policies, Throwable t)
    {
        return severe(t, "WSM-02339", names(policies), detail(t));
    }

    public static String apiSevereCreatePolicyFailed(String name, Throwable t)
    {
        return severe(t, "WSM-02340", name, detail(t));
    }

    /** Logs the exception's own message (WSM-02136) at SEVERE. */
    public static String severeTransactionsNotSupported(PolicyManagerException e)
    {
        // The code and the parameters both come from the exception itself, and the exception is
        // also attached to the record.
        return severe(e, e.getErrorCode(), e.getParams());
    }

    /** Logs the exception's own message (WSM-02059) at SEVERE. */
    public static String severeVersioningNotSupported(PolicyManagerException e)
    {
        return severe(e, e.getErrorCode(), e.getParams());
    }

    public static String apiSevereDeleteAllAssertionTemplatesFailed(Throwable t)
    {
        return severe(t, "WSM-02009");
    }

    public static String apiSevereDeleteAllPoliciesFailed(Throwable t)
    {
        return severe(t, "WSM-02010");
    }

    public static String apiSevereAssertionTemplateDeleteFailed(String name, Throwable t)
    {
        return severe(t, "WSM-02011", name);
    }

    public static String apiSevereBulkAssertionTemplatesDeletionFailed(List<String> names, Throwable t)
    {
        // String.valueOf renders the name list, for example as [a, b], or as "null" when the list
        // is null. Unlike WSM-02008 in the policies variant, this entry also appends the cause
        // detail.
        return severe(t, "WSM-02341", String.valueOf(names), detail(t));
    }

    public static String apiSevereBulkPoliciesDeletionFailed(List<String> names, Throwable t)
    {
        return severe(t, "WSM-02008", String.valueOf(names));
    }

    public static String apiSeverePolicyDeleteFailed(String name, Throwable t)
    {
        return severe(t, "WSM-02012", name);
    }

    public static String warnSmartDigestCalculationFailed(String policyName, Throwable t)
    {
        return warning(t, "WSM-02342", policyName, detail(t));
    }

    private static String severe(Throwable t, String code, Object... params)
    {
        // severe and warning both pass a null locale and differ only in the level.
        return log(Level.SEVERE, null, t, code, params);
    }

    private static String warning(Throwable t, String code, Object... params)
    {
        return log(Level.WARNING, null, t, code, params);
    }

    private static String log(Level level, Locale locale, Throwable t, String code, Object... params)
    {
        // The lookup runs before the logger checks the level, because the text is returned to
        // callers whether or not the record is published.
        String message = PolicyManagerMessageBundle.getMessage(locale, code, params);
        // With a null throwable the record is logged without a stack trace.
        LOGGER.log(level, message, t);
        return message;
    }

    private static String detail(Throwable t)
    {
        // Throwable.toString gives the class name, then ": " and the message; an IOException with
        // message "disk full" gives "java.io.IOException: disk full", and a null throwable gives
        // "null".
        return String.valueOf(t);
    }

    private static String name(SearchCriterion criterion)
    {
        // A null criterion yields a null argument rather than an exception.
        return criterion == null ? null : criterion.getString();
    }

    /**
     * The list and every element must be non-null, or the iteration or getPolicyName throws
     * NullPointerException; policies named p1 and p2 give "[p1, p2]".
     */
    private static String names(List<IPolicy> policies)
    {
        List<String> names = new ArrayList<String>();
        for (IPolicy policy : policies)
        {
            names.add(policy.getPolicyName());
        }
        return names.toString();
    }
}
