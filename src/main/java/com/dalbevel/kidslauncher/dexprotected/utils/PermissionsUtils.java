/*
 * Checks and requests runtime permissions for an Activity or a support Fragment. checkPermissions
 * first tests every permission with checkSelfPermissions. When any is missing, requestPermissions
 * either asks at once or, when the system says a rationale is due, shows a snackbar whose OK
 * action asks. The most recent snackbar is kept in sSnackbar so hideSnackbar can dismiss it, and
 * its dismiss callback clears the field. Below Android M every check passes and nothing is
 * requested; the answer to a request reaches the caller's permission result callback, where
 * checkGrantResults reads it.
 */
package com.dalbevel.kidslauncher.dexprotected.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * sSnackbar holds the most recently shown rationale snackbar so hideSnackbar can dismiss it. A
 * newer one replaces the reference; showing it dismisses the older.
 */
public class PermissionsUtils {
    private static Snackbar sSnackbar;

    /**
     * Returns false at the first permission not granted; an empty array, or a device below M where
     * permissions are granted at install, gives true.
     */
    public static boolean checkSelfPermissions(Context context, String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True if any one permission needs a rationale; an empty array or a pre-M device gives false.
     */
    private static boolean shouldShowRequestPermissionsRationale(Activity activity, String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false only when the request goes straight out with no rationale; it returns true
     * when the activity is gone, when a rationale snackbar is shown, when a viewless fragment
     * requests directly, and below M.
     */
    private static boolean requestPermissions(final Fragment fragment, final String[] permissions, final int requestCode, int rationaleRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Activity activity = fragment.getActivity();
            // A fragment not attached to an activity cannot ask, so nothing is requested.
            if (activity == null) {
                return true;
            }
            if (shouldShowRequestPermissionsRationale(activity, permissions)) {
                // Without a view there is nothing to anchor the snackbar to, so the request is
                // made without the rationale.
                if (fragment.getView() == null) {
                    fragment.requestPermissions(permissions, requestCode);
                } else {
                    //Explain the request in a snackbar and ask again from its action
                    sSnackbar = Snackbar.make(fragment.getView(), rationaleRes, Snackbar.LENGTH_INDEFINITE)
                            .setAction(android.R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    fragment.requestPermissions(permissions, requestCode);
                                }
                            }).setCallback(new Snackbar.Callback() {
                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {
                                    super.onDismissed(snackbar, event);
                                    // Clearing the reference stops hideSnackbar from touching a
                                    // dismissed snackbar and stops the static field from keeping
                                    // the view alive. A newer snackbar that replaced this one
                                    // stays referenced.
                                    if (sSnackbar == snackbar) sSnackbar = null;
                                }
                            });
                    sSnackbar.show();
                }
            } else {
                fragment.requestPermissions(permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    /**
     * dismiss runs the onDismissed callback, which clears sSnackbar while it still points at this
     * snackbar.
     */
    public static void hideSnackbar() {
        if (sSnackbar != null) {
            sSnackbar.dismiss();
        }
    }

    /**
     * Same flow as the Fragment version, anchored on the activity's content view and using
     * ActivityCompat, which delivers the result to the activity.
     */
    private static boolean requestPermissions(final Activity activity, final String[] permissions, final int requestCode, int rationaleRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (shouldShowRequestPermissionsRationale(activity, permissions)) {
                //Explain the request in a snackbar and ask again from its action
                View view = activity.findViewById(android.R.id.content);
                if (view == null) {
                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                } else {
                    sSnackbar = Snackbar.make(view, rationaleRes, Snackbar.LENGTH_INDEFINITE)
                            .setAction(android.R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        ActivityCompat.requestPermissions(activity, permissions, requestCode);
                                    }
                                }
                            }).setCallback(new Snackbar.Callback() {
                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {
                                    super.onDismissed(snackbar, event);
                                    if (sSnackbar == snackbar) sSnackbar = null;
                                }
                            });
                    sSnackbar.show();
                }
            } else {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when everything is already granted; otherwise it returns what
     * requestPermissions returns, so false means a system request was just made and the answer
     * will come in the callback.
     */
    public static boolean checkPermissions(Fragment fragment, String[] permissions, int requestCode,
                                           int rationaleRes) {
        if (!checkSelfPermissions(fragment.getContext(), permissions)) {
            return requestPermissions(fragment, permissions, requestCode, rationaleRes);
        }
        return true;
    }

    /**
     * Activity counterpart of the method above, with the same return values.
     */
    public static boolean checkPermissions(Activity activity, String[] permissions, int requestCode,
                                           int rationaleRes) {
        if (!checkSelfPermissions(activity, permissions)) {
            return requestPermissions(activity, permissions, requestCode, rationaleRes);
        }
        return true;
    }

    /**
     * An empty results array, which an interrupted request produces, counts as not granted.
     */
    public static boolean checkGrantResults(int[] grantResults) {
        // For example {GRANTED, GRANTED} gives true, while {GRANTED, DENIED} stops at the second
        // entry and gives false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return grantResults.length > 0;
    }
}
