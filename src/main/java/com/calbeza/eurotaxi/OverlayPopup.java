/*
 * Shows a message with an OK button in a system-alert window drawn over other apps. show checks
 * the overlay permission, then replacePopup removes any popup this instance is showing, inflates a
 * new view, adds it sized to 90% of the display and registers configReceiver. On a configuration
 * change the receiver recomputes the size for the new display, and tapping OK removes the window
 * and unregisters the receiver. The colours and permissionHelper are not set here and must be
 * supplied before show.
 */
package com.calbeza.eurotaxi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbeza.eurotaxi.utils.Logger;
import com.calbeza.eurotaxi.utils.TaxiButton;
import com.calbeza.taxi838.R;

public class OverlayPopup {

    private static final String TAG = OverlayPopup.class.getCanonicalName();

    /**
     * Static, so one value is shared by all popups and set by ColoredOverlayPopup on each
     * creation.
     */
    public static int lightBlueColor;
    public static int orangeColor;
    Context context;
    WindowManager windowManager;
    public RelativeLayout popupView;
    String message;
    boolean highlighted;
    /**
     * Stays null in this constructor; show dereferences it, so a subclass or caller must assign it
     * first.
     */
    PermissionChecker permissionHelper;

    public BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                if(popupView != null && windowManager != null) {
                    try {
                        // The display size swaps on rotation, so the window is laid out again with
                        // fresh margins instead of keeping the old width and height.
                        windowManager.updateViewLayout(popupView, createLayoutParams());
                    }
                    catch(IllegalArgumentException e) {
                        Logger.error(TAG, "LayoutParams is null:" + (createLayoutParams() == null) + "\n" +
                                "is windowManager parent of currentLayout:" + (popupView.getParent() == windowManager), e);
                    }

                }
            }
        }
    };

    public OverlayPopup(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    private void createPopupView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's own layout params are ignored and the window size
        // comes only from createLayoutParams.
        popupView = (RelativeLayout) inflater.inflate(R.layout.popup_notification_layout, null);

        TextView messageTextView = (TextView) popupView.findViewById(R.id.messageTextView);
        messageTextView.setText(message);
        TaxiButton okButton = (TaxiButton) popupView.findViewById(R.id.ok_in_popup);
        if(highlighted)
            okButton.setBackgroundColor(lightBlueColor);
        else
            okButton.setBackgroundColor(orangeColor);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // If removeView throws, the unregister call is skipped as well and the error
                    // is only logged.
                    windowManager.removeView(popupView);
                    context.unregisterReceiver(configReceiver);
                }
                catch(IllegalArgumentException e) {
                    Logger.error(TAG, "Error removing view from WindowsManager", e);
                }
            }
        });

    }

    private WindowManager.LayoutParams createLayoutParams() {
        // Example: a 1080 x 1920 display gives margins of 1080*5/100 = 54 and 1920*5/100 = 96, so
        // the centred window is 972 x 1728; integer division drops any fraction.
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // Not focusable and not touch-modal, so keys and touches outside the window go to whatever
        // is behind it; it also turns the screen on and shows over the lock screen.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity= Gravity.CENTER;
        // leave a 5% margin on each side of the screen
        int horizontalMargin = width*5/100;
        int verticalMargin = height*5/100;
        layoutParams.width = width - horizontalMargin*2;
        layoutParams.height = height - verticalMargin*2;
        return layoutParams;

    }

    public void show() {
        // Without permission only a toast is shown; the popup is not queued or retried.
        if(permissionHelper.canDrawOverlays())
            replacePopup();
        else
            Toast.makeText(context, context.getString(R.string.need_overlay_permission_message), Toast.LENGTH_LONG).show();
    }

    private void replacePopup() {
        // isShown is false for a view never added or already removed by OK, so only a window still
        // on screen is removed here.
        if(popupView != null && popupView.isShown()) {
            windowManager.removeView(popupView);
            try {
                context.unregisterReceiver(configReceiver);
            }
            catch(IllegalArgumentException e) {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered, so that case is logged and the new popup still appears.
                Logger.warning(TAG, "rotationReceiver in not registered yet", e);
            }
        }

        createPopupView();
        windowManager.addView(popupView, createLayoutParams());
        // Registered for each window shown, and unregistered again when OK is tapped or when the popup is replaced.
        context.registerReceiver(configReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
    }


}
