/*
 * Static helpers for building and showing AlertDialogs. The CharSequence overloads do the work,
 * while the int overloads resolve string resources with context.getText and delegate to them. The
 * shared createDialog applies a fixed alert theme and the launcher icon, and sets a title only
 * when one is given. setDialogShowing changes a dialog's internal showing state through
 * reflection.
 */
package com.nt.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.nt.R;

import java.lang.reflect.Field;

public class DialogHelper {
    /**
     * Shows a dialog with only a positive button; the listener may be null, and the button then
     * just dismisses the dialog.
     */
    public static void alert(Context context, CharSequence title, CharSequence msg, CharSequence btnText,
                             DialogInterface.OnClickListener l) {
        AlertDialog.Builder dialog = createDialog(context, title, msg);
        dialog.setPositiveButton(btnText, l);
        dialog.create().show();
    }

    public static void viewDialog(Context context, CharSequence title, View view, CharSequence btnPositive, DialogInterface.OnClickListener listenerPositive, CharSequence btnNegative, DialogInterface.OnClickListener listenerNeagtive) {

    }

    public static void viewDialog(Context context, int title, View view, int positiveBtn, DialogInterface.OnClickListener listenerPositive, int negativeBtn, DialogInterface.OnClickListener listenerNeagtive) {
        // Resolves the three string resource ids and forwards them to the CharSequence overload;
        // an unknown id makes getText throw before anything is shown.
        viewDialog(context, context.getText(title), view, context.getText(positiveBtn), listenerPositive, context.getText(negativeBtn), listenerNeagtive);
    }

    public static void alert(Context context, int title, int msg, int btnText,
                             DialogInterface.OnClickListener l) {
        // Each id must name an existing string resource; otherwise getText throws
        // Resources.NotFoundException.
        alert(context, context.getText(title), context.getText(msg), context.getText(btnText), l);
    }

    /**
     * Shows a two-button dialog. A null listener is allowed for either button; that button only
     * dismisses the dialog, as AppUpDate relies on for its cancel button.
     */
    public static void confirm(Context context, CharSequence title, CharSequence msg, CharSequence btnOK, DialogInterface.OnClickListener oklistener, CharSequence btnCancel, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder dialog = createDialog(context, title, msg);
        dialog.setPositiveButton(btnOK, oklistener);
        dialog.setNegativeButton(btnCancel, cancelListener);
        dialog.create().show();
    }

    /**
     * Builds the same positive-only dialog as alert, with no negative button.
     */
    public static void notNegativeConfirm(Context context, CharSequence title, CharSequence msg, CharSequence btnText,
                                          DialogInterface.OnClickListener l) {
        AlertDialog.Builder dialog = createDialog(context, title, msg);
        dialog.setPositiveButton(btnText, l);
        dialog.create().show();
    }

    public static void confirm(Context context, int title, int msg, int btnOK, DialogInterface.OnClickListener oklistener, int btnCancel, DialogInterface.OnClickListener cancelListener) {
        // Resolves all four ids first, so one missing resource stops the dialog from being shown.
        confirm(context, context.getText(title), context.getText(msg), context.getText(btnOK), oklistener, context.getText(btnCancel), cancelListener);
    }

    private static AlertDialog.Builder createDialog(Context context, CharSequence title, CharSequence msg) {
        // The themed constructor is always used here, so dialogs from the CharSequence overloads
        // look the same whatever the context's own theme is.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setMessage(msg);
        builder.setIcon(R.drawable.ic_launcher);
        // With a null title the dialog has no title, while the message and icon are still set.
        if (title != null) {
            builder.setTitle(title);
        }
        return builder;
    }

    /**
     * Uses the context's default dialog theme and no icon, and passes the resource ids straight to
     * the builder.
     */
    private static AlertDialog.Builder createDialog(Context context, int title, int msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setTitle(title);
        return builder;
    }

    /**
     * Writes the boolean into a field named mShowing that is declared on the dialog class's direct
     * superclass. If that field is absent there, or any other reflection step fails, the exception
     * is printed and the call has no effect.
     */
    public static void setDialogShowing(DialogInterface dialog, boolean show) {
        try {
            Field field = dialog.getClass().getSuperclass()
                    .getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, show);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
