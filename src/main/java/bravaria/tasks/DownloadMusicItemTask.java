/*
 * Downloads one track's MP3 into a folder on external storage while a horizontal dialog shows the
 * percentage done. onPreExecute cancels at once when there is no network. doInBackground builds
 * the file name, skips the download when the file already exists, and otherwise streams the body
 * in 1 KB chunks. onPostExecute or onCancelled then closes the dialog and reports to the calling
 * fragment. Cancelling, by the dialog button or after an error, deletes the file the task was
 * writing.
 */
package bravaria.tasks;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;

import bravaria.R;
import bravaria.beans.MusicItem;
import bravaria.fragments.SearchFragment;
import bravaria.helpers.ApplicationAlertHelper;
import bravaria.helpers.InternetConnectionHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class DownloadMusicItemTask extends AsyncTask<MusicItem, Void, Void> {

    /**
     * The {id} placeholder is replaced by the item's id, and the bravaria.download.url system
     * property can replace the whole template.
     */
    private static final String MUSIC_DOWNLOAD_URL = "https://mp3d.jamendo.com/download/track/{id}/mp32";
    public static final String MUSIC_DOWNLOADS = "FREE_MUSIC_DOWNLOADER";

    private ProgressDialog progressDialog;
    private SearchFragment caller;
    /**
     * Separates a failure from a user cancel in onCancelled, which shows an alert only on failure.
     */
    private boolean hasError;
    private boolean fileExists;
    /**
     * Set only after the target passes the folder check, so onCancelled never deletes anything
     * outside the download folder.
     */
    private File file;

    public DownloadMusicItemTask(SearchFragment caller) {
        this.caller = caller;
    }

    @Override
    protected void onPreExecute() {
        if (!InternetConnectionHelper.hasNetworkConnection(caller.getActivity())) {
            InternetConnectionHelper.makeAlert(caller.getActivity());
            // Cancelling here makes onCancelled run instead of onPostExecute, after the helper's
            // offline alert.
            this.cancel(true);
        } else {
            progressDialog = new ProgressDialog(caller.getActivity());
            progressDialog.setTitle("Please wait...");
            progressDialog.setMessage("Downloading song...");
            progressDialog.setCancelable(false);
            // A maximum of 100 matches the percentage computed in the copy loop.
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The copy loop checks isCancelled before each read, and onCancelled then
                    // removes the partial file.
                    DownloadMusicItemTask.this.cancel(true);
                }
            });
            progressDialog.show();
        }
    }

    @Override
    protected Void doInBackground(MusicItem... params) {
        MusicItem itemToDownload = params[0];
        String id = itemToDownload.getId();
        String downloadUrl = System.getProperty("bravaria.download.url", MUSIC_DOWNLOAD_URL).replace("{id}", id);
        try {
            File cacheDir = new File(Environment.getExternalStorageDirectory(), MUSIC_DOWNLOADS);
            if (!cacheDir.exists())
            {
                cacheDir.mkdirs();
            }
            // Produces names such as "Artist - Title (id)", with ".mp3" added below.
            String fileName = itemToDownload.getArtistName()+" - "+itemToDownload.getName()+" ("+itemToDownload.getId()+")";
            File target = new File(cacheDir, fileName+".mp3");
            // Canonical paths resolve ".." and separators that come from artist or track names; a
            // name that would land outside the folder throws, and the catch turns this into an
            // error cancel.
            if (!isInsideDirectory(cacheDir, target)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            file = target;

            if(!file.exists())
            {
                URL url = new URL(downloadUrl);
                // Opens a separate connection only to read the length, which becomes the
                // denominator of the percentage.
                int fileLength = url.openConnection().getContentLength();

                try (InputStream input = new BufferedInputStream(url.openStream());
                     OutputStream output = new FileOutputStream(file)) {

                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;

                    while (!isCancelled() && (count = input.read(data)) != -1) {
                        total += count;
                        // For example, with a 512000-byte file, 256000 bytes read gives 256000 *
                        // 100 / 512000 = 50.
                        progressDialog.setProgress((int) (total * 100 / fileLength));
                        output.write(data, 0, count);
                    }

                    output.flush();
                }
            }else{
                // An existing file is not downloaded again; onPostExecute tells the user instead.
                fileExists = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            hasError = true;
            // cancel(false) routes completion to onCancelled, which deletes the file and shows the
            // failure alert, instead of to onPostExecute.
            cancel(false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        closeDialog();
        if(fileExists) {
            // The empty listener is needed because makeAlert adds the OK button only when a
            // listener is given; tapping it just closes the dialog.
            ApplicationAlertHelper.makeAlert(caller.getActivity(), caller.getActivity().getString(R.string.message_file_already_exists), caller.getActivity().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
        }
        // The fragment is notified for both a new download and an already existing file.
        caller.downloadFinished();
    }

    private void closeDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Appending the separator stops a sibling folder whose name starts with the same characters
     * from passing the prefix test.
     */
    private static boolean isInsideDirectory(File dir, File target) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(base);
    }

    @Override
    protected void onCancelled() {
        closeDialog();
        if(file != null && file.exists()){
            file.delete();
        }
        if (hasError) {
            ApplicationAlertHelper.makeAlert(caller.getActivity(), caller.getActivity().getString(R.string.test_failed_to_load_results), caller.getActivity().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
        }
    }




}
