/*
 * Holds the type key and a ManagedDocument subclass that passes this key to its superclass and
 * reports that it uses policies.
 */
package oracle.wsm.policymanager.bean.util;

import oracle.wsm.repository.ISession;
import oracle.wsm.search.SearchCriterion;

import org.w3c.dom.Document;

/**
 * Assembly documents (root element {@code Assembly}), whose policy references must resolve.
 */
public final class AssemblyDocument
{
    static final String TYPE = "assemblies";

    private AssemblyDocument()
    {
    }

    public static class ManagedAssemblyDocument extends ManagedDocument
    {
        /**
         * Package-private, so only bean.util code can create instances.
         */
        ManagedAssemblyDocument(ISession session, SearchCriterion criterion, Document document)
        {
            super(session, criterion, document, TYPE);
        }

        @Override
        protected boolean usesPolicies()
        {
            // True for every assembly document.
            return true;
        }
    }
}
