/*
 * Builds and shows alert dialogs for one activity, mostly in the OtpDialogTheme style, and keeps
 * the most recent one in the dialog field. Each builder method first calls dismissDialog, so
 * opening a new dialog closes the one this helper opened before. Most dialogs are not cancelable,
 * so only their buttons close them. Two methods return a dialog that is created but not shown, and
 * progress dialogs are handed back untracked, so the caller must show or stop those itself.
 */
package app.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.miterio.controller.R;

public class DialogHelper {

    /**
     * Holds the last dialog opened through this helper, or null after dismissDialog. Only this
     * dialog is closed by later calls.
     */
    private AlertDialog dialog;
    /**
     * Supplies the theme context, the resources and the input method service.
     */
    private Activity activity;

    public DialogHelper(Activity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Setting the field to null makes a second call do nothing until another dialog is opened.
     */
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Hides the soft keyboard bound to the input's window, and does nothing when the input method
     * service is unavailable.
     */
    public void hideKeyboard(EditText input){
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null)
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    /**
     * Returns the dialog without showing it, so the caller must call show(). OK and Cancel are
     * wired to the given listeners, and the back key does not close the dialog.
     */
    public Dialog showCustomDialog(String title, View view,
                                   DialogInterface.OnClickListener cancel,
                                   DialogInterface.OnClickListener ok) {
        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                activity, R.style.OtpDialogTheme));
        builder.setTitle(title);
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, cancel);
        builder.setPositiveButton(android.R.string.ok, ok);
        builder.setCancelable(false);
        return dialog = builder.create();
    }

    /**
     * This dialog is also returned unshown. Tapping an item calls ok with the item index as which.
     * It keeps the builder's default cancelable setting, so the back key dismisses it.
     */
    public Dialog showListDialog(String title, String[] text, DialogInterface.OnClickListener ok) {
        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                activity, R.style.OtpDialogTheme));
        builder.setTitle(title);
        builder.setItems(text, ok);
        return dialog = builder.create();
    }

    /**
     * title and info are string resource IDs resolved through the activity, and a single neutral
     * OK button calls ok.
     */
    public void showInfoDialog(int title, int info, DialogInterface.OnClickListener ok) {
        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                activity, R.style.OtpDialogTheme));
        builder.setTitle(activity.getResources().getString(title));
        builder.setMessage(activity.getResources().getString(info));
        builder.setCancelable(false);
        builder.setNeutralButton(android.R.string.ok, ok);
        // builder.show() creates and displays the dialog in one step, and the result is kept for
        // the next dismissDialog.
        dialog = builder.show();
    }

    /**
     * Yes calls ok and Cancel calls cancel. A null listener still closes the dialog, because
     * AlertDialog buttons dismiss it after their click.
     */
    public void showConfirmDialog(int title, int msg, DialogInterface.OnClickListener ok,
                                  DialogInterface.OnClickListener cancel) {
        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                activity, R.style.OtpDialogTheme));
        builder.setTitle(activity.getResources().getString(title));
        builder.setMessage(activity.getResources().getString(msg));
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getResources().getText(android.R.string.yes)
                .toString(), ok);
        builder.setNegativeButton(activity.getResources().getText(android.R.string.cancel)
                .toString(), cancel);
        dialog = builder.show();
    }

    /**
     * Uses the fixed i_dialog_prompt title with a message taken from a resource.
     */
    public void showMessageDialog(int msg, DialogInterface.OnClickListener ok) {
        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                activity, R.style.OtpDialogTheme));
        builder.setTitle(activity.getResources().getString(R.string.i_dialog_prompt));
        builder.setMessage(activity.getResources().getString(msg));
        builder.setCancelable(false);
        builder.setNeutralButton(android.R.string.ok, ok);
        dialog = builder.show();
    }

    /**
     * With a null ok, the OK button gets a listener that only dismisses the dialog.
     */
    public void showAlertDialog(String msg, DialogInterface.OnClickListener ok) {
        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity,
                R.style.OtpDialogTheme));
        builder.setTitle(activity.getResources().getString(R.string.i_dialog_prompt));
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setNeutralButton(android.R.string.ok, ok != null ? ok : new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog = builder.show();
    }

    /**
     * Untitled confirm dialog that takes a plain string message instead of a resource.
     */
    public void showYesNoDialog(String msg, DialogInterface.OnClickListener ok,
                                DialogInterface.OnClickListener cancel) {
        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                activity, R.style.OtpDialogTheme));
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getResources().getText(android.R.string.yes)
                .toString(), ok);
        builder.setNegativeButton(activity.getResources().getText(android.R.string.cancel)
                .toString(), cancel);
        dialog = builder.show();
    }

    public void showTitledDialog(String title, String msg, DialogInterface.OnClickListener ok) {
        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                activity, R.style.OtpDialogTheme));
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setNeutralButton(android.R.string.ok, ok);
        dialog = builder.show();
    }

    /**
     * Works like showConfirmDialog but takes a string title and message. A null cancel is replaced
     * by a listener that only dismisses.
     */
    public void showTitledConfirmDialog(String title, String msg, DialogInterface.OnClickListener ok,
                                        DialogInterface.OnClickListener cancel) {
        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                activity, R.style.OtpDialogTheme));
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getResources().getText(android.R.string.yes)
                .toString(), ok);
        String l_btn = activity.getResources().getText(android.R.string.cancel).toString();
        if (cancel == null) {
            builder.setNegativeButton(l_btn, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            builder.setNegativeButton(l_btn, cancel);
        }
        dialog = builder.show();
    }

    /**
     * leftText becomes the positive button with ok, and rightText the negative button with cancel.
     * Where each appears on screen depends on the platform's button layout.
     */
    public void showTwoButtonDialog(String msg, String leftText,
                                    DialogInterface.OnClickListener ok, String rightText,
                                    DialogInterface.OnClickListener cancel) {
        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                activity, R.style.OtpDialogTheme));
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(leftText, ok);
        builder.setNegativeButton(rightText, cancel);
        dialog = builder.show();
    }

    /**
     * Built on the activity's own theme, not OtpDialogTheme. One handler serves every button, so
     * it must tell them apart by which (BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL). With
     * showClose false, only the Yes button is shown.
     */
    public void showCancellableDialog(int title, int msg, DialogInterface.OnClickListener handler,
                                      boolean showClose) {
        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getResources().getText(android.R.string.yes)
                .toString(), handler);
        if (showClose) {
            builder.setNegativeButton(activity.getResources().getText(android.R.string.cancel)
                    .toString(), handler);
            builder.setNeutralButton(activity.getResources().getText(R.string.c_i_upgrade)
                    .toString(), handler);
        }
        dialog = builder.show();
    }

    /**
     * o_id and c_id are string resources for the positive and negative labels. Both buttons share
     * handler, which must branch on which.
     */
    public void showResourceDialog(int msg, int o_id, int c_id,
                                   DialogInterface.OnClickListener handler) {
        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getResources().getText(o_id).toString(), handler);
        builder.setNegativeButton(activity.getResources().getText(c_id).toString(), handler);
        dialog = builder.show();
    }

    /**
     * A null leftText drops the positive button. The negative button has no listener and only
     * closes the dialog.
     */
    public void showMessageDialog(String title, String msg, String leftText, String rightText,
                                  DialogInterface.OnClickListener handler) {
        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                activity, R.style.OtpDialogTheme));
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        if (leftText != null)
            builder.setPositiveButton(leftText, handler);
        builder.setNegativeButton(rightText, null);
        dialog = builder.show();
    }

    /**
     * action is the resource for the positive label, and Cancel shares the same handler.
     */
    public void showActionDialog(int title, int msg, int action, DialogInterface.OnClickListener handler) {
        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(action, handler);
        builder.setNegativeButton(android.R.string.cancel, handler);
        dialog = builder.show();
    }

    /**
     * The settings label goes on the positive button and next on the negative one, and both are
     * routed to handler.
     */
    public void showPrivacyDialog(int msg, int next, int settings, DialogInterface.OnClickListener handler) {
        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(settings, handler);
        builder.setNegativeButton(next, handler);
        dialog = builder.show();
    }

    /**
     * Shows a single OK button using the activity's default theme.
     */
    public void showPermissionDialog(int title, int msg, DialogInterface.OnClickListener handler) {
        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, handler);
        dialog = builder.show();
    }

    /**
     * Shows an indeterminate progress dialog that this helper does not store, so dismissDialog and
     * later show calls leave it open. Pass the returned instance to stopProgressDialog.
     */
    public ProgressDialog showProgressDialog(String title, String msg) {
        System.out.println("showProcessDialog");
        return ProgressDialog.show(activity, title, msg, true);
    }

    /**
     * progressDialog must be non-null.
     */
    public void stopProgressDialog(ProgressDialog progressDialog) {
        System.out.println("stopProcessDialog");
        progressDialog.dismiss();
    }
}
