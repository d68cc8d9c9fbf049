/*
 * Drives the whole app end to end under Robolectric. launch() marks external storage mounted,
 * picks a free port, stores it in the preferences and builds MainActivity, whose server then
 * answers on that port. Each test makes files under external storage and calls the server over
 * real HTTP through get() or text(). It then checks the body, the status that get() leaves in the
 * status field, or the files left on disk.
 */
package com.solvetro.file.transfer.via.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvetro.file.transfer.via.wifi.pref.MyPrefference;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Each test launches the app's activity, whose WebServer answers on loopback on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Found by binding port 0 and closing that socket at once, so the server can bind it next.
     */
    private int port;
    private File external;
    private String ext;
    private MainActivity activity;
    /**
     * Status code of the most recent get() call; tests read it right after the request they check.
     */
    private int status;

    @Before
    public void launch() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        external = Environment.getExternalStorageDirectory();
        ext = external.getAbsolutePath();
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The port must be stored before the activity is built, because the server it starts
        // listens on the port held in these preferences.
        new MyPrefference(RuntimeEnvironment.getApplication()).setPort(port);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private byte[] get(String path) throws Exception {
        // While the connection is refused, this retries up to 50 times, 100 ms apart, about five
        // seconds in all, because the server may not be listening yet when setup() returns. The
        // 51st refusal is rethrown.
        for (int attempt = 0; ; attempt++) {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
            try {
                status = connection.getResponseCode();
            } catch (ConnectException e) {
                if (attempt == 50) throw e;
                Thread.sleep(100);
                continue;
            }
            // HttpURLConnection throws from getInputStream for codes of 400 and up. Those bodies,
            // such as the 404 text, are therefore read from the error stream.
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                return in.readAllBytes();
            }
        }
    }

    private String text(String path) throws Exception {
        return new String(get(path), StandardCharsets.UTF_8);
    }

    private static File write(File file, String content) throws IOException {
        // Parent folders are made first, so a path like docs/a b.txt can be written in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void startServesOnThePortFromSettingsAndShowsIt() throws Exception {
        // The root listing heads its page with the path /. The shown address must carry the same
        // port the server answered on.
        assertTrue(text("/").contains("<h3>/</h3>"));
        assertEquals(200, status);
        TextView shown = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shown.getText().toString().matches("http://[0-9.]+:" + port + "/"));
    }

    @Test
    public void browseListsLinksAndAnswers404ForNothing() throws Exception {
        write(new File(external, "docs/a b.txt"), "x");
        new File(external, "docs/sub").mkdirs();
        String listing = text(ext + "/docs/");
        assertEquals(200, status);
        // The .. link of ext/docs is ext followed by its trailing separator.
        assertTrue(listing.contains("href=\"" + ext + "/\""));
        assertTrue(listing.contains("href=\"" + ext + "/docs/a%20b.txt\""));
        assertTrue(listing.contains("href=\"" + ext + "/docs/sub/\""));
        assertTrue(listing.contains("href=\"" + ext + "/docs/a%20b.txt..zip\""));
        assertTrue(listing.contains("href=\"" + ext + "/docs/sub..del\""));
        // The new-folder link is relative to external storage, so it starts at /docs rather than
        // at ext.
        assertTrue(listing.contains("href=\"/docs/..save\""));
        // Outside external storage no folder can be made, so no link offers one.
        File outside = Files.createTempDirectory("outside").toFile();
        assertFalse(text(outside.getAbsolutePath() + "/").contains("..save"));
        text(ext + "/docs/missing.txt");
        assertEquals(404, status);
    }

    @Test
    public void downloadSendsTheFileBytesWhateverTheQuery() throws Exception {
        write(new File(external, "f.txt"), "hello");
        // The query string is dropped, so the plain file's bytes come back.
        assertEquals("hello", text(ext + "/f.txt?download=1"));
    }

    @Test
    public void zipHoldsTheWholeTreeWithEmptyFolders() throws Exception {
        write(new File(external, "d/n/f.txt"), "nested");
        new File(external, "d/empty").mkdirs();
        Map<String, String> entries = new HashMap<>();
        // Folders are expected as entries ending in a slash, including the zipped folder itself
        // and the empty one. The file appears under its path relative to the zipped folder's
        // parent.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(get(ext + "/d..zip")))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        Map<String, String> expected = new HashMap<>();
        expected.put("d/", "");
        expected.put("d/n/", "");
        expected.put("d/n/f.txt", "nested");
        expected.put("d/empty/", "");
        assertEquals(expected, entries);
    }

    @Test
    public void deleteRemovesAFolderWithItsContentEvenWithEncodedNames() throws Exception {
        File file = write(new File(external, "my folder/my file.txt"), "x");
        // Encoded spaces are decoded before deleting. The file goes first, and the folder, now
        // empty, is then removed through its own link.
        assertEquals("Deleted successfully", text(ext + "/my%20folder/my%20file.txt..del"));
        assertFalse(file.exists());
        assertEquals("Deleted successfully", text(ext + "/my%20folder..del"));
        assertFalse(file.getParentFile().exists());
    }

    @Test
    public void deleteKeepsTheWfsFolderAndSaysItFailed() throws Exception {
        File kept = write(new File(external, "wfs/kept.txt"), "x");
        File other = write(new File(external, "wfsX/other.txt"), "x");
        // Deleting all of external storage reports failure because wfs and its file are kept.
        // wfsX, which only shares the prefix, is removed.
        assertEquals("Delete Failed", text(ext + "..del"));
        assertTrue(kept.exists());
        assertFalse(other.exists());
    }

    @Test
    public void newFolderIsMadeUnderExternalStorageAndNeverOutside() throws Exception {
        get("/docs/..save");
        // The new folder is named NEWFo inside the requested folder.
        assertTrue(new File(external, "docs/NEWFo").isDirectory());
        get("/../escaped/..save");
        // A .. segment in the request must not place the new folder above external storage.
        assertFalse(new File(external.getParentFile(), "escaped").exists());
    }

    @Test
    public void newFolderWithExternalStorageUnmountedMakesNothingThere() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        get("/docs/..save");
        // With storage unmounted the request still gets 200, but nothing is made on disk.
        assertEquals(200, status);
        assertFalse(new File(external, "docs").exists());
    }
}
