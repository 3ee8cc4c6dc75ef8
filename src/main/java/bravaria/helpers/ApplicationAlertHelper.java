/*
 * Builds and immediately shows message dialogs for an activity that cannot be dismissed with the
 * back key or an outside tap. One overload offers a single positive button and the other offers a
 * negative and positive pair. Each button is added only when its label has text and its listener
 * is non-null, so a blank label or a null listener yields a dialog without that button.
 */
package bravaria.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.springframework.util.StringUtils;

public class ApplicationAlertHelper {

    public static void makeAlert(Activity activity, String mainText, String positiveButtonText, DialogInterface.OnClickListener okListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(mainText).setCancelable(false);
        // StringUtils.hasText rejects null, empty and whitespace-only labels alike.
        if(StringUtils.hasText(positiveButtonText) && okListener != null)
            builder.setPositiveButton(positiveButtonText, okListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void makeAlert(
            Activity activity,
            String mainText,
            String positiveButtonText,
            DialogInterface.OnClickListener positiveListener,
            String negativeButtonText,
            DialogInterface.OnClickListener negativeListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Both overloads build the dialog the same way; only the set of buttons differs.
        builder.setMessage(mainText).setCancelable(false);

        if(StringUtils.hasText(negativeButtonText) && negativeListener != null)
            builder.setNegativeButton(negativeButtonText, negativeListener);
        if(StringUtils.hasText(positiveButtonText) && positiveListener != null)
            builder.setPositiveButton(positiveButtonText, positiveListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

}
