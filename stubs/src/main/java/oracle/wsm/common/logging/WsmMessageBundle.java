// Stand-in for Oracle WSM common logging: the base of the message bundles, a plain ListResourceBundle.
package oracle.wsm.common.logging;

import java.util.ListResourceBundle;

public abstract class WsmMessageBundle extends ListResourceBundle
{
}
