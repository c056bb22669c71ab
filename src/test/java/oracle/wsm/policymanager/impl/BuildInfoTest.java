/*
 * Runs BuildInfo.main with System.out redirected into an in-memory buffer and checks the printed
 * label, transaction and build-time lines. It then checks that the map accessor returns the same
 * VIEW_LABEL constant and that the string accessor names the jar.
 */
package oracle.wsm.policymanager.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class BuildInfoTest
{
    @Test
    void mainPrintsLabelTransactionAndTime()
    {
        // The real stream is kept so the finally block can restore it even when main throws;
        // otherwise later tests would print into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try
        {
            BuildInfo.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        String printed = buffer.toString();
        assertTrue(printed.contains("VIEW_LABEL:     ENTSEC_11.1.1.9.0_GENERIC_150218.0845"), printed);
        assertTrue(printed.contains("VIEW_TXN_NAME:  NONE"), printed);
        assertTrue(printed.contains("BUILD_TIME:     02/18/2015 10:23:16 PST"), printed);
        assertEquals(BuildInfo.VIEW_LABEL, BuildInfo.getBuildInfoMap().get("VIEW_LABEL"));
        assertTrue(BuildInfo.getBuildInfo().contains("JAR_FILE:  wsm-pmlib"));
    }
}
