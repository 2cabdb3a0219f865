/*
 * Checks native capture's housekeeping of the native_processes folder: enabling capture with 101
 * files leaves 100, and disabling it removes the folder.
 */
package app.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import net.zalnezo.browser.ZalnezoApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppCrashReporterTest {
    @Test
    public void enableKeepsNewest100AndDisableDeletesFolders() throws Exception {
        ZalnezoApplication app = CrashSetup.app();
        File processes = new File(app.getFilesDir(), "native_processes");
        processes.mkdirs();
        for (int i = 0; i < 101; i++) {
            File old = new File(processes, "old" + i + ".json");
            old.createNewFile();
            // Modification times rise by 1000 ms per file, so a lower index means an older file.
            old.setLastModified(1_000_000_000L + i * 1000L);
        }
        CrashReporter.nativeCapture.setEnabled(true);
        assertEquals(100, processes.list().length);
        // The old1 and old2 checks pin where the cut falls among the oldest files, which sort last
        // under the newest-first order.
        assertFalse(new File(processes, "old1.json").exists());
        assertTrue(new File(processes, "old2.json").exists());

        CrashReporter.nativeCapture.setEnabled(false);
        assertFalse(processes.exists());
    }
}
