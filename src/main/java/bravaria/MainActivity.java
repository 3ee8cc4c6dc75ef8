/*
 * Hosts two screens, downloads and search, in one container, and wires the five player buttons and
 * the progress bar to a music service that runs apart from the activity. Commands reach the
 * service in two ways. playSongFromList starts it with the whole song list and a start index. The
 * buttons and updateMusicProgress broadcast actions instead. The service's own broadcasts come
 * back through one receiver, registered in onCreate and removed in onDestroy, and reach the
 * downloads screen only while its views exist. The songsHanded flag is set when the service is
 * started and cleared when it is stopped; it decides whether Play starts a new list or resumes the
 * current one.
 */
package bravaria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import bravaria.beans.FileItem;
import bravaria.enums.ControlType;
import bravaria.enums.ExtraType;
import bravaria.fragments.BrowserFragment;
import bravaria.fragments.SearchFragment;
import bravaria.services.MusicService;

import java.util.List;

/**
 * Shows the downloads screen or the search screen, one at a time, above the song progress bar and
 * the player controls, and passes the music service's broadcasts on to the downloads screen.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Broadcasts with this action are told apart by their extras, which carry either a service
     * message or a song position.
     */
    private static final String MAIN_ACTIVITY_ACTION = "MAIN_ACTIVITY_ACTION";
    /**
     * Broadcasts with this action carry the song duration and progress for the seek bar. In the
     * tests a 3000 ms song gives a maximum of 3000 and, after one second, a progress of 1000.
     */
    private static final String SEEK_BAR_UPDATER_ACTION = "SEEK_BAR_UPDATER_ACTION_1";

    /**
     * Whether a song list has been handed to the music service, so Play can resume it.
     */
    private boolean songsHanded;
    /**
     * Kept so that onDestroy unregisters the same instance that onCreate registered.
     */
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // On recreation the fragment manager brings the fragments back by their tags.
        if (savedInstanceState == null) {
            // Only the downloads screen is added at start; showScreen creates the search screen
            // the first time it is needed.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new BrowserFragment(), BrowserFragment.NAME)
                    .commit();
        }

        findViewById(R.id.buttonDownloads).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(BrowserFragment.NAME, SearchFragment.NAME);
            }
        });
        findViewById(R.id.buttonSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(SearchFragment.NAME, BrowserFragment.NAME);
            }
        });
        // Each button broadcasts its ControlType to the service, except Play before any list has
        // been handed over; setControl makes that choice.
        setControl(R.id.buttonPrev, ControlType.PREV);
        setControl(R.id.buttonPlay, ControlType.PLAY);
        setControl(R.id.buttonPause, ControlType.PAUSE);
        setControl(R.id.buttonStop, ControlType.STOP);
        setControl(R.id.buttonNext, ControlType.NEXT);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BrowserFragment browser = getBrowserFragment();
                // The downloads screen's views exist only while it is shown.
                if (browser == null || browser.getView() == null) {
                    return;
                }
                // The progress action is matched by its action name. Every other broadcast is
                // matched by the extra it carries, so if both extras are present, a service
                // message wins over a position.
                if (SEEK_BAR_UPDATER_ACTION.equals(intent.getAction())) {
                    // A missing extra arrives here as -1.
                    browser.updateProgress(intent.getIntExtra(ExtraType.SONG_DURATION.getName(), -1),
                            intent.getIntExtra(ExtraType.SONG_PROGRESS.getName(), -1));
                } else if (intent.hasExtra(ExtraType.SERVICE_MESSAGE.getName())) {
                    browser.updateStatus(intent.getStringExtra(ExtraType.SERVICE_MESSAGE.getName()));
                } else if (intent.hasExtra(ExtraType.SONG_POSITION.getName())) {
                    browser.setViewPosition(intent.getIntExtra(ExtraType.SONG_POSITION.getName(), -1));
                }
            }
        };
        IntentFilter filter = new IntentFilter(MAIN_ACTIVITY_ACTION);
        filter.addAction(SEEK_BAR_UPDATER_ACTION);
        // Registered for the activity's whole lifetime, not only while it is visible, so onDestroy
        // must always undo it.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Paired with the registration in onCreate; without it the receiver outlives the activity.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Shows the fragment tagged tag and detaches the one tagged otherTag. A detached fragment
     * stays in the manager under its tag, so attaching it again reuses the same instance; a new
     * fragment is created only for a tag not yet added. Any tag other than the downloads tag
     * creates a SearchFragment.
     */
    private void showScreen(final String tag, final String otherTag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment other = fragmentManager.findFragmentByTag(otherTag);
        Fragment shown = fragmentManager.findFragmentByTag(tag);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (other != null) {
            transaction.detach(other);
        }
        if (shown == null) {
            shown = BrowserFragment.NAME.equals(tag) ? new BrowserFragment() : new SearchFragment();
            transaction.add(R.id.fragment_container, shown, tag);
        } else {
            transaction.attach(shown);
        }
        transaction.commit();
        // Runs the transaction at once, so the shown fragment's view is built (or not) before the
        // reload check below.
        fragmentManager.executePendingTransactions();

        // A fragment that was just added or attached is reloaded only after its view exists.
        if (shown.getView() != null) {
            if (shown instanceof BrowserFragment) {
                ((BrowserFragment) shown).reload();
            } else {
                ((SearchFragment) shown).reload();
            }
        }
    }

    private void setControl(final int buttonId, final ControlType type) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BrowserFragment browser = getBrowserFragment();
                // Right after start songsHanded is false, so Play calls startPlay; the tests show
                // this plays the first file at index 0. Once a list has been handed over, Play
                // broadcasts and resumes the paused song. If the downloads screen was never added,
                // Play also broadcasts.
                if (type == ControlType.PLAY && !songsHanded && browser != null) {
                    browser.startPlay();
                } else {
                    Intent intent = new Intent(MusicService.ACTION);
                    intent.putExtra(ExtraType.CONTROL_TYPE.getName(), type.getName());
                    sendBroadcast(intent);
                }
            }
        });
    }

    /**
     * Null only when the downloads fragment was never added. After a switch to search it is still
     * found, only detached, which is why callers also check its view.
     */
    private BrowserFragment getBrowserFragment() {
        return (BrowserFragment) getSupportFragmentManager().findFragmentByTag(BrowserFragment.NAME);
    }

    /**
     * Hands the service the whole list and the index to start from. songs must not be null, and
     * index is not checked here.
     */
    public void playSongFromList(final List<FileItem> songs, final int index) {
        // A running service is stopped first, so each list starts on a fresh service.
        stopSongPlayback();
        Intent intent = new Intent(this, MusicService.class);
        // The FileItem array travels as one serializable extra; the test reads it back as an
        // Object array of the same length.
        intent.putExtra(ExtraType.SONGS.getName(), songs.toArray(new FileItem[songs.size()]));
        intent.putExtra(ExtraType.INDEX.getName(), index);
        startService(intent);
        // Set only after startService, so that from now on Play broadcasts to this service instead
        // of starting a new list.
        songsHanded = true;
    }

    /**
     * Also runs before every new list. Afterwards Play starts a list again instead of resuming.
     */
    public void stopSongPlayback() {
        stopService(new Intent(this, MusicService.class));
        songsHanded = false;
    }

    /**
     * Broadcasts the position the user chose on the seek bar; the drag test expects the player to
     * land on exactly this value.
     */
    public void updateMusicProgress(final int progress) {
        Intent intent = new Intent(MusicService.ACTION_UPDATE_MUSIC_PROGRESS);
        intent.putExtra(ExtraType.SONG_PROGRESS.getName(), progress);
        sendBroadcast(intent);
    }
}
