/*
 * Tells whether an active, connected network exists, and shows a no-network alert with a single OK
 * button.
 */
package bravaria.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import bravaria.R;

public class InternetConnectionHelper {

    public static boolean hasNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // False when there is no active network at all, as after the search test clears the active
        // network info, and also when a network exists but is not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void makeAlert(Activity activity) {
        ApplicationAlertHelper.makeAlert(activity, activity.getString(R.string.message_no_network), activity.getString(R.string.text_ok), new DialogInterface.OnClickListener() {
            // The listener does nothing; closing the alert is left to the dialog itself.
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
    }
}
