/*
 * Shows a modal "Erro" alert with the given text and one OK button that only closes it;
 * setCancelable(false) stops the back key or an outside touch from closing it.
 */
package br.gov.tordetra.govi.ui.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

public abstract class ErrorHelper {

    private static final String TAG = ErrorHelper.class.getCanonicalName();

    public static void messageBox(Context context, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        Log.d(TAG, "Show message box");
        builder.setTitle("Erro");
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setNeutralButton("OK", null);
        builder.show();
    }

}
