/*
 * Shows an alert with a message and one button. Builder stores the message and button text as
 * fragment arguments, and onCreateDialog reads them back each time the dialog is built, so both
 * survive recreation. The click action is kept only in a field, so it does not.
 */
package com.calbeza.eurotaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A message with one button; the button runs the action given to setOnButtonClick and closes the
 * dialog.
 */
public class SingleButtonDialogFragment extends DialogFragment {

    private Runnable onButtonClick;

    public static Builder newBuilder() {
        return new Builder();
    }

    public SingleButtonDialogFragment setOnButtonClick(Runnable onButtonClick) {
        this.onButtonClick = onButtonClick;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Needs the arguments to be set, which build does. The keys read here must match the ones
        // the Builder writes.
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(getArguments().getString("buttonText"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When no action is set, a click only closes the dialog, as an alert's
                        // positive button does.
                        if (onButtonClick != null)
                            onButtonClick.run();
                    }
                })
                .create();
    }

    public static class Builder {
        private final Bundle args = new Bundle();

        public Builder setMessage(String message) {
            args.putString("message", message);
            return this;
        }

        public Builder setButtonText(String buttonText) {
            args.putString("buttonText", buttonText);
            return this;
        }

        public SingleButtonDialogFragment build() {
            SingleButtonDialogFragment fragment = new SingleButtonDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
