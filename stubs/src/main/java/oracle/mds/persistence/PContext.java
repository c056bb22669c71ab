// Stand-in for Oracle MDS (metadata services): the (stateless) persistence context handed to the persistence manager.
package oracle.mds.persistence;

public class PContext
{
}
