/*
 * Checks and requests the runtime permissions in a fixed list, and separately checks the
 * draw-over-other-apps permission that OverlayPopup needs. Missing permissions are gathered by
 * getMissingPermissions and requested together through an activity, while the overlay permission
 * is granted on a settings screen opened by openOverlayPermissionSettings.
 */
package com.calbeza.eurotaxi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionChecker {

    Context context;

    List<String> permissions = Arrays.asList(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE
    );

    public PermissionChecker(Context context) {
        this.context = context;
    }

    public void requestMissingPermissions(Activity activity) {
        String[] missingPermissions = getMissingPermissions();
        // No dialog is shown when everything is already granted.
        if (missingPermissions.length > 0) {
            // The result reaches the activity's onRequestPermissionsResult with request code 537.
            ActivityCompat.requestPermissions(activity, missingPermissions, 537);
        }

    }

    public String[] getMissingPermissions() {
        List<String> missedPermissions = new ArrayList<String>();
        for (String p : permissions) {
            // checkSelfPermission returns only GRANTED or DENIED, so anything not DENIED counts as
            // granted.
            boolean granted = ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_DENIED;
            if (!granted)
                missedPermissions.add(p);
        }

        String[] missedPermissionsArray = new String[missedPermissions.size()];
        missedPermissionsArray = missedPermissions.toArray(missedPermissionsArray);
        return missedPermissionsArray;
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(String permission, Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, 1);

    }

    boolean canDrawOverlays() {
        // Before API 23 the overlay permission is granted at install time, so no check is needed.
        if (Build.VERSION.SDK_INT < 23)
            return true;
        else
            return Settings.canDrawOverlays(context);
    }

    void openOverlayPermissionSettings() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        // NEW_TASK lets a non-activity context, such as the application context the shared
        // instance holds, start the settings screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
