/*
 * Serves the policy manager's message texts as a ListResourceBundle keyed by message code, and
 * formats them on request. getMessage looks up this bundle by its class name for a locale, takes
 * the pattern for the code, and fills its placeholders with MessageFormat in that same locale. Any
 * runtime failure in that path is caught and turned into a plain-text fallback, so callers always
 * get a string back and never an exception.
 */
package oracle.wsm.resources.policymanager;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Messages of the policy manager (PolicyManagerException and PMMessageLogger). Key = message code, value = a
 * MessageFormat pattern that starts with the code.
 */
public class PolicyManagerMessageBundle extends ListResourceBundle
{
    /**
     * Each row is a pair: the code as key, then its MessageFormat pattern. In these patterns a
     * single quote starts quoted text, so a literal apostrophe must be written as two. Braces mark
     * arguments: {0} is the first parameter. {0,number,#} prints a number without grouping, so
     * 12345 gives "12345", not "12,345". A pattern that names more arguments than the caller
     * passes keeps the unfilled placeholder as written; for example, {1} stays in the output as
     * "{1}".
     */
    private static final Object[][] CONTENTS = {
        // Raised with PolicyManagerException
        { "WSM-02000", "WSM-02000: Assertion template {0} cannot be read from the repository." },
        { "WSM-02008", "WSM-02008: Policies {0} cannot be deleted." },
        { "WSM-02009", "WSM-02009: The assertion templates cannot be deleted." },
        { "WSM-02010", "WSM-02010: The policies cannot be deleted." },
        { "WSM-02011", "WSM-02011: Assertion template {0} cannot be deleted." },
        { "WSM-02012", "WSM-02012: Policy {0} cannot be deleted." },
        { "WSM-02013", "WSM-02013: Policy configuration {0} cannot be read from the repository." },
        { "WSM-02044", "WSM-02044: Assertion template {0} cannot be written: it already exists or was changed"
            + " concurrently." },
        { "WSM-02047", "WSM-02047: Creating policies from strings failed with a runtime error." },
        { "WSM-02048", "WSM-02048: Updating policies from strings failed with a runtime error." },
        { "WSM-02049", "WSM-02049: Updating an assertion template from a string failed with a runtime error." },
        { "WSM-02050", "WSM-02050: Promoting a policy version to tip failed with a runtime error." },
        { "WSM-02051", "WSM-02051: Adding the attachment entries of a policy failed with a runtime error." },
        { "WSM-02052", "WSM-02052: Removing attachment entries failed with a runtime error." },
        { "WSM-02053", "WSM-02053: Promoting an assertion template version to tip failed with a runtime error." },
        { "WSM-02059", "WSM-02059: The repository does not support versioning." },
        { "WSM-02070", "WSM-02070: The seed policies jar has no updates.xml entry." },
        { "WSM-02071", "WSM-02071: The seed policies jar has no entries." },
        { "WSM-02072", "WSM-02072: The seed policies jar wsm-seed-policies.jar was not found on the class path." },
        { "WSM-02074", "WSM-02074: The repository changes cannot be computed: the versions or the updates are"
            + " invalid or empty." },
        { "WSM-02102", "WSM-02102: The name is null or empty, or contains the character %." },
        { "WSM-02103", "WSM-02103: The assertion template name is null or empty." },
        { "WSM-02105", "WSM-02105: The attachTo combinations cannot be computed, or no valid search criteria were"
            + " given." },
        { "WSM-02106", "WSM-02106: Policy {0} cannot be read from the repository." },
        { "WSM-02107", "WSM-02107: Updating a policy from a string failed with a runtime error." },
        { "WSM-02108", "WSM-02108: Version {0,number,#} of policy {1} cannot be read from the repository." },
        { "WSM-02109", "WSM-02109: Version {0,number,#} of assertion template {1} cannot be read from the"
            + " repository." },
        { "WSM-02111", "WSM-02111: The configuration reference URI is null or empty." },
        { "WSM-02112", "WSM-02112: The policy attachment name is null or empty." },
        { "WSM-02113", "WSM-02113: Policy attachment {0} cannot be created." },
        { "WSM-02115", "WSM-02115: Policy attachment {0} cannot be updated." },
        { "WSM-02116", "WSM-02116: The resource pattern is null or empty, or has the character % other than at"
            + " its end." },
        { "WSM-02117", "WSM-02117: The policy attachments cannot be deleted." },
        { "WSM-02125", "WSM-02125: The policy compatibility check failed." },
        { "WSM-02127", "WSM-02127: Creating an assertion template from a string failed with a runtime error." },
        { "WSM-02128", "WSM-02128: The WSDL cannot be read or parsed." },
        { "WSM-02130", "WSM-02130: Policy attachment {0} cannot be read from the repository." },
        { "WSM-02132", "WSM-02132: Service {0} was not found in the WSDL." },
        { "WSM-02133", "WSM-02133: No policies are attached to the binding of the WSDL port." },
        { "WSM-02136", "WSM-02136: The repository does not support transactions, which the operation needs." },
        { "WSM-02138", "WSM-02138: Policy attachment {0} already exists or was changed concurrently." },
        { "WSM-04509", "WSM-04509: The file repository cannot be opened: the repository argument is invalid." },
        { "WSM-04606", "WSM-04606: The repository location (MDS home) is not configured." },
        { "WSM-04611", "WSM-04611: The file repository cannot be opened because of an I/O error." },
        // Logged by PMMessageLogger
        { "WSM-02300", "WSM-02300: The operation failed: {0}" },
        { "WSM-02301", "WSM-02301: Document {0} cannot be deleted because other documents still use it." },
        { "WSM-02302", "WSM-02302: Document {0} cannot be deleted because it cannot be read: {1}" },
        { "WSM-02303", "WSM-02303: Deleting a document failed with an I/O error: {0}" },
        { "WSM-02304", "WSM-02304: The document name {0} is not valid: {1}" },
        { "WSM-02305", "WSM-02305: The usage records of {0} cannot be updated: {1}" },
        { "WSM-02306", "WSM-02306: An invalid document URI was used: {0}" },
        { "WSM-02307", "WSM-02307: The documents {0} cannot be read from the repository: {1}" },
        { "WSM-02308", "WSM-02308: The repository session is in an invalid state: {0}" },
        { "WSM-02309", "WSM-02309: Document {0} cannot be written: each part of its name must be an XML NCName." },
        { "WSM-02310", "WSM-02310: Document {0} cannot be written in mode WRITE_EXISTING because it does not"
            + " exist." },
        { "WSM-02311", "WSM-02311: Document {0} cannot be written in mode WRITE_NEW because it already exists." },
        { "WSM-02312", "WSM-02312: The write mode {0} is not valid; use WRITE_ALWAYS, WRITE_EXISTING or"
            + " WRITE_NEW." },
        { "WSM-02313", "WSM-02313: Document {0} cannot be written because it is not valid: {1}" },
        { "WSM-02314", "WSM-02314: The search expression {0} does not identify exactly one document." },
        { "WSM-02315", "WSM-02315: Version {1} of document {0} cannot be deleted: {2}" },
        { "WSM-02316", "WSM-02316: Promoting a document version to tip failed with an I/O error: {0}" },
        { "WSM-02317", "WSM-02317: The referenced documents cannot be read: {0}" },
        { "WSM-02318", "WSM-02318: A document retrieval flag has an invalid number: {0}" },
        { "WSM-02319", "WSM-02319: The documents cannot be read because a document name is not valid: {0}" },
        { "WSM-02320", "WSM-02320: The documents cannot be written because a document URI is not valid: {0}" },
        { "WSM-02321", "WSM-02321: The attachTo combinations of {0} cannot be computed: {1}" },
        { "WSM-02322", "WSM-02322: A policy attachment cannot be parsed: {0}" },
        { "WSM-02323", "WSM-02323: The search criterion {0} cannot be parsed." },
        { "WSM-02324", "WSM-02324: The search expression {0} is not valid: a document name is required." },
        { "WSM-02325", "WSM-02325: A document URI is required." },
        { "WSM-02326", "WSM-02326: The seed policies jar cannot be loaded: {0}" },
        { "WSM-02327", "WSM-02327: The repository updates (updates.xml of the seed policies jar) are not"
            + " available." },
        { "WSM-02328", "WSM-02328: Port {0} was not found in the WSDL service." },
        { "WSM-02329", "WSM-02329: The WSDL is null or empty." },
        { "WSM-02330", "WSM-02330: The document cannot be converted: {0}" },
        { "WSM-02331", "WSM-02331: The compatibility check of policies {0} failed: {1}" },
        { "WSM-02332", "WSM-02332: A runtime error occurred: {0}" },
        { "WSM-02333", "WSM-02333: The assertion templates for {0} cannot be read: {1}" },
        { "WSM-02334", "WSM-02334: The policies cannot be read from the repository: {0}" },
        { "WSM-02335", "WSM-02335: The policy references of resource {0} cannot be read: {1}" },
        { "WSM-02336", "WSM-02336: The policy search with condition {0} failed: {1}" },
        { "WSM-02337", "WSM-02337: A runtime error occurred for {0}: {1}" },
        { "WSM-02338", "WSM-02338: Assertion template {0} cannot be written: {1}" },
        { "WSM-02339", "WSM-02339: Policies {0} cannot be written: {1}" },
        { "WSM-02340", "WSM-02340: Policy {0} cannot be written: {1}" },
        { "WSM-02341", "WSM-02341: Assertion templates {0} cannot be deleted: {1}" },
        { "WSM-02342", "WSM-02342: The smart digest of policy {0} cannot be calculated: {1}" },
    };

    /**
     * ResourceBundle calls this lazily and copies the pairs into its own lookup table. A null key
     * or value in a row makes that load fail.
     */
    @Override
    protected Object[][] getContents()
    {
        // The static array itself is handed out, not a copy.
        return CONTENTS;
    }

    /**
     * The text of a message code formatted with its parameters, in the given locale (null = default). An
     * unknown code, or parameters that do not fit the pattern, give the code followed by the parameters.
     */
    public static String getMessage(Locale locale, String code, Object... params)
    {
        // The same locale drives both the bundle lookup and the MessageFormat. That way, numbers
        // in a {0,number,#} argument follow the locale the text was chosen for.
        Locale loc = locale == null ? Locale.getDefault() : locale;
        // MissingResourceException, ClassCastException, NullPointerException and
        // IllegalArgumentException are all RuntimeExceptions. One catch therefore covers an
        // unknown or null code, a non-string value and a parameter whose type does not fit its
        // placeholder.
        try
        {
            // getBundle resolves the class by name through the usual candidate chain for the
            // locale. It falls back to the default locale and then to this base class, and it
            // caches the bundle it loads. getString throws if no bundle in the chain has the code.
            String pattern = ResourceBundle.getBundle(PolicyManagerMessageBundle.class.getName(), loc).getString(code);
            // The varargs array is passed as the argument list, and a null array leaves every
            // placeholder unfilled. For example, getMessage(null, "WSM-02108", 3, "p1") gives
            // "WSM-02108: Version 3 of policy p1 cannot be read from the repository." A string in
            // place of the 3 cannot be formatted as a number, so the call throws and drops to the
            // fallback.
            return new MessageFormat(pattern, loc).format(params);
        }
        catch (RuntimeException e)
        {
            // String.valueOf turns a null code into "null", so building the fallback cannot itself
            // throw.
            String text = String.valueOf(code);
            // Arrays.toString renders the parameters in brackets, separated by commas. Code
            // "WSM-99999" with parameters "a" and 2 gives "WSM-99999 [a, 2]", while the same code
            // with no parameters gives just "WSM-99999".
            return params == null || params.length == 0 ? text : text + " " + Arrays.toString(params);
        }
    }
}
