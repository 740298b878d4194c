package com.calbeza.eurotaxi;

import android.content.Context;
import android.widget.TextView;

import com.calbeza.taxi838.R;

public final class LanguageItemLayout extends LanguageItemView implements org.a.a.c.a_2, org.a.a.c.b_2 {

    private boolean alreadyInflated = false;
    private final org.a.a.c.c_2 notifier = new org.a.a.c.c_2();

    public LanguageItemLayout(Context context) {
        super(context);
        initHelper();
    }

    /**
     * Created in code, so inflation is triggered by hand here.
     */
    public static LanguageItemView build(Context context) {
        LanguageItemLayout layout = new LanguageItemLayout(context);
        layout.onFinishInflate();
        return layout;
    }

    @Override
    public void onFinishInflate() {
        // The guard keeps the layout from being inflated a second time.
        if (!alreadyInflated) {
            alreadyInflated = true;
            inflate(getContext(), R.layout.single_language_choosing_layout, this);
            notifier.a((org.a.a.c.a_2) this);
        }
        super.onFinishInflate();
    }

    // Registers this view with its own notifier, then restores the previous one.
    private void initHelper() {
        org.a.a.c.c_2 previousNotifier = org.a.a.c.c_2.a(notifier);
        org.a.a.c.c_2.a((org.a.a.c.b_2) this);
        org.a.a.c.c_2.a(previousNotifier);
    }

    @Override
    public void a(org.a.a.c.a_2 views) {
        textView = (TextView) views.findViewById(R.id.languageDescriptionTextView);
    }

}
