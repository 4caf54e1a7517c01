package com.solbetra.firekiosk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;

/**
 * How far this tablet is locked down: device owner, default Home app, lock task mode and
 * immersive full screen.
 */
public final class Lockdown {

    private Lockdown() {
    }

    public static boolean isDeviceOwner(Context context) {
        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm != null && dpm.isDeviceOwnerApp(context.getPackageName());
    }

    /** True when the HOME intent resolves to this app. */
    public static boolean isDefaultHome(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager()
                .resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null
                && context.getPackageName().equals(info.activityInfo.packageName);
    }

    /** Opens the system settings where the default Home app is chosen. */
    public static void openHomeSettings(Context context) {
        try {
            context.startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    /** Hides the system bars until the user swipes them in. */
    public static void applyImmersive(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * Enters lock task mode. As device owner the app first allows itself as a lock-task package,
     * so the lock is fully enforced; otherwise this is screen pinning.
     */
    public static void enterLockTask(Activity activity) {
        if (isInLockTask(activity)) {
            return;
        }
        if (isDeviceOwner(activity)) {
            DevicePolicyManager dpm =
                    (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
            dpm.setLockTaskPackages(new ComponentName(activity, KioskAdminReceiver.class),
                    new String[] {activity.getPackageName()});
        }
        activity.startLockTask();
    }

    public static void exitLockTask(Activity activity) {
        if (isInLockTask(activity)) {
            activity.stopLockTask();
        }
    }

    private static boolean isInLockTask(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }
}
