/*
 * Checks that the message bundle gives the delete-documents description in German, Spanish and
 * Brazilian Portuguese, and the base English text for Japanese and plain Portuguese.
 */
package oracle.wsm.resources.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class PolicyManagerBeanMessageBundleTest
{
    private static final String NAME = "oracle.wsm.resources.cli.PolicyManagerBeanMessageBundle";

    private static String describe(Locale locale)
    {
        // The no-fallback control keeps the JVM's default locale out of the lookup, so a locale
        // without its own translation reaches the base bundle on any machine.
        return ResourceBundle.getBundle(NAME, locale, ResourceBundle.Control.getNoFallbackControl(
            ResourceBundle.Control.FORMAT_DEFAULT)).getString("IDM_DELETE_DOCUMENTS_DESC");
    }

    @Test
    void descriptionsFollowTheUsersLocale()
    {
        assertEquals("Eines oder mehrere Dokumente aus dem Repository löschen.", describe(Locale.GERMANY));
        assertEquals("Permite suprimir uno o varios documentos del repositorio.", describe(new Locale("es")));
        assertEquals("Delete one or more documents from the repository.", describe(Locale.JAPAN));
        assertEquals("Excluir um ou mais documentos do repositório.", describe(new Locale("pt", "BR")));
        assertEquals(describe(Locale.ENGLISH), describe(new Locale("pt")));
    }
}
