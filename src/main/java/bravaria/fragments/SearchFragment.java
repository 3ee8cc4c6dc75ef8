/*
 * Runs a text search for music, lists the results and offers each one for download after showing
 * its licence link. Submitting a query starts LoadSearchResultsTask on the thread pool, and
 * searchComplete stores the results and binds them to the list. Tapping a row opens a confirmation
 * dialog whose Download button starts DownloadMusicItemTask. downloadFinished stops MainActivity's
 * playback. The results are saved as a MusicItem array in the instance state and rebuilt when the
 * view is recreated.
 */
package bravaria.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import bravaria.MainActivity;
import bravaria.R;
import bravaria.adapters.MusicItemResultsAdapter;
import bravaria.beans.MusicItem;
import bravaria.enums.BundleType;
import bravaria.helpers.ActivityHelper;
import bravaria.tasks.DownloadMusicItemTask;
import bravaria.tasks.LoadSearchResultsTask;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.springframework.util.CollectionUtils;

public class SearchFragment extends Fragment {

    public static final String NAME = "SEARCH_RADIO_STATION_FRAGMENT";
    /**
     * null until a search completes or saved results are restored; populateSearchResults skips
     * null.
     */
    private List<MusicItem> songs;
    /**
     * Gates the empty view, so the empty message appears only once a query has been submitted in
     * this fragment instance.
     */
    private boolean queryExecuted = false;
    /**
     * Set on submit and written back into the SearchView in onViewCreated; it is not put in the
     * saved-state bundle.
     */
    private String searchPhrase;

    public SearchFragment() {
        setArguments(new Bundle());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initAdMobAds();

        if (savedInstanceState != null) {
            Serializable savedSongs = savedInstanceState.getSerializable(BundleType.SONGS.getName());
            if (savedSongs != null) {
                // The saved value is cast to Object[] and copied into a MusicItem[]. Arrays.asList
                // then gives a fixed-size list backed by that copy.
                final Object[] objects = (Object[]) savedSongs;
                songs = Arrays.asList(Arrays.copyOf(objects, objects.length, MusicItem[].class));
            }
        }

        populateSearchResults(songs);

        final SearchView searchView = (SearchView) getView().findViewById(R.id.searchViewText);
        searchView.setQuery(searchPhrase, false);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                queryExecuted = true;
                searchPhrase = query;
                // The search runs off the main thread on the shared pool; results arrive through
                // searchComplete.
                new LoadSearchResultsTask(SearchFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
                searchView.clearFocus();
                // Returning false lets the SearchView also run its default submit action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Opens the keyboard on focus only while there are no results. For example, after
                // saved results are restored, focusing the field leaves it closed.
                if (hasFocus && CollectionUtils.isEmpty(songs)) {
                    ActivityHelper.showInputMethod(v.findFocus(), getActivity());
                }
            }
        });

        ActivityHelper.showInputMethod(getView(), getActivity());

    }

    private void initAdMobAds() {
        AdView mAdView = (AdView) getActivity().findViewById(R.id.adView_search);
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mAdView.loadAd(adRequest);
    }

    public void searchComplete(final List<MusicItem> results) {
        songs = results;
        populateSearchResults(results);
    }

    private void populateSearchResults(List<MusicItem> results) {
        // null leaves the list untouched. An empty list binds an adapter with zero rows, and the
        // empty view is attached only after a query.
        if (results != null) {
            ListView searchResultsView = (ListView) getActivity().findViewById(R.id.list_view_search_results);

            MusicItemResultsAdapter songAdt = new MusicItemResultsAdapter(getActivity(), results);
            searchResultsView.setAdapter(songAdt);
            if (queryExecuted) {
                searchResultsView.setEmptyView(getActivity().findViewById(android.R.id.empty));
            }
            searchResultsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Takes the item from the row tag set by MusicItemResultsAdapter, since that
                    // adapter's getItem returns null.
                    musicItemSelected((MusicItem) view.getTag());
                }
            });
        }
    }

    public void musicItemSelected(final MusicItem item) {
        showDownloadDialog(getActivity(), item);
    }

    public void showDownloadDialog(final Context context, final MusicItem item) {
        // The message is the dialog text followed by the licence URL, which Linkify later turns
        // into a link.
        String infoText = context.getText(R.string.dialog_before_download) + " " + item.getLicenceUrl();
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_before_download_title)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Passes this fragment so the task can report back to it.
                        new DownloadMusicItemTask(SearchFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
                    }
                })
                .setNegativeButton("Cancel", null)
                .setMessage(infoText)
                .create();

        dialog.show();
        // Runs after show, because the message TextView is looked up from the shown dialog.
        Linkify.addLinks((TextView) dialog.findViewById(android.R.id.message), Linkify.ALL);
    }

    public void downloadFinished() {
        getMainActivity().stopSongPlayback();
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (songs != null) {
            // Stored as one MusicItem array; the restore code in onViewCreated expects exactly
            // this form.
            outState.putSerializable(BundleType.SONGS.getName(), songs.toArray(new MusicItem[songs.size()]));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void reload() {
        // Only hides the keyboard; results and the query text are kept.
        ActivityHelper.hideKeyboard(getActivity());
    }
}
