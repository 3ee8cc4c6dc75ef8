/*
 * Drives the player end to end under Robolectric. setUp writes two files into the download folder,
 * makes every media source decode as a 3000 ms song, and builds the main activity. Robolectric
 * only records service starts and stops, so host() plays Android's part: it destroys a stopped
 * MusicService and creates the next started one from its intent. A typical test taps or clicks,
 * then calls host(), then idles the main looper so broadcasts are delivered. Time moves forward
 * through the looper's idleFor, except for the progress report, which needs a real sleep. tearDown
 * destroys any service still running.
 */
package bravaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import bravaria.beans.FileItem;
import bravaria.enums.ExtraType;
import bravaria.services.MusicService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Song length in milliseconds for every media source; the seek bar's maximum must equal it.
     */
    private static final int DURATION = 3000;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ServiceController<MusicService> service;

    @Before
    public void setUp() throws IOException {
        // The folder that the downloads list reads, as the two-row count in the tests shows.
        File folder = new File(Environment.getExternalStorageDirectory(), "FREE_MUSIC_DOWNLOADER");
        folder.mkdirs();
        try (FileOutputStream first = new FileOutputStream(new File(folder, "first.mp3"));
             FileOutputStream second = new FileOutputStream(new File(folder, "second.mp3"))) {
            // 1536 bytes, so the size shows as 1.5 kB (1536 / 1024). The 10-byte file is there
            // only to fill the list.
            first.write(new byte[1536]);
            second.write(new byte[10]);
        }
        // The device's media decoder: every file is a song of DURATION milliseconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // setup runs create, start and resume, so the downloads screen is already attached.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Only tests that called host() have a service to destroy. The restart test clears the
        // field itself.
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void startShowsEitherScreenWithSeekBarAndControls() {
        // list() returns a view only while the downloads screen is attached.
        assertNotNull(list());
        for (int id : new int[]{R.id.seekBarSongProgress, R.id.buttonPrev, R.id.buttonPlay, R.id.buttonPause, R.id.buttonStop, R.id.buttonNext}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        click(R.id.buttonSearch);
        assertTrue(activity.findViewById(R.id.searchViewText).isShown());
        // The downloads fragment is detached on the switch to search, so its list view leaves the
        // window.
        assertNull(list());
        click(R.id.buttonDownloads);
        assertTrue(list().isShown());
        assertNull(activity.findViewById(R.id.searchViewText));
    }

    @Test
    public void downloadsListShowsEachFileWithItsSize() {
        assertEquals(2, list().getCount());
        View row = shadowOf(list()).findItemContainingText("first.mp3");
        // The row for the 1536-byte file shows its readable size.
        assertEquals("Size: 1.5 kB", ((TextView) row.findViewById(R.id.radio_station_info)).getText().toString());
    }

    @Test
    public void tappingAFilePlaysTheListAndFollowsWithTheNextSong() throws InterruptedException {
        tap(0);
        // The tap only records the start intent, so it can be checked here before host() takes it
        // with getNextStartedService.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        // The whole two-file list is sent, with index 0 for the tapped row.
        assertEquals(2, ((Object[]) started.getSerializableExtra(ExtraType.SONGS.getName())).length);
        assertEquals(0, started.getIntExtra(ExtraType.INDEX.getName(), -1));
        host();
        assertEquals("Playing", status());
        assertEquals(0, list().getCheckedItemPosition());
        // Each row keeps its FileItem as the view tag, and the foreground notification names that
        // file.
        String name = ((FileItem) list().getChildAt(0).getTag()).getName();
        assertEquals("Playing: " + name, shadowOf(service.get()).getLastForegroundNotification().tickerText);

        // Moves the looper clock, and with it playback, by one second. The progress report itself
        // needs wall-clock time, which the sleep below supplies.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Thread.sleep(1500); // the service reports the progress once a second
        idle();
        SeekBar seekBar = activity.findViewById(R.id.seekBarSongProgress);
        assertEquals(DURATION, seekBar.getMax());
        // A maximum of 3000 and a progress of 1000 mean one second into the 3000 ms song.
        assertEquals(1000, seekBar.getProgress());

        // Letting a whole song length pass ends the first song, so the checked row moves to 1, the
        // next song.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        assertEquals(1, list().getCheckedItemPosition());

        // Recreation replaces the activity and its views while the service keeps playing; the new
        // status line must still read Playing.
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals("Playing", status());
    }

    @Test
    public void controlButtonsReachTheService() {
        click(R.id.buttonPlay); // nothing handed to the service yet: the first file is played
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getIntExtra(ExtraType.INDEX.getName(), -1));
        host();
        // Read by reflection so playback is checked on the player itself, not only on the screen.
        MediaPlayer player = ReflectionHelpers.getField(service.get(), "player");
        assertTrue(player.isPlaying());
        // Pause comes at the 1000 ms mark, so resuming must report exactly 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        click(R.id.buttonPause);
        assertFalse(player.isPlaying());
        click(R.id.buttonPlay);
        assertTrue(player.isPlaying());
        assertEquals(1000, player.getCurrentPosition()); // resumed where it was paused
        // Next and Previous move the checked row in step with the service's position.
        click(R.id.buttonNext);
        assertEquals(1, list().getCheckedItemPosition());
        click(R.id.buttonPrev);
        assertEquals(0, list().getCheckedItemPosition());
        click(R.id.buttonStop);
        assertFalse(player.isPlaying());
        assertEquals("Stopped", status());
    }

    @Test
    public void draggingTheSeekBarMovesPlayback() {
        tap(0);
        host();
        SeekBar seekBar = activity.findViewById(R.id.seekBarSongProgress);
        // A touch down and up at half the bar's width sets the progress through the widget's own
        // touch handling, as a user's touch would.
        long now = SystemClock.uptimeMillis();
        float x = seekBar.getWidth() / 2f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
        int dragged = seekBar.getProgress();
        // Only required to be above zero, because the exact value depends on the laid-out width
        // and padding.
        assertTrue(dragged > 0);
        idle();
        MediaPlayer player = ReflectionHelpers.getField(service.get(), "player");
        // Once the looper has run, the player must sit exactly at the value the bar was dragged
        // to.
        assertEquals(dragged, player.getCurrentPosition());
    }

    @Test
    public void longPressDeletesAfterYesAndKeepsAfterNo() {
        // Read before the delete, since the row and its tag are gone afterwards.
        FileItem item = (FileItem) list().getChildAt(0).getTag();
        longPress(0);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to delete `" + item.getName() + "`?", shadowOf(question).getMessage().toString());
        // No leaves the file on disk.
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(new File(item.getPath()).exists());

        longPress(0);
        // Yes must stop the service, delete the file, drop it from the list, leaving one row, and
        // show a message.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        assertFalse(new File(item.getPath()).exists());
        assertEquals(1, list().getCount());
        assertEquals("File `" + item.getName() + "` was deleted.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aCallStopsPlaybackAndIdlePlaysAgain() {
        tap(0);
        host();
        TelephonyManager telephony = (TelephonyManager) service.get().getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call stops playback. Going back to idle resumes it only because the call was
        // what stopped it.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        idle();
        assertEquals("Stopped", status());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        idle();
        assertEquals("Playing", status());

        click(R.id.buttonStop); // a call leaves playback that the user stopped alone
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        idle();
        assertEquals("Stopped", status());
    }

    @Test
    public void aServiceStartedTwiceLeavesNothingBehindWhenDestroyed() {
        tap(0);
        host();
        MediaPlayer first = ReflectionHelpers.getField(service.get(), "player");
        // A second start command, with start id 2, reaches the same instance; destroy must still
        // release everything.
        service.startCommand(0, 2);
        idle();
        service.destroy();
        service = null;
        idle();
        // END is the state of a released MediaPlayer, so the first player must have been released,
        // not merely replaced.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // No receiver for the control action may stay registered.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(MusicService.ACTION)).isEmpty());
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Asks the telephony shadow for listeners still registered for call-state changes; the
        // list must be empty.
        Iterable<?> listeners = ReflectionHelpers.callInstanceMethod(shadowOf(telephony), "getListenersForFlags",
                ReflectionHelpers.ClassParameter.from(int.class, PhoneStateListener.LISTEN_CALL_STATE));
        assertFalse(listeners.iterator().hasNext());
    }

    /** The host's part: Android stops and starts the service as the activity asks. */
    private void host() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Drains every stop record, since each new list first stops the old service. Each record
        // destroys the current service at most once.
        while (application.getNextStoppedService() != null) {
            if (service != null) {
                service.destroy();
                service = null;
            }
        }
        service = Robolectric.buildService(MusicService.class, application.getNextStartedService()).create().startCommand(0, 1);
        idle();
    }

    private ListView list() {
        return activity.findViewById(R.id.list_view_local_files);
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.textCurrentStatus)).getText().toString();
    }

    private void tap(int position) {
        // Goes through the list's item click listener as a tap would, then runs the work that was
        // posted.
        list().performItemClick(list().getChildAt(position), position, 0);
        idle();
    }

    private void longPress(int position) {
        // Calls the long-click listener directly, then runs the work that was posted.
        list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(position), position, 0);
        idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        // Runs everything that is due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
