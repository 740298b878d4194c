/*
 * Lets a caller build the confirm dialog from a builder that stores the title, message and confirm
 * text as fragment arguments. onCreate copies them back into the ActionDialogFragment fields,
 * which its onCreateDialog then reads.
 */
package com.calbeza.eurotaxi;

import android.os.Bundle;

import org.androidannotations.api.builder.FragmentBuilder;

/**
 * Generated subclass of ActionDialogFragment: its builder puts title, message and confirm text in
 * the arguments, and onCreate reads them back, so they survive recreation.
 */
public final class ConfirmDialogFragment extends ActionDialogFragment {

    public static final String TITLE_ARG = "title";
    public static final String MESSAGE_ARG = "message";
    public static final String CONFIRM_TEXT_ARG = "confirmText";

    public static FragmentBuilder_ newBuilder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, so the fields hold the arguments before the dialog is
        // created. When there are no arguments, the fields keep whatever they already hold.
        injectFragmentArguments_();
        super.onCreate(savedInstanceState);
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            title = args_.getString(TITLE_ARG);
            message = args_.getString(MESSAGE_ARG);
            confirmText = args_.getString(CONFIRM_TEXT_ARG);
        }
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, ConfirmDialogFragment> {

        @Override
        public ConfirmDialogFragment build() {
            ConfirmDialogFragment fragment_ = new ConfirmDialogFragment();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Each setter writes one argument key, so calling a setter twice keeps only the last
         * value. The runnables are not arguments, so the caller sets them on the built fragment.
         */
        public FragmentBuilder_ title(String title) {
            args.putString(TITLE_ARG, title);
            return this;
        }

        public FragmentBuilder_ message(String message) {
            args.putString(MESSAGE_ARG, message);
            return this;
        }

        public FragmentBuilder_ confirmText(String confirmText) {
            args.putString(CONFIRM_TEXT_ARG, confirmText);
            return this;
        }
    }
}
