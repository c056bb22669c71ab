package oracle.wsm.repository.mds;

import java.io.IOException;

import oracle.mds.core.MDSInstance;

/**
 * Gives the default MDS store, kept in the folder named by the system property {@code oracle.mds.home}.
 */
public class MDSInstanceFactory
{
    /** The default store, the same instance for every call on one folder. */
    public static MDSInstance getMDSInstance() throws IOException
    {
        return MDSInstance.getDefaultInstance();
    }
}
