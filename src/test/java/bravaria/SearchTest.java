/*
 * Runs searches and downloads against a catalogue server that all tests share; it is started once
 * on a free port and stopped after the class. Each test gets a fresh activity, built when the
 * fields are initialised. Network work completes off the main thread, so waitFor alternates real
 * sleeps with main-looper idling until a condition holds, and fails the test if it never does. The
 * server also records what the app publishes under each registry name, and the tests read those
 * records through entries.
 */
package bravaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import bravaria.stub.CatalogueServer;
import bravaria.tasks.XmlResult;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private static CatalogueServer server;

    /**
     * Built anew for every test method, because JUnit creates a new test instance each time.
     */
    private ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private MainActivity activity = controller.get();

    @BeforeClass
    public static void startServer() throws Exception {
        server = CatalogueServer.start(0);
        server.pointAppHere();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void searchListsTheMatchingTracksAndPublishesEach() throws Exception {
        // The list grows as entries arrive. before is its size at the start, so entries from
        // earlier tests do not count.
        List<String> published = server.entries("jamendo-json");
        int before = published.size();
        search("zzz");
        // zzz matches nothing. Once the adapter is set the count becomes 0 rather than -1, and the
        // empty view shows.
        waitFor(() -> resultCount() == 0);
        assertTrue(activity.findViewById(android.R.id.empty).isShown());

        search("blue sky");
        waitFor(() -> resultCount() > 0);
        // Exactly one track matches blue sky, and its title and artist line are shown.
        assertEquals(1, resultCount());
        View row = results().getChildAt(0);
        assertEquals("Blue Sky", ((TextView) row.findViewById(R.id.radio_station_title)).getText().toString());
        assertEquals("Artist: Anna Field", ((TextView) row.findViewById(R.id.radio_station_info)).getText().toString());
        waitFor(() -> published.size() == before + 1);
        // Each entry is a JSON object whose jsonResponse string holds the track's JSON, here with
        // id 1001.
        JSONObject doc = new JSONObject(new JSONObject(published.get(before)).getString("jsonResponse"));
        assertEquals("1001", doc.getString("id"));

        // With no active network, hasNetworkConnection returns false, so the search shows the
        // no-network alert instead of querying.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        search("paper");
        assertEquals(activity.getString(R.string.message_no_network), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A fixed wait is used to check that nothing was published, since there is no condition to
        // wait for.
        Thread.sleep(300);
        assertEquals(before + 1, published.size());
    }

    @Test
    public void downloadSavesTheTrackOnceAfterConfirmation() throws Exception {
        search("paper");
        waitFor(() -> resultCount() > 0);
        // The saved file is named artist - title (id).mp3 inside the download folder.
        File file = new File(Environment.getExternalStorageDirectory(), "FREE_MUSIC_DOWNLOADER/Milo Grant - Paper Kites (1005).mp3");
        // The download address template comes from a system property; here it points at a path the
        // server does not serve.
        System.setProperty("bravaria.download.url", server.url() + "/missing/{id}");
        download(); // the download host answers 404
        // Called again so that the second download succeeds.
        server.pointAppHere();
        assertEquals(activity.getString(R.string.test_failed_to_load_results), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A failed download leaves no file behind.
        assertFalse(file.exists());

        download();
        // The saved bytes must equal what the server serves for track 1005.
        try (InputStream served = new URL(server.url() + "/download/track/1005/mp32").openStream()) {
            assertTrue(Arrays.equals(served.readAllBytes(), Files.readAllBytes(file.toPath())));
        }

        activity.findViewById(R.id.buttonDownloads).performClick();
        idle();
        ListView files = activity.findViewById(R.id.list_view_local_files);
        // The new file is the first row on the downloads screen.
        assertEquals(file.getName(), ((TextView) files.getChildAt(0).findViewById(R.id.radio_station_title)).getText().toString());

        activity.findViewById(R.id.buttonSearch).performClick();
        idle();
        download();
        // A third attempt at the same track is refused because the file already exists.
        assertEquals(activity.getString(R.string.message_file_already_exists), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void xmlResultIsPublishedToTheRegistry() throws Exception {
        List<String> published = server.entries("jamendo-xml");
        // Publishing an XML result sends it as the xmlResponse field of a JSON entry.
        new XmlResult("<track id=\"1001\"/>").publish();
        waitFor(() -> published.size() == 1);
        assertEquals("<track id=\"1001\"/>", new JSONObject(published.get(0)).getString("xmlResponse"));
    }

    @Test
    public void resultsSurviveRecreation() throws Exception {
        search("anna");
        waitFor(() -> resultCount() > 0);
        // The results are expected back after recreation without a new search; two tracks match
        // anna.
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals(2, resultCount());
    }

    /** Taps the first result, checks the confirmation and downloads. */
    private void download() throws Exception {
        results().performItemClick(results().getChildAt(0), 0, 0);
        idle();
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation message must end with the track's licence link.
        assertTrue(shadowOf(confirmation).getMessage().toString().endsWith(" http://creativecommons.org/licenses/by-nd/3.0/"));
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After confirming, the latest dialog is the progress dialog, and the download is finished
        // once it closes.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
    }

    private void search(String query) {
        // Switches to the search screen only when it is not already shown.
        if (activity.findViewById(R.id.searchViewText) == null) {
            activity.findViewById(R.id.buttonSearch).performClick();
            idle();
        }
        ((SearchView) activity.findViewById(R.id.searchViewText)).setQuery(query, true);
        idle();
    }

    private ListView results() {
        return activity.findViewById(R.id.list_view_search_results);
    }

    /** -1 until a search has completed. */
    private int resultCount() {
        return results().getAdapter() == null ? -1 : results().getCount();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 25 ms, about ten seconds. The final assert makes a timeout fail
        // the test.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
