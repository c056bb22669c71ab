package oracle.wsm.policymanager.bean.util;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Locale;

import oracle.wsm.policy.model.IPolicyAttachment;
import oracle.wsm.policy.model.IPolicySubject;
import oracle.wsm.policy.parser.IPolicyReader;
import oracle.wsm.policy.parser.PolicyParseFailedException;
import oracle.wsm.policy.util.PolicySerializerDeSerializerFactory;
import oracle.wsm.policy.util.ResourcePattern;
import oracle.wsm.policymanager.util.GatewayDocumentUtil;
import oracle.wsm.repository.IDocument;
import oracle.wsm.repository.ISession;
import oracle.wsm.search.SearchCriterion;

import org.w3c.dom.Document;

/**
 * Policy documents (root element {@code wsp:Policy}) and their usage records.
 */
public final class PolicyDocument
{
    private static final IPolicyReader READER = PolicySerializerDeSerializerFactory.getPolicyReader(1);

    private PolicyDocument()
    {
    }

    public static class ManagedPolicyDocument extends ManagedDocument
    {
        ManagedPolicyDocument(ISession session, SearchCriterion criterion, Document document)
        {
            super(session, criterion, document, POLICIES);
        }

        public boolean isGatewayAppPolicy()
        {
            return "Gateway".equals(GatewayDocumentUtil.getModel(this));
        }

        /**
         * A policy still used by another document (a usage record whose subject is a document) cannot be deleted.
         */
        @Override
        public boolean isDeletable() throws IOException, URISyntaxException
        {
            // The usage record is the policy attachment stored under the same document URI as this
            // policy.
            IDocument attachment = usageRecord();
            if (attachment == null)
            {
                return true;
            }
            IPolicyAttachment policyAttachment;
            try
            {
                policyAttachment = READER.parsePolicyAttachment(attachment.getDocument().getDocumentElement());
            }
            catch (PolicyParseFailedException e)
            {
                // An unreadable usage record fails the check instead of allowing the deletion.
                throw new IOException(e);
            }
            // One subject of type DOCUMENT is enough to block deletion; subjects of other types
            // never do.
            for (IPolicySubject subject : policyAttachment.getPolicySubjectsObj())
            {
                try
                {
                    if (new ResourcePattern(subject.getResourcePattern()).getSubjectType()
                        == ResourcePattern.SubjectType.DOCUMENT)
                    {
                        return false;
                    }
                }
                catch (IllegalArgumentException e)
                {
                    // a subject that is not a valid pattern names no document
                }
            }
            return true;
        }

        /**
         * Deletes the usage records of the deleted policy.
         */
        @Override
        public void updateReferencedDocuments(Locale locale) throws IOException, URISyntaxException
        {
            IDocument attachment = usageRecord();
            if (attachment != null)
            {
                // The whole record goes, including subjects that are not documents.
                attachment.delete();
            }
        }

        private IDocument usageRecord() throws IOException
        {
            // Without a session there is no record, so the policy is deletable and nothing is
            // deleted.
            return getSession() == null ? null : find(POLICY_ATTACHMENTS, getCriterion().getDocumentURI());
        }
    }
}
