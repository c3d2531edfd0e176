/*
 * Thin wrappers for showing toasts and a single-button alert dialog, all of which must run on the
 * UI thread and take the context to show in.
 */
package app.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public final class Messages {
    public static void showLongToast(Context context, String message) {
        Toast.makeText(context,message,Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(Context context, String message) {
        Toast.makeText(context,message,Toast.LENGTH_SHORT).show();
    }

    /**
     * Dialog with no title whose OK button only dismisses it.
     */
    public static void showMessage(Context context, String message) {
        showDialog(context,null,message,null);
    }

    public static void showDialog(Context context, String title, String message,
                                  DialogInterface.OnClickListener onOk) {
        showDialogWithCancel(context,title,message,onOk,null);
    }

    /**
     * A null title leaves the title off, and a null listener makes OK simply dismiss. Passing null
     * for onCancel means back-press cancels do nothing extra.
     */
    private static void showDialogWithCancel(Context context,
            String title, String message, DialogInterface.OnClickListener onOk,
                                             DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(context)
                .setTitle(title).setMessage(message)
                .setOnCancelListener(onCancel)
                .setPositiveButton("OK",onOk).show();
    }
}
