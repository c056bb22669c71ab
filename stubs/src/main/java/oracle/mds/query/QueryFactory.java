// Stand-in for Oracle MDS (metadata services): creates queries over a session's store.
package oracle.mds.query;

import oracle.mds.core.MDSSession;

public class QueryFactory
{
    public static MOQuery createMOQuery(MDSSession session, Condition condition)
    {
        return new MOQuery(session, condition);
    }
}
