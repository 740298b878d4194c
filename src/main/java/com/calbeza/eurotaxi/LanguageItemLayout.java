/*
 * Concrete language row view for the chooser list. The constructor registers the view with its own
 * notifier; build then calls onFinishInflate, which inflates the row layout once and notifies that
 * notifier, so onViewChanged binds textView. Only after that sequence can setText be called, which
 * is why rows should come from build.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.widget.TextView;

import com.calbeza.taxi838.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LanguageItemLayout extends LanguageItemView implements OnViewChangedListener {

    private boolean alreadyInflated = false;
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    public LanguageItemLayout(Context context) {
        super(context);
        initHelper();
    }

    /**
     * Calls onFinishInflate right away because the view is created in code, not inflated from XML,
     * so nothing else would trigger binding.
     */
    public static LanguageItemView build(Context context) {
        LanguageItemLayout layout = new LanguageItemLayout(context);
        layout.onFinishInflate();
        return layout;
    }

    @Override
    public void onFinishInflate() {
        // Guards against inflating the layout twice if the framework calls this again after build.
        if (!alreadyInflated) {
            alreadyInflated = true;
            inflate(getContext(), R.layout.single_language_choosing_layout, this);
            notifier.notifyViewChanged(this::findViewById);
        }
        super.onFinishInflate();
    }

    // Registers this view with its own notifier, then restores the previous one.
    private void initHelper() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews views) {
        textView = (TextView) views.findViewById(R.id.languageDescriptionTextView);
    }

}
