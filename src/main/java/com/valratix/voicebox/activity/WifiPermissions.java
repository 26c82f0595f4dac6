/*
 * Drives the location permission flow that WifiListActivity needs before it can list Wi-Fi
 * networks. checkLocationPermission reports success at once if both location permissions are held.
 * Otherwise it either hands the activity a PermissionCallback so it can show a rationale first, or
 * requests the permissions directly. The system's answer must be routed back into
 * handlePermissionResult, which reports granted, denied or "never ask again" to the activity. Both
 * request paths use request code 0, the only code handlePermissionResult acts on.
 */
package com.valratix.voicebox.activity;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class WifiPermissions {

    /**
     * Requested together, and hasSelfPermissions counts as granted only when every entry in this
     * array is granted.
     */
    private static final String[] LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    static void checkLocationPermission(WifiListActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, LOCATION_PERMISSIONS)) {
            activity.onLocationPermissionGranted();
        } else {
            // A true rationale answer means the user has denied before, so the activity gets the
            // chance to explain before proceed() or cancel() is called on the callback.
            if (PermissionUtils.shouldShowRequestPermissionRationale(activity, LOCATION_PERMISSIONS)) {
                final PermissionRequest request = new PermissionCallback(activity);
                activity.requestWifiPermission(request);
            } else {
                ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, 0);
            }
        }
    }

    static void handlePermissionResult(WifiListActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 0: {
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onLocationPermissionGranted();
                } else {

                    // Once denied, a false rationale answer is taken to mean the system will no
                    // longer show the prompt, so the activity shows its own dialog instead of a
                    // plain denial.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, LOCATION_PERMISSIONS)) {
                        activity.showNeverAskAgainDialog();
                    } else {
                        activity.onLocationPermissionDenied();
                    }

                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Holds the activity weakly so a pending rationale dialog does not keep it alive; if it has
     * been collected, proceed and cancel both do nothing.
     */
    private static final class PermissionCallback implements PermissionRequest {
        private final WeakReference<WifiListActivity> activityRef;

        private PermissionCallback(WifiListActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            final WifiListActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, 0);
        }

        @Override
        public void cancel() {
            final WifiListActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            activity.onLocationPermissionDenied();
        }
    }


}
