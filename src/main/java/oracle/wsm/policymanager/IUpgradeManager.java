package oracle.wsm.policymanager;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * Seeds, upgrades and resets the documents shipped in the seed policies jar.
 */
public interface IUpgradeManager extends IRepositoryInfo
{
    boolean isSeeded() throws IOException;

    boolean markAsSeeded(String label) throws IOException;

    Map<String, String> resetWSMPolicyRepository(boolean deletePartition) throws IOException, URISyntaxException;

    void seedWSMPolicyRepository() throws IOException, URISyntaxException;

    Map<String, String> upgradeWSMPolicyRepository() throws IOException, URISyntaxException;
}
