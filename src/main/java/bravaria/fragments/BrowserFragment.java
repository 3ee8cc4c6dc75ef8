/*
 * Lists the files in the music download folder on external storage, plays one on tap and deletes
 * one after a long-press confirmation. Playback is handled by MainActivity: a tap hands it the
 * whole file list and the index. The activity pushes status text and progress back through
 * updateStatus and updateProgress. User drags on the activity's seek bar go back through
 * updateMusicProgress. The status text is saved in the instance-state bundle, and reload rebuilds
 * the list after a deletion and re-checks the last tapped row.
 */
package bravaria.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import bravaria.MainActivity;
import bravaria.R;
import bravaria.adapters.FileItemsResultsAdapter;
import bravaria.beans.FileItem;
import bravaria.enums.BundleType;
import bravaria.helpers.ActivityHelper;
import bravaria.helpers.ApplicationAlertHelper;
import bravaria.tasks.DownloadMusicItemTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BrowserFragment extends Fragment {

    public static final String NAME = "PLAYER_FRAGMENT";
    private SeekBar seekBar;
    private TextView statusText;
    private ListView downloadedFilesView;
    /**
     * -1 means no row has been tapped or set yet.
     */
    private int currentPosition = -1;
    private final List<FileItem> existingFiles = new ArrayList<>();
    /**
     * Kept apart from the TextView so it can be saved in onSaveInstanceState and shown once the
     * view exists.
     */
    private String status;

    public BrowserFragment() {
        setArguments(new Bundle());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Restored before the view exists; setScreenData later writes it into statusText.
        if (savedInstanceState != null) {
            status = savedInstanceState.getString(BundleType.STATUS.getName());
        }

        return inflater.inflate(R.layout.fragment_browser, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setScreenData must run before updateStatus or updateProgress are called, because both
        // use the fields it assigns.
        initAdmobAds();
        setScreenData();
        ActivityHelper.hideKeyboard(getActivity());
        populateItemsInFolder();
    }

    private void setScreenData() {
        statusText = (TextView) getView().findViewById(R.id.textCurrentStatus);
        statusText.setText(status);
        // The seek bar belongs to the activity's layout rather than this fragment's, so it is
        // looked up through the activity.
        seekBar = (SeekBar) getMainActivity().findViewById(R.id.seekBarSongProgress);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are forwarded. Progress set through updateProgress also fires
                // this callback with fromUser false, and that is ignored, so player updates are
                // not sent back to the player.
                if (fromUser) {
                    getMainActivity().updateMusicProgress(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void initAdmobAds() {
        AdView mAdView = (AdView) getActivity().findViewById(R.id.adView_browser);
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mAdView.loadAd(adRequest);
    }

    /**
     * Needs onViewCreated to have run first, since statusText is null until setScreenData assigns
     * it.
     */
    public void updateStatus(final String receivedMessage) {
        this.status = receivedMessage;
        this.statusText.setText(receivedMessage);
    }

    /**
     * Simulates a tap on the first row, so playback starts through the same click listener as a
     * real tap. Does nothing if the list is missing or empty, or if row 0 has no child view yet;
     * getChildAt counts only the views currently attached.
     */
    public void startPlay() {
        if (downloadedFilesView != null && downloadedFilesView.getCount() > 0 && downloadedFilesView.getChildAt(0) != null) {
            downloadedFilesView.performItemClick(downloadedFilesView.getChildAt(0), 0, downloadedFilesView.getItemIdAtPosition(0));
        }
    }

    /**
     * A value of -1 or lower leaves that part of the seek bar unchanged, so a caller can update
     * only one of the two. For example, (-1, 3000) moves the thumb and keeps the current max.
     */
    public void updateProgress(final int receivedDuration, final int receivedProgress) {
        if (receivedDuration > -1) {
            seekBar.setMax(receivedDuration);
        }

        if (receivedProgress > -1) {
            seekBar.setProgress(receivedProgress);
        }
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Rebuilds the file list from scratch and installs a new adapter. Calling it again, as reload
     * does, replaces the adapter and its listeners.
     */
    private void populateItemsInFolder() {
        existingFiles.clear();
        File f = new File(Environment.getExternalStorageDirectory(), DownloadMusicItemTask.MUSIC_DOWNLOADS);
        // listFiles returns null when the folder is absent or not a directory. In that case the
        // list stays empty and the empty view shows.
        File[] files = f.listFiles();
        if (files != null && files.length > 0) {
            for (File inFile : files) {
                FileItem file = new FileItem();
                file.setName(inFile.getName());
                file.setPath(inFile.getAbsolutePath());
                file.setSize(inFile.length());
                existingFiles.add(file);
            }
        }


        if (existingFiles != null) {
            downloadedFilesView = (ListView) getActivity().findViewById(R.id.list_view_local_files);

            // The adapter copies existingFiles, while the listeners below index into existingFiles
            // itself. The two agree only while existingFiles is not changed without building a new
            // adapter.
            FileItemsResultsAdapter songAdt = new FileItemsResultsAdapter(getActivity(), existingFiles);
            downloadedFilesView.setAdapter(songAdt);
            downloadedFilesView.setEmptyView(getActivity().findViewById(android.R.id.empty));
            downloadedFilesView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            downloadedFilesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    // Remembered so reload can re-check this row.
                    currentPosition = position;
                    MainActivity activity = (MainActivity) getActivity();
                    // Passes the whole list, not just one file, together with the tapped index.
                    activity.playSongFromList(existingFiles, position);
                }
            });
            downloadedFilesView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                    final FileItem fileItem = existingFiles.get(position);
                    if (fileItem != null) {
                        ApplicationAlertHelper.makeAlert(getActivity(), String.format("Do you want to delete `%s`?", fileItem.getName()),
                                "Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Stops any playback before deleting, whichever file is
                                        // playing.
                                        getMainActivity().stopSongPlayback();
                                        File file = new File(fileItem.getPath());
                                        // If delete fails, nothing else happens: there is no
                                        // reload and no message.
                                        if (file.delete()) {
                                            reload();
                                            ApplicationAlertHelper.makeAlert(getActivity(), String.format("File `%s` was deleted.", fileItem.getName()),
                                                    "Ok", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                        }
                                                    });
                                        }
                                    }
                                }
                                , "No",     // the "No" button listener
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                    }
                    // Returning true consumes the long press, so the normal item click that starts
                    // playback does not also fire.
                    return true;
                }
            });
        }
    }

    /**
     * Needs downloadedFilesView, which populateItemsInFolder assigns.
     */
    public void setViewPosition(final int position) {
        currentPosition = position;
        downloadedFilesView.setItemChecked(position, true);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(BundleType.STATUS.getName(), status);
    }

    /**
     * currentPosition is reused as an index, so after a deletion it refers to whichever file now
     * sits at that index.
     */
    public void reload() {
        populateItemsInFolder();
        setViewPosition(currentPosition);
        ActivityHelper.hideKeyboard(getActivity());
    }
}
