// Stand-in for the OWSM MDS accessor (oracle.wsm.mds): names the store folder an accessor or service opens.
package oracle.wsm.mds;

public class MDSConfig
{
    private final String mdsHome;

    /** @param mdsHome the store folder; null means the default store (system property oracle.mds.home) */
    public MDSConfig(String mdsHome)
    {
        this.mdsHome = mdsHome;
    }

    public String getMdsHome()
    {
        return mdsHome;
    }
}
