/*
 * Tests two helpers on a plain Application, so the app's own startup is not run: the log archive
 * written from a string, and PrefsStore, which keeps values in named preferences.
 */
package io.nold.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogHelperTest {

    @Test
    public void logArchiveHoldsOneEntryWithTheText() throws Exception {
        // createLogArchive returns the zip file itself, and the test deletes it in finally.
        File zip = LogHelper.createLogArchive("line one\nline two");
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry = in.getNextEntry();
            assertNotNull(entry);
            // On a ZipInputStream, readAllBytes reads only the current entry, so this is that
            // entry's whole text.
            assertEquals("line one\nline two", new String(in.readAllBytes()));
            // A second entry would fail this check; the archive holds exactly one.
            assertNull(in.getNextEntry());
            // No file with the entry's name is left beside the archive.
            assertFalse(new File(zip.getParentFile(), entry.getName()).exists());
        } finally {
            zip.delete();
        }
    }

    @Test
    public void prefsStoreKeepsValuesAcrossInstances() {
        Context context = RuntimeEnvironment.getApplication();
        // The empty { } body makes an anonymous subclass of PrefsStore.
        new PrefsStore(context, "test", Context.MODE_PRIVATE) { }.putString("k", "v");
        PrefsStore again = new PrefsStore(context, "test", Context.MODE_PRIVATE) { };
        // A second instance with the same name reads the value, so the value lives in the named
        // preferences and not in the instance.
        assertEquals("v", again.getString("k", null));
        again.remove("k");
        // After remove, the given default comes back.
        assertNull(again.getString("k", null));
    }
}
