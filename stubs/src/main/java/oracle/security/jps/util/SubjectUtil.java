// Stand-in for Oracle JPS utilities: the caller's JAAS subject and user principal.
package oracle.security.jps.util;

import java.security.AccessController;
import java.security.Principal;
import java.util.Iterator;

import javax.security.auth.Subject;

public class SubjectUtil
{
    /** The subject of the current access-control context, or null. */
    @SuppressWarnings("removal")
    public static Subject getCurrentSubject()
    {
        return Subject.getSubject(AccessController.getContext());
    }

    /** The first principal of the subject, or null. */
    public static Principal getUserPrincipal(Subject subject)
    {
        if (subject == null)
        {
            return null;
        }
        Iterator<Principal> principals = subject.getPrincipals().iterator();
        return principals.hasNext() ? principals.next() : null;
    }
}
