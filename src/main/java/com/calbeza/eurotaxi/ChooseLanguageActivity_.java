/*
 * Builds the language chooser screen on top of LanguageChooserActivity. onCreate fills the error
 * handler and popup controller before the base onCreate runs, then sets the layout. Setting the
 * layout makes the notifier call onViewChanged, which binds the list view and fills it. The static
 * intent methods return a builder that starts this screen from a context or from a platform
 * fragment.
 */
package com.calbeza.eurotaxi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.ListView;

import com.calbeza.eurotaxi.orderpopups.SingletonOrderPopupManager;
import com.calbeza.taxi838.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass of LanguageChooserActivity: injects its collaborators, binds the list and
 * fills it with AppConfig.LANGUAGES.
 */
public final class ChooseLanguageActivity_ extends LanguageChooserActivity implements OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This activity's notifier is current only while init_ and the base onCreate run, so the
        // listener registration in init_ lands on it. The previous notifier is put back
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.language_chooser_layout);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        restErrorHandler = MainRestErrorHandler.getInstance(this);
        orderPopupController = SingletonOrderPopupManager.getInstance(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The activity does not implement HasViews, so its findViewById is passed as a method
        // reference; the layout must already be set or the lookup finds nothing.
        onViewChangedNotifier_.notifyViewChanged(this::findViewById);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        listView = (ListView) hasViews.findViewById(R.id.languageListView);
        // Runs only after listView is assigned, because the list is filled into that view.
        setupLanguageList();
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(android.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {
        private android.app.Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, ChooseLanguageActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), ChooseLanguageActivity_.class);
            fragment_ = fragment;
        }

        /**
         * A builder made from a fragment starts the screen from that fragment, so the result
         * returns to it. A context that is not an activity cannot receive a result, so the screen
         * is started plainly and requestCode is dropped.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragment_ != null) {
                fragment_.startActivityForResult(intent, requestCode, lastOptions);
            } else if (context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }
    }
}
