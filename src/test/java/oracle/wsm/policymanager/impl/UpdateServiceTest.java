/*
 * Tests UpdateService writes against a temporary store, reading results back through a
 * QueryService on the same MDSConfig. open() loads the three seed policies and the assertion
 * template as XML strings without storing them, so each test creates only what it needs. Covered
 * are create, update, delete and version history of policies and templates, attachment upkeep in
 * object and string forms, and error codes. A logging hook forces a concurrent attachment create
 * to check that a conflicting write is retried.
 */
package oracle.wsm.policymanager.impl;

import static oracle.wsm.policymanager.IPolicyAttachmentResult.ATTACHMENT_STATUS_ENUM.*;
import static oracle.wsm.policymanager.impl.QueryServiceTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.*;
import java.util.logging.*;
import java.util.stream.Collectors;

import oracle.wsm.mds.*;
import oracle.wsm.policy.model.*;
import oracle.wsm.policy.model.impl.*;
import oracle.wsm.policy.validation.IValidationError;
import oracle.wsm.policymanager.internal.IPolicyAttachmentResultStr;
import oracle.wsm.policymanager.util.PolicyMgrUtil;
import oracle.wsm.xml.XMLUtils;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateServiceTest
{
    @TempDir
    Path dir;
    /**
     * One config serves both services and the concurrent writer in the retry test.
     */
    MDSConfig config;
    QueryService qs;
    UpdateService us;
    String svc, cli, mtom, at;

    @BeforeEach
    void open() throws Exception
    {
        config = new MDSConfig(dir.toString());
        qs = new QueryService(config);
        us = new UpdateService(config);
        // Only the XML is loaded; nothing is stored until a test creates it.
        svc = seed("policies/" + SVC); cli = seed("policies/" + CLI); mtom = seed("policies/" + MTOM);
        at = seed("assertiontemplates/" + AT);
    }

    /**
     * Maps a version history of policies or assertion templates to version numbers; any other
     * element type fails the cast.
     */
    static List<Long> versions(List<?> history)
    {
        return history.stream().map(o -> (o instanceof IPolicy ? ((IPolicy) o).getVersionInfo()
            : ((IAssertionTemplate) o).getVersionInfo()).getVersion()).collect(Collectors.toList());
    }

    @Test
    void createsUpdatesAndDeletesPolicies() throws Exception
    {
        // A new policy starts at version 1 and each update adds one, so the status update below
        // makes SVC version 2.
        assertEquals(1, us.createPolicy(PolicyMgrUtil.convertStrToPolicy(svc, false)).getVersionInfo().getVersion());
        assertEquals(2, us.createPoliciesFromString(List.of(cli, mtom)).size());
        assertTrue(us.updatePolicyFromString(svc.replace("\"enabled\"", "\"disabled\"")).contains("\"disabled\""));
        assertEquals(2, qs.getPolicy(SVC).getVersionInfo().getVersion());
        assertEquals(2, us.updatePoliciesFromString(List.of(cli, mtom)).size());
        assertEquals(2, qs.getPolicy(MTOM).getVersionInfo().getVersion());
        // Deleting a policy also removes its attachments, as the empty getAttachments result
        // shows.
        us.addAttachmentEntries(new PolicySubject(RP), refs(SVC));
        us.deletePolicy(qs.getPolicy(SVC));
        assertEquals(List.of(), qs.getAttachments(null, null));
        us.deletePolicyString(mtom);
        assertEquals(List.of(CLI), names(qs.getPolicies(null)));
        us.createPolicyFromString(svc);
        us.addAttachmentEntries(new PolicySubject(RP), refs(SVC));
        // deletePolicies removes both policies and their attachments in one call.
        us.deletePolicies(List.of(SVC, CLI));
        assertEquals(List.of(), qs.getPolicies(null));
        assertEquals(List.of(), qs.getAttachments(null, null));
        us.createPolicyFromString(mtom);
        us.deleteAllPolicies();
        assertEquals(List.of(), qs.getPolicies(null));
    }

    @Test
    void keepsPolicyVersionsAndResolvesTheirConfigs() throws Exception
    {
        // Writes a Config document at /config/shared/ut directly through MDSAccessor; the policy
        // created next refers to it by URI shared/ut.
        new MDSAccessor(false, config).updateDocument(new MDSArtifact("/config/shared/ut", XMLUtils.strToDocument(
            "<orawsp:Config xmlns:orawsp='http://schemas.oracle.com/ws/2006/01/policy' orawsp:name='shared ut config'/>"),
            null), false, false);
        // Replaces the self-closing UsernameToken with one holding a ConfigReference, so history
        // reads have a reference to resolve.
        String withRef = svc.replace("AlwaysToRecipient\"/>", "AlwaysToRecipient\"><orawsp:bindings>"
            + "<orawsp:ConfigReference orawsp:URI=\"shared/ut\"/></orawsp:bindings></sp:UsernameToken>");
        us.createPolicyFromString(withRef);
        us.updatePolicyFromString(withRef.replace("\"enabled\"", "\"disabled\""));
        us.updatePolicyFromString(withRef);
        // Three saves give versions 1 to 3; the first history string holds the referenced config
        // in place of the ConfigReference, while getPolicyVersionAsString keeps the reference.
        List<String> history = qs.getPolicyVersionHistoryAsString(SVC);
        assertEquals(3, history.size());
        assertTrue(history.get(0).contains("shared ut config") && !history.get(0).contains("ConfigReference"), history.get(0));
        assertEquals("disabled", qs.getPolicyVersion(SVC, 2).getStatus());
        assertTrue(qs.getPolicyVersionAsString(SVC, 1).contains("ConfigReference"));
        // Promoting copies an old version as a new tip: version 2 becomes 4 with its disabled
        // status, then promoting version 1 makes 5.
        assertEquals(4, us.promotePolicyToTip(SVC, 2).getVersionInfo().getVersion());
        assertEquals("disabled", qs.getPolicy(SVC).getStatus());
        assertTrue(us.promotePolicyToTipString(SVC, 1).contains("\"enabled\""));
        // Afterwards the history holds only 4 and 5, and the nonexistent version 9 causes no
        // error.
        us.deletePolicyVersions(SVC, List.of(3L, 9L));
        assertEquals(List.of(4L, 5L), versions(qs.getPolicyVersionHistory(SVC)));
        // A policy whose ConfigReference names a missing config fails with WSM-02013 when its
        // history is read.
        us.createPolicyFromString(withRef.replace(SVC, "broken/ref").replace("shared/ut", "shared/none"));
        assertEquals("WSM-02013", code(() -> qs.getPolicyVersionHistory("broken/ref")));
    }

    @Test
    void maintainsAssertionTemplatesAndTheirVersions() throws Exception
    {
        // Templates are versioned like policies: create gives 1 and each update adds one.
        IAssertionTemplate template = us.createAssertionTemplate(PolicyMgrUtil.convertStrToAT(at, false));
        assertEquals(1, template.getVersionInfo().getVersion());
        assertEquals(2, us.updateAssertionTemplate(template).getVersionInfo().getVersion());
        assertTrue(us.updateAssertionTemplateFromString(at.replace("binding.any", "binding.client")).contains("binding.client"));
        assertEquals(3, qs.getAssertionTemplateVersionHistoryAsString(AT).size());
        assertEquals("binding.any", qs.getAssertionTemplateVersion(AT, 2).getAttachTo());
        assertTrue(qs.getAssertionTemplateVersionAsString(AT, 3).contains("binding.client"));
        // Promoting versions 1 and 3 creates tips 4 and 5; after deleting version 2 the history
        // again holds only 4 and 5.
        assertTrue(us.promoteAssertionTemplateToTipString(AT, 1).contains("binding.any"));
        assertEquals("binding.client", us.promoteAssertionTemplateToTip(AT, 3).getAttachTo());
        us.deleteAssertionTemplateVersions(AT, List.of(2L));
        assertEquals(List.of(4L, 5L), versions(qs.getAssertionTemplateVersionHistory(AT)));
        // Deletion by object, by name list, by XML string and all at once each leave no templates
        // behind.
        us.deleteAssertionTemplate(qs.getAssertionTemplate(AT));
        String other = at.replace(AT, "other/t2");
        us.createAssertionTemplateFromString(at);
        us.createAssertionTemplateFromString(other);
        us.deleteAssertionTemplates(List.of(AT));
        us.deleteAssertionTemplateString(other);
        assertEquals(0, qs.getAssertionTemplates(null).size());
        us.createAssertionTemplateFromString(at);
        us.deleteAllAssertionTemplates();
        assertEquals(0, qs.getAssertionTemplatesAsString(null).size());
    }

    @Test
    void maintainsAttachmentEntriesOfSubjects() throws Exception
    {
        us.createPoliciesFromString(List.of(svc, cli, mtom));
        List<Object> statuses = new ArrayList<>();
        // Each reference gets its own result in order; the unknown oracle/none is ignored rather
        // than failing the call.
        us.addAttachmentEntries(new PolicySubject(RP), refs(SVC, MTOM, "oracle/none")).getAttachmentResults()
            .forEach(r -> statuses.add(r.getStatus()));
        assertEquals(List.of(success, success, ignore), statuses);
        us.addAttachmentEntries(new PolicySubject(RP2), refs(MTOM));
        assertEquals(List.of(MTOM, SVC), uris(qs.getPolicyReferencesForResource(RP)));
        assertEquals(List.of(MTOM, SVC), names(qs.getPoliciesForResource(RP)));
        assertEquals(2, qs.getPoliciesAsStringForResource(RP).size());
        // A trailing % in the pattern is accepted and yields MTOM and SVC.
        assertEquals(List.of(MTOM, SVC), uris(qs.getPolicyReferencesForResource("/SUBJECT_TYPE=WS_SERVICE/DOMAIN=d%")));
        // The list overload returns a map keyed by each given pattern.
        assertEquals(List.of(MTOM), uris(qs.getPolicyReferencesForResource(List.of(RP, RP2)).get(RP2)));
        assertEquals(2, qs.getAttachmentByPolicyName(MTOM).getPolicySubjectsObj().size());
        assertTrue(qs.getAttachmentAsStringByPolicyName(MTOM).contains(RP2));
        assertEquals(1, qs.getAttachments("oracle", "wsmtom_policy").size());
        assertEquals(2, qs.getAttachmentsAsString(null, null).size());
        // The update replaces RP's references with CLI alone and still reports one validation
        // error naming the subject.
        List<IValidationError> errors = us.updateAttachmentEntries(new PolicySubject(RP), refs(CLI)).getValidationErrors();
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).toString().contains(RP), errors.toString()); // names the subject's own pattern
        assertEquals(List.of(CLI), uris(qs.getPolicyReferencesForResource(RP)));
        assertEquals(success, us.deleteAttachmentEntries(new PolicySubject(RP), refs(CLI)).getAttachmentResults().get(0).getStatus());
        us.updateAttachmentEntries(new PolicySubject(RP), refs(SVC), false);
        // Deleting by a bare pattern removes every reference on it.
        us.deleteAttachmentEntries(RP);
        assertEquals(List.of(), qs.getPolicyReferencesForResource(RP));
        us.addAttachmentEntries(new PolicySubject(RP), refs(MTOM));
        // APPLICATION=% covers both RP and RP2, so no attachment is left.
        us.deleteAttachmentEntries(List.of("/SUBJECT_TYPE=WS_SERVICE/DOMAIN=d/SERVER=s/APPLICATION=%"));
        assertEquals(List.of(), qs.getAttachments(null, null));
        us.addAttachmentEntries(new PolicySubject(RP), refs(SVC));
        us.deleteAllAttachments();
        assertEquals(List.of(), qs.getAttachments(null, null));
    }

    @Test
    void maintainsAttachmentEntriesAsStrings() throws Exception
    {
        us.createPoliciesFromString(List.of(svc, cli, mtom));
        // Subjects and references are serialised by PolicyMgrUtil; some methods take a bare
        // pattern string such as RP2 instead.
        String subject = PolicyMgrUtil.convertPolicySubjectToStr(new PolicySubject(RP));
        List<String> svcRef = PolicyMgrUtil.convertPolRefsToStrs(refs(SVC));
        List<String> mtomRef = PolicyMgrUtil.convertPolRefsToStrs(refs(MTOM));
        assertEquals(success, us.addAttachmentEntriesAsString(subject, svcRef).getAttachmentResults().get(0).getStatus());
        IPolicyAttachmentResultStr added = us.addAttachmentEntriesString(RP2, mtomRef).get(0);
        assertEquals(List.of(RP2, success), List.of(added.getResourcePattern(), added.getStatus()));
        // Attaches the CLI policy XML to both patterns at once.
        us.addAttachmentEntryForPolicyString(cli, List.of(RP, RP2));
        assertEquals(List.of(CLI, SVC), uris(qs.getPolicyReferencesForResource(RP)));
        // The update methods replace references: RP ends with MTOM only and RP2 with SVC only.
        assertEquals(1, us.updateAttachmentEntriesForPolSubject(subject, mtomRef).getAttachmentResults().size());
        assertEquals(List.of(MTOM), uris(qs.getPolicyReferencesForResource(RP)));
        assertEquals(1, us.updateAttachmentEntriesForResourcePattern(RP2, svcRef).size());
        assertEquals(List.of(SVC), uris(qs.getPolicyReferencesForResource(RP2)));
        assertEquals(success, us.deleteAttachmentEntriesForPolSubjectString(subject, mtomRef).getAttachmentResults().get(0).getStatus());
        assertEquals(success, us.deleteAttachmentEntriesForResourcePattern(RP2, svcRef).get(0).getStatus());
        us.addAttachmentEntryForPolicyString(cli, List.of(RP));
        // Removing the CLI entry just added leaves the store without attachments, since the
        // deletes above already emptied both patterns.
        us.removeAttachmentEntryString(cli, List.of(RP));
        assertEquals(List.of(), qs.getAttachments(null, null));
    }

    @Test
    void rejectsBadNamesAndMissingDocuments() throws Exception
    {
        us.createPolicyFromString(svc);
        us.createAssertionTemplateFromString(at);
        // A policy named with a single space fails the name check with WSM-02102.
        assertEquals("WSM-02102", code(() -> us.createPolicyFromString(mtom.replace(MTOM, " "))));
        assertEquals("WSM-02102", code(() -> us.deletePolicy("")));
        assertEquals("WSM-02102", code(() -> us.deletePolicyVersions(" ", List.of(1L))));
        // MTOM was never created in this test, so deleting it gives WSM-02012, as a missing
        // template gives WSM-02011.
        assertEquals("WSM-02012", code(() -> us.deletePolicy(MTOM)));
        // A template built with no fields fails the name check with WSM-02103.
        assertEquals("WSM-02103", code(() -> us.createAssertionTemplate(new AssertionTemplate())));
        assertEquals("WSM-02103", code(() -> us.deleteAssertionTemplate(" ")));
        assertEquals("WSM-02011", code(() -> us.deleteAssertionTemplate("oracle/none")));
        // Creating a template that already exists gives WSM-02044.
        assertEquals("WSM-02044", code(() -> us.createAssertionTemplateFromString(at)));
        assertEquals("WSM-02108", code(() -> us.promotePolicyToTip(SVC, 5)));
        assertEquals("WSM-02109", code(() -> us.promoteAssertionTemplateToTip(AT, 5)));
        // The list with missing MTOM fails with WSM-02008, and the next assert shows SVC was
        // deleted all the same.
        assertEquals("WSM-02008", code(() -> us.deletePolicies(List.of(SVC, MTOM))));
        assertEquals(List.of(), qs.getPolicies(null));
    }

    @Test
    void retriesAttachmentCreateConflict() throws Exception
    {
        us.createPolicyFromString(svc);
        // Raising the logger to FINE lets the debug message the handler waits for be published.
        Logger logger = Logger.getLogger(UpdateService.class.getName());
        Level level = logger.getLevel();
        // Another writer creates the attachment right after this one found none: its create conflicts and is retried.
        Handler concurrentWriter = new Handler()
        {
            // The handler detaches itself first so it acts only once, then a second UpdateService
            // attaches SVC to RP2 before the first writer creates its attachment.
            public void publish(LogRecord record)
            {
                if (String.valueOf(record.getMessage()).startsWith("Failure occurred while attempting to get policy"))
                {
                    logger.removeHandler(this);
                    assertDoesNotThrow(() -> new UpdateService(config).addAttachmentEntries(new PolicySubject(RP2), refs(SVC)));
                }
            }
            public void flush() {}
            public void close() {}
        };
        logger.setLevel(Level.FINE);
        logger.addHandler(concurrentWriter);
        // Handler and level are restored in finally so the logger state does not leak into other
        // tests, even if the call throws.
        try { us.addAttachmentEntryForPolicyString(svc, List.of(RP)); }
        finally { logger.removeHandler(concurrentWriter); logger.setLevel(level); }
        // Two subjects, RP2 from the concurrent writer and RP from the retried call, show that
        // neither write was lost.
        assertEquals(2, qs.getAttachment(SVC).getPolicySubjectsObj().size());
    }
}
