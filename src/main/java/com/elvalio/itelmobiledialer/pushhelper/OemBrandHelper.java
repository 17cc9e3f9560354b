/*
 * Holds a static table of device brands that have a vendor screen for keeping apps running, and
 * checks whether the current device has that screen. The static block fills brandInfoMap and
 * protectedBrands once, at class load. ProtectedAppDialog reads the same map to build its dialog
 * text and intent.
 */
package com.elvalio.itelmobiledialer.pushhelper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class OemBrandHelper {

    public static String SYMPHONY = "SYMPHONY";
    public static String HUAWEI = "HUAWEI";
    public static String XIAOMI = "XIAOMI";
    public static String MEIZU = "MEIZU";

    /**
     * Keyed by the upper-case brand constants, which is the same form hasSettingsActivity derives
     * from Build.BRAND.
     */
    public static HashMap<String, BrandInfo> brandInfoMap = new HashMap<>();
    /**
     * Only brands listed here are checked. SYMPHONY has a map entry but is absent from this list,
     * so hasSettingsActivity returns false on such a device.
     */
    public static ArrayList<String> protectedBrands = new ArrayList<>();
    public static ArrayList<String> redmiModels = new ArrayList<>();

    static {
        BrandInfo symphonyInfo = new BrandInfo();
        symphonyInfo.brand = SYMPHONY;
        // Each message is a format string. ProtectedAppDialog fills %s with the app name, and %n
        // adds a line break.
        symphonyInfo.message = "%s requires to be enabled in 'Smart Clean up' to function properly.%n";
        symphonyInfo.label = "Smart Clean";
        symphonyInfo.packageName = "com.android.settings";
        symphonyInfo.activityName = "com.android.settings.fuelgauge.PowerUsageSummary";
        brandInfoMap.put(SYMPHONY, symphonyInfo);

        BrandInfo huawei = new BrandInfo();
        huawei.brand = HUAWEI;
        huawei.message = "%s requires to be enabled in 'Protected App' to function properly.%n";
        huawei.label = "Protected App";
        huawei.packageName = "com.huawei.systemmanager";
        huawei.activityName = "com.huawei.systemmanager.optimize.process.ProtectActivity";
        brandInfoMap.put(HUAWEI, huawei);

        BrandInfo xiaomi = new BrandInfo();
        xiaomi.brand = XIAOMI;
        xiaomi.message = "%s requires to be enabled in 'Auto Start' to function properly.%n";
        xiaomi.label = "Auto Start";
        xiaomi.packageName = "com.miui.securitycenter";
        xiaomi.activityName = "com.miui.permcenter.autostart.AutoStartManagementActivity";
        brandInfoMap.put(XIAOMI, xiaomi);

        BrandInfo meizu = new BrandInfo();
        meizu.brand = MEIZU;
        meizu.message = "%s requires to be enabled in 'Permissions'->'Run in Background' to function properly.%n";
        meizu.label = "Set Permission";
        meizu.packageName = "com.meizu.safe";
        meizu.activityName = "com.meizu.safe.SecurityMainActivity";
        brandInfoMap.put(MEIZU, meizu);

        protectedBrands.add(HUAWEI);
        protectedBrands.add(XIAOMI);
        protectedBrands.add(HUAWEI);
        protectedBrands.add(MEIZU);
        redmiModels.add("Redmi 3S");
        redmiModels.add("Redmi Note 3");

    }

    /**
     * Returns true only when the upper-cased Build.BRAND is in protectedBrands and the package
     * manager resolves that brand's explicit component. A device of a listed brand that lacks the
     * vendor app therefore gets false.
     */
    public static boolean hasSettingsActivity(Context context) {
        // Locale.ROOT keeps the upper-casing independent of the device language, so "xiaomi"
        // becomes "XIAOMI" on every locale.
        String brand = Build.BRAND.toUpperCase(Locale.ROOT);
        Log.e("push: "," brand" + brand);
        boolean protectedApp = protectedBrands.contains(brand);

        if (!protectedApp) {
            return false;
        }
        BrandInfo brandInfo = brandInfoMap.get(brand);

        Intent intent = new Intent();
        intent.setComponent(new ComponentName(brandInfo.packageName, brandInfo.activityName));
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which are the
        // ones startActivity can launch.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean hasActivity = list.size() > 0;
        Log.e("push", " " + hasActivity);

        return hasActivity;
    }

}
