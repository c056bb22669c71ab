// Stand-in for Oracle MDS (metadata services): a query over the committed tip documents of the store.
package oracle.mds.query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.mds.core.MDSSession;
import oracle.mds.naming.DocumentName;

public class MOQuery
{
    private final MDSSession session;
    private final Condition condition;

    MOQuery(MDSSession session, Condition condition)
    {
        this.session = session;
        this.condition = condition;
    }

    /** The matching documents, ordered by name; the results are read at once, so they outlive {@link #close}. */
    public Iterator<MOResult> execute()
    {
        final List<MOResult> results = new ArrayList<>();
        for (String name : session.getMDSInstance().select(condition::matches))
        {
            results.add(new MOResult(new DocumentName(name)));
        }
        return results.iterator();
    }

    /** Nothing to release: {@link #execute} has already read the results. */
    public void close()
    {
    }
}
