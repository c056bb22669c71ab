package oracle.wsm.policymanager;

import java.io.IOException;
import java.util.Date;

/**
 * Properties of the policy repository, offered by every policy manager bean.
 */
public interface IRepositoryInfo
{
    /** Time of the last write to policies or policy sets; now when it cannot be read. */
    Date getWriteTimestamp();

    boolean isTransactionalitySupported() throws IOException;

    boolean isVersioningSupported() throws IOException;
}
