/*
 * Plays a song list in a background service that is driven by broadcasts. onStartCommand loads the
 * song array and start index from the intent, registers one receiver for play, pause, next,
 * previous and stop controls and another for seek requests, then calls play. play resets the
 * shared MediaPlayer, prepares the current track asynchronously, posts a foreground notification
 * and broadcasts state and position. onPrepared starts the audio and onCompletion advances to the
 * next song. A MediaObserver thread broadcasts duration and progress once a second, and a phone
 * state listener stops playback for calls and resumes it when the line goes idle.
 */
package bravaria.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import bravaria.MainActivity;
import bravaria.beans.FileItem;
import bravaria.enums.ControlType;
import bravaria.enums.ExtraType;
import bravaria.enums.RadioStateType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.util.StringUtils;

public class MusicService extends Service implements
        OnPreparedListener,
        OnCompletionListener,
        OnErrorListener {

    public static final String ACTION = "MUSIC_SERVICE_ACTION";
    public static final String ACTION_UPDATE_MUSIC_PROGRESS = "ACTION_UPDATE_MUSIC_PROGRESS";

    private static final int NOTIFICATION_ID = 99999;
    /**
     * Playlist shared by all controls; it is replaced wholesale when a start intent carries a
     * songs extra, and position indexes into it.
     */
    private final List<FileItem> songs = new ArrayList<>();

    private MediaPlayer player;
    /**
     * Set by onError and cleared at each play, so onCompletion, which the player also calls after
     * an error returns false, does not advance past a failing track.
     */
    private boolean hasError;
    private BroadcastReceiver receiver;
    private BroadcastReceiver progressUpdateReceiver;
    private MediaObserver mediaObserver;
    private int position;
    private PhoneStateListener phoneStateListener;
    /**
     * True only after pause() actually paused a playing track; the PLAY control uses it to resume
     * with start() instead of restarting the track through play().
     */
    private boolean paused;
    /**
     * Records that a call interrupted active playback, so the idle state restarts only what a call
     * stopped.
     */
    private boolean stoppedForCall;

    public List<FileItem> getSongs() {
        return songs;
    }

    /**
     * Both init methods return early once done, so repeated start commands reuse the same player
     * and phone listener.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        initPhoneStateListener();
        initMusicPlayer();
        // A null intent keeps the previous playlist and position.
        if (intent != null) {
            Serializable serializableExtra = intent.getSerializableExtra(ExtraType.SONGS.getName());
            if (serializableExtra != null) {
                getSongs().clear();
                // The extra arrives as an Object[]; Arrays.copyOf with FileItem[].class builds a
                // typed array and throws ArrayStoreException if any element is not a FileItem.
                Object[] songArray = (Object[]) serializableExtra;
                getSongs().addAll(Arrays.asList(Arrays.copyOf(songArray, songArray.length, FileItem[].class)));
            }
            // A missing index defaults to 0, the first song.
            position = intent.getIntExtra(ExtraType.INDEX.getName(), 0);
        }

        // The previous receiver is unregistered before a new one is created, which keeps one
        // control receiver registered per service instance.
        if (receiver != null)
            unregisterReceiver(receiver);
        receiver = new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                ControlType type = ControlType.getTypeByName(i.getStringExtra(ExtraType.CONTROL_TYPE.getName()));
                switch (type) {
                    case PLAY:
                        // Resumes a paused track where it stopped; otherwise play() reloads the
                        // current song from the start.
                        if (paused) {
                            paused = false;
                            player.start();
                        } else
                            play();
                        break;
                    case PAUSE:
                        pause();
                        break;
                    case NEXT:
                        playNext();
                        break;
                    case PREV:
                        playPrev();
                        break;
                    // Any control type other than the four above stops playback.
                    default:
                        stop();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION);
        registerReceiver(receiver, filter);

        if (progressUpdateReceiver != null)
            unregisterReceiver(progressUpdateReceiver);
        progressUpdateReceiver = new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                int progress = i.getIntExtra(ExtraType.SONG_PROGRESS.getName(), 0);
                try {
                    // seekTo throws IllegalStateException in some player states; such failures are
                    // ignored, so a seek request does not bring down the receiver.
                    player.seekTo(progress);
                } catch (Exception e){
                }
            }
        };

        IntentFilter progressUpdateFilter = new IntentFilter();
        progressUpdateFilter.addAction(ACTION_UPDATE_MUSIC_PROGRESS);
        registerReceiver(progressUpdateReceiver, progressUpdateFilter);

        // Every start command begins playback at position, even if a track was already playing.
        play();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Registered once for the service's lifetime; destroyInstances unregisters it with
     * LISTEN_NONE.
     */
    private void initPhoneStateListener(){
        if (phoneStateListener != null)
            return;
        phoneStateListener = new PhoneStateListener() {
            public void onCallStateChanged(int state, String incomingNumber) {
                //Stop music when phone is ringing or answered, and play again after a call that stopped it
                if (state == TelephonyManager.CALL_STATE_RINGING)
                    stopForCall();
                else if (state == TelephonyManager.CALL_STATE_IDLE && stoppedForCall) {
                    // The flag is cleared before playing, so a later idle state without an
                    // interrupting call leaves playback alone.
                    stoppedForCall = false;
                    play();
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK)
                    stopForCall();
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null)
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * The partial wake lock keeps the CPU running with the screen off. The service itself receives
     * the prepared, completion and error callbacks.
     */
    public void initMusicPlayer() {
        if (player != null)
            return;
        player = new MediaPlayer();
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public boolean onUnbind(Intent intent) {
        destroyInstances();
        return false;
    }

    private void stopForCall() {
        // The |= keeps the flag set when a second call event arrives after playback has already
        // stopped, for example RINGING followed by OFFHOOK.
        stoppedForCall |= player.isPlaying();
        stop();
    }

    /**
     * Stops the progress thread, the player and foreground status, then reports STOPPED; the
     * observer's final broadcast resets the seek bar.
     */
    public void stop() {
        paused = false;
        stopObserver();
        if (player.isPlaying())
            player.stop();
        stopForeground(true);
        sendMessage(RadioStateType.STOPPED.getResourceId());

    }

    /**
     * Only a playing track is paused, so paused never becomes true for a stopped or preparing
     * player.
     */
    public void pause() {
        if (player.isPlaying()) {
            player.pause();
            paused = true;
        }
    }

    private void stopObserver() {
        if (mediaObserver != null)
            mediaObserver.stop();
    }

    public void play() {
        hasError = false;
        paused = false;
        // An empty list makes play a no-op; for a non-empty list, position must be a valid index.
        if (getSongs() == null || getSongs().size() == 0)
            return;
        // A song with a null or blank path is skipped without a message, and the player stays in
        // its previous state.
        if (getSongs().get(position).getPath() != null && StringUtils.hasText(getSongs().get(position).getPath())) {
            try {
                // reset returns the player to the idle state, so setDataSource is allowed whether
                // the last track was playing, paused or failed.
                player.reset();
                Uri trackUri = Uri.parse(getSongs().get(position).getPath());
                player.setDataSource(getApplicationContext(), trackUri);
                // prepareAsync returns at once, and onPrepared starts playback later; this is why
                // PREPARING is sent here and PLAYING is sent only from the callback.
                player.prepareAsync();
                showNotification();
                sendMessage(RadioStateType.PREPARING.getResourceId());
                sendPosition(position);
                // The old observer is stopped before a new one starts, so only one progress thread
                // keeps broadcasting.
                stopObserver();
                startObserver();
            } catch (Exception e) {
                sendMessage(RadioStateType.ERROR.getResourceId());
            }
        }
    }

    private void startObserver() {
        mediaObserver = new MediaObserver();
        new Thread(mediaObserver).start();
    }

    /**
     * Wraps an offset around the list. With 5 songs at position 0, an offset of -1 gives -1 + 5 =
     * 4; at position 4, an offset of +1 gives 5, past the last index, so the result is 0.
     */
    int getCalculatedPosition(int position) {
        int wantedPosition = this.position + position;
        if (wantedPosition < 0) {
            wantedPosition += getSongs().size();
        } else if ((getSongs().size() - 1) < wantedPosition) {
            wantedPosition = 0;
        }
        return wantedPosition;
    }

    private void showNotification() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // These flags bring back an existing MainActivity when the notification is tapped, instead
        // of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String playingCurrent = String.format("Playing: %s", getSongs().get(position).getName());
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
        Notification notification = new Notification.Builder(getApplicationContext())
                .setTicker(playingCurrent)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setContentTitle("Free Music Downloads")
                .setContentText(playingCurrent)
                .setContentIntent(pi)
                .build();
        // Foreground status with an ongoing notification keeps the service alive during playback;
        // stop() removes both.
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * A one-song list stops after its track ends instead of replaying it, and a track that ended
     * in an error never advances.
     */
    public void onCompletion(MediaPlayer mp) {
        if (!hasError) {
            if (getSongs() == null || getSongs().size() > 1)
                playNext();
        }
    }

    private void playNext() {
        position = getCalculatedPosition(1);
        play();
    }

    private void playPrev() {
        position = getCalculatedPosition(-1);
        play();
    }

    /**
     * Duration and progress are in milliseconds, as returned by MediaPlayer.
     */
    private void sendProgress(int duration, int progress) {
        Intent intent = new Intent();
        intent.setAction("SEEK_BAR_UPDATER_ACTION_1");
        intent.putExtra(ExtraType.SONG_DURATION.getName(), duration);
        intent.putExtra(ExtraType.SONG_PROGRESS.getName(), progress);
        sendBroadcast(intent);
    }

    private void sendPosition(int position) {
        Intent intent = new Intent();
        intent.setAction("MAIN_ACTIVITY_ACTION");
        intent.putExtra(ExtraType.SONG_POSITION.getName(), position);
        sendBroadcast(intent);
    }

    /**
     * State messages and positions share one action and are told apart by which extra is present.
     */
    private void sendMessage(int messageResourceId) {
        Intent intent = new Intent();
        intent.setAction("MAIN_ACTIVITY_ACTION");

        String message = getApplication().getString(messageResourceId);
        if (message != null) {
            intent.putExtra(ExtraType.SERVICE_MESSAGE.getName(), message);
        }
        sendBroadcast(intent);
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        hasError = true;
        sendMessage(RadioStateType.ERROR.getResourceId());
        // Returning false makes MediaPlayer also call onCompletion, where hasError suppresses the
        // advance.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        sendMessage(RadioStateType.PLAYING.getResourceId());
        mp.start();
    }

    /**
     * Unregisters the call listener, stops playback and releases the player, which cannot be used
     * afterwards.
     */
    private void destroyInstances() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null)
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        stop();
        player.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyInstances();
        unregisterReceiver(receiver);
        unregisterReceiver(progressUpdateReceiver);
    }

    /**
     * Polls the player from its own thread. stop() sets the atomic flag, which is seen on the next
     * pass, so the thread can run for up to one more sleep.
     */
    private class MediaObserver implements Runnable {
        private AtomicBoolean stop = new AtomicBoolean(false);

        public void stop() {
            stop.set(true);
        }

        public void run() {
            while (!stop.get()) {
                try {
                    // Exceptions from player calls are swallowed, so the loop keeps running until
                    // it is stopped.
                    synchronized (player) {
                        if (player.isPlaying())
                            sendProgress(player.getDuration(), player.getCurrentPosition());
                    }
                } catch (Exception e) {
                }
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {

                }
            }
            // After the loop ends, sends a reset reading of duration 1 and progress 0, so
            // listeners show an empty bar.
            sendProgress(1, 0);
        }
    }
}
