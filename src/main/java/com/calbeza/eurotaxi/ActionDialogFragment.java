package com.calbeza.eurotaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A dialog with a title, a message and one confirming button. onConfirm runs when that button is
 * tapped; onDismiss runs when the dialog closes any other way. The runnables do not survive
 * recreation, so the owner attaches them again.
 */
public class ActionDialogFragment extends DialogFragment {

    String title;
    String message;
    String confirmText;
    private Runnable onConfirm;
    private Runnable onDismiss;
    private boolean confirmed;

    public ActionDialogFragment setOnConfirm(Runnable onConfirm) {
        this.onConfirm = onConfirm;
        return this;
    }

    public ActionDialogFragment setOnDismiss(Runnable onDismiss) {
        this.onDismiss = onDismiss;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmed = true;
                        if (onConfirm != null)
                            onConfirm.run();
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!confirmed && onDismiss != null)
            onDismiss.run();
    }
}
