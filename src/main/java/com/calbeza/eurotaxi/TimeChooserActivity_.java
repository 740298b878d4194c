/*
 * Extends MainActivity and reads the orderId and preOrderOption extras into its fields on creation
 * and whenever setIntent supplies a new intent. The static intent builder writes the same keys, so
 * a caller chains orderId and preOrderOption and then starts the activity.
 */
package com.calbeza.eurotaxi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;

/**
 * Generated subclass of the time chooser: injects the orderId and preOrderOption extras before
 * MainActivity.onCreate reads them.
 */
public final class TimeChooserActivity_ extends MainActivity {

    public static final String ORDER_ID_EXTRA = "orderId";
    public static final String PRE_ORDER_OPTION_EXTRA = "preOrderOption";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        injectExtras_();
        super.onCreate(savedInstanceState);
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            // A missing key leaves the field as it was; getLong is reached only when the key
            // exists, so no default 0 is written.
            if (extras_.containsKey(ORDER_ID_EXTRA)) {
                orderId = extras_.getLong(ORDER_ID_EXTRA);
            }
            if (extras_.containsKey(PRE_ORDER_OPTION_EXTRA)) {
                // This is an unchecked cast: a serializable of another type under this key throws
                // ClassCastException.
                preOrderOption = (PreOrderOption) extras_.getSerializable(PRE_ORDER_OPTION_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, TimeChooserActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Only an Activity context can receive the result; any other context just starts the
            // activity, and requestCode is ignored.
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

        public IntentBuilder_ orderId(long orderId) {
            return super.extra(ORDER_ID_EXTRA, orderId);
        }

        public IntentBuilder_ preOrderOption(PreOrderOption preOrderOption) {
            return super.extra(PRE_ORDER_OPTION_EXTRA, preOrderOption);
        }
    }
}
