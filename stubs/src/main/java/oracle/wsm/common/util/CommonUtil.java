// Stand-in for Oracle WSM common utilities: formats messages from the named message catalogues.
package oracle.wsm.common.util;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

public class CommonUtil
{
    /** Catalogue {@code c} is the bundle {@code oracle.wsm.common.util.c} (e.g. {@code mds.properties}). */
    private static final String CATALOGUE_PREFIX = "oracle.wsm.common.util.";

    /**
     * The message {@code key} of a catalogue with its {@code {n}} parameters filled in, prefixed by
     * {@code "<key>: "} when {@code withKey}. Never throws: an unknown catalogue or key gives the key
     * and the parameters. A null locale means the default one.
     */
    public static String getLocalizedMessage(String catalogue, Locale locale, String key, boolean withKey,
        Object... params)
    {
        try
        {
            ResourceBundle bundle = ResourceBundle.getBundle(CATALOGUE_PREFIX + catalogue,
                locale == null ? Locale.getDefault() : locale);
            String text = new MessageFormat(bundle.getString(key), bundle.getLocale()).format(params);
            return withKey ? key + ": " + text : text;
        }
        catch (RuntimeException e)
        {
            return key + " " + Arrays.deepToString(params);
        }
    }
}
