/*
 * Runs a search query against a remote index and turns each returned document into a MusicItem for
 * the calling fragment. onPreExecute cancels when offline, or shows an indeterminate dialog with a
 * Cancel button. doInBackground fetches and parses response.docs and also hands every raw document
 * to JsonResult for publishing. onPostExecute or onCancelled closes the dialog, and only a failure
 * produces an alert.
 */
package bravaria.tasks;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import bravaria.R;
import bravaria.beans.MusicItem;
import bravaria.fragments.SearchFragment;
import bravaria.helpers.ApplicationAlertHelper;
import bravaria.helpers.InternetConnectionHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class LoadSearchResultsTask extends AsyncTask<String, Void, List<MusicItem>> {

    /**
     * {query} is filled in per search; the rest fixes the start offset and the license filter.
     */
    private static final String URL = "http://solr.jamendo.com/solr/jamcom?q={query}&start=0&fq=license_cc:(-nc)";
    private ProgressDialog progressDialog;
    private SearchFragment caller;
    /**
     * Lets onCancelled tell a failed request from a user cancel, so only failures raise an alert.
     */
    private boolean hasError;

    public LoadSearchResultsTask(SearchFragment caller) {
        this.caller = caller;
    }

    private void makeNoInternetAlert() {
    }

    @Override
    protected void onPreExecute() {
        if (!InternetConnectionHelper.hasNetworkConnection(caller.getActivity())) {
            InternetConnectionHelper.makeAlert(caller.getActivity());
            this.cancel(true);
        } else {
            progressDialog = new ProgressDialog(caller.getActivity());
            progressDialog.setTitle("Please wait...");
            progressDialog.setMessage("Searching for music...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    LoadSearchResultsTask.this.cancel(true);
                }
            });
            progressDialog.show();
        }
    }

    @Override
    protected List<MusicItem> doInBackground(String... params) {
        String query = params[0];
        // The query is inserted as plain text, so "rock" yields q=rock; the bravaria.search.url
        // system property can replace the template.
        String url = System.getProperty("bravaria.search.url", URL).replace("{query}", query);
        List<MusicItem> musicItems = new ArrayList<MusicItem>();
        try {
            RestTemplate restTemplate = new RestTemplate(true);
            ResponseEntity<String> response = restTemplate.getForEntity(url, String.class);
            // A non-200 status returns an empty list without setting the error flag.
            if (response.getStatusCode() == HttpStatus.OK) {
                JSONObject jsonResponse = new JSONObject(response.getBody());
                JSONObject resultObject = jsonResponse.getJSONObject("response");
                // Expects {"response":{"docs":[...]}}; a missing key throws JSONException, which
                // the catch below handles.
                JSONArray resultArray = resultObject.getJSONArray("docs");

                for (int i = 0; i < resultArray.length(); i++) {
                    JSONObject object = resultArray.getJSONObject(i);
                    // Each document is posted on its own task before mapping, and those posts
                    // queue on the serial executor without delaying the list.
                    new JsonResult(object.toString()).publish();
                    MusicItem item = new MusicItem();
                    item.setName(getValue(object, "name"));
                    item.setId(getValue(object, "id"));
                    item.setArtistName(getValue(object, "artist_name"));
                    item.setAlbum(getValue(object, "album_name"));
                    item.setAlbumId(getValue(object, "album_id"));
                    item.setArtistId(getValue(object, "artist_id"));
                    item.setLicenceUrl(getValue(object, "license_ccurl"));

                    musicItems.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            hasError = true;
            // cancel(false) sends the finish to onCancelled, so searchComplete is not called after
            // a failure.
            cancel(false);
        }
        return musicItems;
    }

    /**
     * Returns "" when the key is absent, so every MusicItem field is non-null; getString converts
     * numeric values such as ids to text.
     */
    private String getValue(JSONObject object, String name) {
        String value = "";
        try {
            value = object.getString(name);
        } catch (Exception e) {
            value = "";
        }
        return value;
    }

    @Override
    protected void onPostExecute(List<MusicItem> result) {
        closeDialog();
        // The result may be an empty list, but it is never null.
        caller.searchComplete(result);
    }

    private void closeDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCancelled() {
        closeDialog();
        if (hasError) {
            ApplicationAlertHelper.makeAlert(caller.getActivity(), caller.getActivity().getString(R.string.test_failed_to_load_results), caller.getActivity().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
        }
    }


}
