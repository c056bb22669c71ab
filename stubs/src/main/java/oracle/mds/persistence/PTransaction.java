// Stand-in for Oracle MDS (metadata services): the persistence-level changes of a session, applied at its flush.
package oracle.mds.persistence;

import java.util.function.Consumer;

import oracle.mds.versioning.persistence.PTransactionVersionSupport;

public class PTransaction
{
    private final Consumer<String> packageDeleter;
    private final PTransactionVersionSupport versionSupport;

    /** @param packageDeleter records a package name as a pending deletion of the session */
    public PTransaction(Consumer<String> packageDeleter, PTransactionVersionSupport versionSupport)
    {
        this.packageDeleter = packageDeleter;
        this.versionSupport = versionSupport;
    }

    public PTransactionVersionSupport getVersionSupport()
    {
        return versionSupport;
    }

    /** At flush, removes the package's folder if no document is left in it; otherwise nothing happens. */
    public void deletePackage(PPackage pkg, boolean recursive)
    {
        packageDeleter.accept(pkg.getName().getAbsoluteName());
    }
}
