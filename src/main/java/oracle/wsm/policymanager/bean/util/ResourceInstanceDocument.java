/*
 * Defines the repository type key "resourceinstances" and a ManagedDocument subclass that passes
 * it, with the session, criterion and DOM, to its base constructor and answers true from
 * usesPolicies.
 */
package oracle.wsm.policymanager.bean.util;

import oracle.wsm.repository.ISession;
import oracle.wsm.search.SearchCriterion;

import org.w3c.dom.Document;

/**
 * Resource instance documents (root element {@code ResourceInstance}), whose policy references must resolve.
 */
public final class ResourceInstanceDocument
{
    static final String TYPE = "resourceinstances";

    private ResourceInstanceDocument()
    {
    }

    public static class ManagedResourceInstanceDocument extends ManagedDocument
    {
        /**
         * Package-private, so only classes in this package construct it.
         */
        ManagedResourceInstanceDocument(ISession session, SearchCriterion criterion, Document document)
        {
            super(session, criterion, document, TYPE);
        }

        @Override
        protected boolean usesPolicies()
        {
            return true;
        }
    }
}
