/*
 * Turns the app's stored Knox preferences into device restrictions through the Knox enterprise
 * APIs, and reports the device's Knox API level and version. applyKnoxSettings is the entry point.
 * It checks that Knox is present and that the app holds a device owner, device admin or profile
 * owner role, and confirms the license with a probe call. It then pushes restriction, battery
 * whitelist, auto-start, APN and kiosk settings, each group guarded so one failure does not stop
 * the others. The static isLicensed flag is set only after the probe succeeds, and a stored
 * knoxSettingsApplied preference remembers whether restrictions are in force so a later call can
 * lift them once.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.net.apn.ApnSettings;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import de.vellenix.fully.FullyActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds only static members, so every caller in the process shares the same license flag and
 * version table.
 */
public abstract class KnoxHelper {

    /**
     * In this class it becomes true only when the probe in activateKnoxLicense succeeds;
     * applyKnoxSettings then skips the probe, and isKnoxCustomSystemEnabled requires it.
     */
    public static boolean isLicensed = false;
    public static String licenseKey = null;
    public static String licenseMessage = null;

    /**
     * Maps a Knox API level (an Integer key, boxed from the int the SDK returns) to its version
     * label; the static initializer below fills it before any method can read it.
     */
    public static final HashMap knoxVersionMap = new HashMap();

    /**
     * Checks the license by making a real restriction call: if the SDK rejects it, an exception or
     * error is thrown and the method returns false without touching isLicensed, otherwise it sets
     * isLicensed and returns true.
     */
    public static boolean activateKnoxLicense(Context context){
        try {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context.getApplicationContext());
            RestrictionPolicy restrictionPolicy = edm.getRestrictionPolicy();
            // Reads the current camera state and writes the same value back, so the device is not
            // changed; only whether the call succeeds matters.
            restrictionPolicy.setCameraState(restrictionPolicy.isCameraEnabled(false));
            Log.d("b72", "KNOX License seems to be active");
            isLicensed = true;
            return true;
        } catch (Exception | Error e) {
            // Error is caught as well as Exception, so a missing SDK class or method also reads as
            // not licensed instead of crashing the caller.
            Log.d("b72", "KNOX License seems to be not active");
            Log.w("b72", e.getClass()+": "+e.getMessage());
            return false;
        }
    }

    /**
     * Asks a remote endpoint for a license key and returns the string stored under apiKey in its
     * JSON reply. It returns null when the request yields no response, or when the reply is not
     * valid JSON, in which case the parse error is logged.
     */
    public static String fetchLicenseKey(Context context, String apiKey) {
        String API_URL = "https://api.vendor.example/api/get_knox_license_key.php";
        // Request fields are the build type, an app id, this app's package name and a fixed number
        // sent as versionCode.
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("type", "release");
        data.put("appid", "1");
        data.put("pkg", context.getPackageName());
        data.put("versionCode", String.valueOf(101509));

        String response = HttpUtils.fetchUrl(API_URL, data, 8000, 8000, 3);

        // A null response ends the method with null before any JSON parsing is tried.
        if (response == null) {
            return null;
        }
        try {
            JSONObject jObject = new JSONObject(response);
            // The lookup key is the caller's apiKey and the fallback passed is null.
            return AppUtils.getJsonString(jObject, apiKey, null);
        } catch (Exception e) {
            LogHelper.logException(e, new StringBuilder("Failed to parse license key JSON due to "), "b72");
        }
        return null;
    }


    /**
     * Must be given the running activity, because its modeController decides whether
     * mode-dependent restrictions are active. Almost every setting is computed as allowed =
     * !disableOption || !knoxToEnable, so when knoxToEnable is false all listed features are
     * re-allowed; this is how restrictions applied earlier are lifted.
     */
    public static void applyKnoxSettings(FullyActivity context) {
        // prefs gives direct access to keys read below without a getter, such as
        // knoxSettingsApplied.
        AppSettings appSettings = new AppSettings(context, (byte) 24);
        PreferenceStore prefs = (PreferenceStore) appSettings.prefs;

        // Exit in case of no Knox support or device not managed by DeviceAdmin
        if (!isKnoxAvailable() || (!DeviceInfo.isDeviceOwner(context) && !DeviceInfo.isDeviceAdmin(context) && !DeviceInfo.isProfileOwner(context))) {
            Log.d("b72", "Knox Settings not applied as Knox not available or no device admin permission granted");
            return;
        }

        // Restrictions should be in force only when Knox is switched on and, if they are tied to a
        // mode, that mode is active. Example: enabled true, mode-dependent true, mode inactive
        // gives false.
        boolean knoxToEnable = appSettings.isKnoxEnabled() && (!appSettings.isKnoxModeDependent() || context.modeController.isActive());
        // Changes are still pushed when knoxToEnable is false but the applied flag is set, so
        // earlier restrictions get lifted once; with both false nothing is touched.
        boolean knoxToChange = knoxToEnable || prefs.getBoolean("knoxSettingsApplied", false);
        Log.d("b72", "applyKnoxSettings: isLicensed=" + isLicensed+" knoxToEnable="+knoxToEnable+" knoxToChange="+knoxToChange);
        // Short-circuit order matters: the probe runs only when Knox is enabled and isLicensed is
        // still false. When Knox is disabled in settings this branch is taken even without a
        // license, and the inner isLicensed check then skips all changes; only an enabled but
        // unlicensed setup falls through to the activator in the else branch.
        if (!appSettings.isKnoxEnabled() || isLicensed || activateKnoxLicense(context)) {
            // isLicensed is read again here because activateKnoxLicense may have just set it.
            if (isLicensed && knoxToChange) {
                Log.d("b72", "Changing Knox settings...");
                try {
                    EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context.getApplicationContext());

                    try {
                        RestrictionPolicy restrictionPolicy = edm.getRestrictionPolicy();
                        // Example: with camera disabling on and knoxToEnable true, setCameraState
                        // receives false and blocks the camera; once knoxToEnable turns false the
                        // same line passes true and re-enables it.
                        restrictionPolicy.setCameraState(!appSettings.isKnoxDisableCamera() || !knoxToEnable);
                        restrictionPolicy.setScreenCapture(!appSettings.isKnoxDisableScreenCapture() || !knoxToEnable);
                        // This option is read straight from the preference store with a false
                        // default rather than through a getter.
                        restrictionPolicy.allowStatusBarExpansion(!prefs.getBoolean("knoxDisableStatusBar", false) || !knoxToEnable);
                        restrictionPolicy.allowSafeMode(!appSettings.isKnoxDisableSafeMode() || !knoxToEnable);
                        restrictionPolicy.allowUsbHostStorage(!appSettings.isKnoxDisableUsbHostStorage() || !knoxToEnable);
                        restrictionPolicy.setUsbMediaPlayerAvailability(!appSettings.isKnoxDisableUsbMediaPlayer() || !knoxToEnable);
                        restrictionPolicy.allowOTAUpgrade(!appSettings.isKnoxDisableOtaUpgrade() || !knoxToEnable);
                        restrictionPolicy.allowAirplaneMode(!appSettings.isKnoxDisableAirplaneMode() || !knoxToEnable);
                        restrictionPolicy.allowAndroidBeam(!appSettings.isKnoxDisableAndroidBeam() || !knoxToEnable);
                        restrictionPolicy.allowAudioRecord(!appSettings.isKnoxDisableAudioRecord() || !knoxToEnable);
                        restrictionPolicy.allowBluetooth(!appSettings.isKnoxDisableBluetooth() || !knoxToEnable);
                        restrictionPolicy.allowClipboardShare(!appSettings.isKnoxDisableClipboardShare() || !knoxToEnable);
                        restrictionPolicy.allowDeveloperMode(!appSettings.isKnoxDisableDeveloperMode() || !knoxToEnable);
                        restrictionPolicy.allowFactoryReset(!appSettings.isKnoxDisableFactoryReset() || !knoxToEnable);
                        restrictionPolicy.allowFirmwareRecovery(!appSettings.isKnoxDisableFirmwareRecovery() || !knoxToEnable);
                        restrictionPolicy.allowGoogleAccountsAutoSync(!appSettings.isKnoxDisableGoogleAccountsAutoSync() || !knoxToEnable);
                        restrictionPolicy.allowGoogleCrashReport(!appSettings.isKnoxDisableGoogleCrashReport() || !knoxToEnable);
                        restrictionPolicy.allowPowerOff(!appSettings.isKnoxDisablePowerOff() || !knoxToEnable);
                        restrictionPolicy.allowPowerSavingMode(!appSettings.isKnoxDisablePowerSavingMode() || !knoxToEnable);
                        restrictionPolicy.allowSDCardWrite(!appSettings.isKnoxDisableSdCardWrite() || !knoxToEnable);
                        restrictionPolicy.allowSettingsChanges(!appSettings.isKnoxDisableSettingsChanges() || !knoxToEnable);
                        restrictionPolicy.allowVideoRecord(!appSettings.isKnoxDisableVideoRecord() || !knoxToEnable);
                        restrictionPolicy.allowVpn(!appSettings.isKnoxDisableVpn() || !knoxToEnable);
                        restrictionPolicy.allowWiFi(!appSettings.isKnoxDisableWifi() || !knoxToEnable);
                        restrictionPolicy.allowWifiDirect(!appSettings.isKnoxDisableWifiDirect() || !knoxToEnable);

                        // The same allow pattern, applied through the set-style calls.
                        restrictionPolicy.setAllowNonMarketApps(!appSettings.isKnoxDisableNonMarketApps() || !knoxToEnable);
                        restrictionPolicy.setBackup(!appSettings.isKnoxDisableBackup() || !knoxToEnable);
                        restrictionPolicy.setCellularData(!appSettings.isKnoxDisableCellularData() || !knoxToEnable);
                        restrictionPolicy.setClipboardEnabled(!appSettings.isKnoxDisableClipboard() || !knoxToEnable);
                        restrictionPolicy.setHeadphoneState(!appSettings.isKnoxDisableHeadphones() || !knoxToEnable);
                        restrictionPolicy.setMicrophoneState(!appSettings.isKnoxDisableMicrophone() || !knoxToEnable);
                        restrictionPolicy.setUsbDebuggingEnabled(!appSettings.isKnoxDisableUsbDebugging() || !knoxToEnable);

                        restrictionPolicy.setBluetoothTethering(!appSettings.isKnoxDisableBluetoothTethering() || !knoxToEnable);
                        restrictionPolicy.setUsbTethering(!appSettings.isKnoxDisableUsbTethering() || !knoxToEnable);
                        restrictionPolicy.setWifiTethering(!appSettings.isKnoxDisableWifiTethering() || !knoxToEnable);
                    } catch (SecurityException | UnsupportedOperationException | NoSuchMethodError e) {
                        // A security, unsupported or missing-method failure stops only the
                        // remaining calls of this block; the message is shown and logged, and the
                        // later groups still run.
                        String msg = "Failed to apply Knox restrictions due to " + e;
                        AppUtils.showMessage(context, msg);
                        Log.w("b72", msg);
                    }
                    try {
                        // Roaming and multi-user each sit in their own try, so their failures are
                        // ignored silently and do not affect the rest.
                        edm.getRoamingPolicy().setRoamingData(!appSettings.isKnoxDisableRoamingData() || !knoxToEnable);
                    } catch (SecurityException | UnsupportedOperationException | NoSuchMethodError e) {
                    }
                    try {
                        edm.getMultiUserManager().allowMultipleUsers(!appSettings.isKnoxDisableMultiUser() || !knoxToEnable);
                    } catch (SecurityException | UnsupportedOperationException | NoSuchMethodError e) {
                    }

                    // Battery Optimization Whitelist
                    ArrayList<String> batteryWhitelist = new ArrayList<>(Arrays.asList(AppUtils.splitLines(appSettings.getKnoxBatteryWhitelist())));
                    // Reconciles the device battery whitelist with the configured list, one
                    // package per line, only when the app-management permission is held.
                    if (hasEnterprisePermission("com.samsung.android.knox.permission.KNOX_APP_MGMT")) {
                        try {
                            ApplicationPolicy appPolicy = edm.getApplicationPolicy();
                            List<String> applicationList = appPolicy.getPackagesFromBatteryOptimizationWhiteList();
                            // For each whitelisted package, one that is configured is dropped from
                            // batteryWhitelist so it is not added again. One that is not
                            // configured is removed from the device list, except this app's own
                            // package, which stays whitelisted.
                            for (String packageName: applicationList) {
                                if (batteryWhitelist.contains(packageName)) {
                                    batteryWhitelist.remove(packageName);
                                } else {
                                    if (!packageName.equals(context.getPackageName())) {
                                        Log.i("b72", "KNOX Battery remove from whitelist: " + packageName);
                                        appPolicy.removePackageFromBatteryOptimizationWhiteList(new AppIdentity(packageName, null));
                                    }
                                }
                            }
                            // What remains are configured packages missing from the device list.
                            // Example: the device has A and B and the config lists B and C, so A
                            // is removed, B is kept and C is added.
                            for (String packageName: batteryWhitelist) {
                                Log.i("b72", "KNOX Battery add to whitelist: "+packageName);
                                appPolicy.addPackageToBatteryOptimizationWhiteList(new AppIdentity(packageName, null));
                            }
                        } catch (SecurityException | UnsupportedOperationException | NoSuchMethodError e) {
                        }
                    }

                    // Force auto start
                    if (hasEnterprisePermission("com.samsung.android.knox.permission.KNOX_CUSTOM_SYSTEM")) {
                        try {
                            // Sends 1 only when force auto start is configured and knoxToEnable is
                            // true, otherwise 0, so lifting restrictions also turns it off.
                            int result = CustomDeviceManager.getInstance().getSystemManager().setForceAutoStartUpState(appSettings.getKnoxForceAutoStart() && knoxToEnable ? 1 : 0);
                            // A result of 0 counts as success; -6 is reported as unsupported, and
                            // any other code is shown with its value.
                            if (result != 0) {
                                if (result == -6) {
                                    AppUtils.showMessage(context, "KNOX Force auto-start feature not supported");
                                } else {
                                    AppUtils.showMessage(context, "KNOX Force Auto-start feature failed " + result);
                                }
                            }
                        } catch (SecurityException e) {
                            Log.w("b72", "SecurityException:" + e);
                        } catch (UnsupportedOperationException | NoSuchMethodError e) {
                            Log.w("b72", "setForceAutoStartUpState: " + e.getMessage());
                        }
                    }

                    // Apply APN settings
                    if (hasEnterprisePermission("com.samsung.android.knox.permission.KNOX_APN")) {
                        try {
                            // Each line of the trimmed APN config describes one APN as key=value
                            // pairs separated by semicolons, e.g.
                            // name=Office;apn=net;preferred=true.
                            ArrayList<String> apnConfigList = new ArrayList<>(Arrays.asList(AppUtils.splitLines(appSettings.getKnoxApnConfig().trim())));
                            ApnSettingsPolicy apnSettingsPolicy = edm.getApnSettingsPolicy();
                            List<ApnSettings> existingApnList = apnSettingsPolicy.getApnList();
                            // Holds the id of the last line marked preferred that was saved
                            // successfully; it stays null if there was none.
                            Long defaultApnId = null;

                            // Set once any line was updated or created, and it gates both the
                            // deletion of leftover APNs and the preferred switch, so a config
                            // whose lines are all skipped leaves existing APNs in place.
                            boolean preferredApnToApply = false;
                            for (String apnConfigString : apnConfigList) {
                                Log.i("b72", "apnConfigString: " + apnConfigString);
                                HashMap<String, String> m = AppUtils.parseToMap(apnConfigString, ";", "=");
                                // A name is required because matching against existing APNs is
                                // done by name.
                                if (!m.containsKey("name") || m.get("name").isEmpty()) {
                                    String msg = "Ignore APN config line without name "+ apnConfigString;
                                    Log.w("b72", msg);
                                    AppUtils.showMessage(context, msg);
                                    continue;
                                }
                                ApnSettings apnSettings = new ApnSettings();
                                apnSettings.name = m.get("name");
                                // Type falls back to "default" when absent; the other fields stay
                                // unset unless given.
                                if (m.containsKey("type")) apnSettings.type = m.get("type"); else apnSettings.type = "default";
                                if (m.containsKey("protocol")) apnSettings.protocol = m.get("protocol");
                                if (m.containsKey("roamingProtocol")) apnSettings.roamingProtocol = m.get("roamingProtocol");
                                if (m.containsKey("apn")) apnSettings.apn = m.get("apn");
                                if (m.containsKey("mcc")) apnSettings.mcc = m.get("mcc");
                                if (m.containsKey("mnc")) apnSettings.mnc = m.get("mnc");

                                boolean setAsPreferred = false;
                                // Only the exact lowercase string "true" marks an APN as
                                // preferred.
                                if (m.containsKey("preferred") && m.get("preferred").equals("true")) {
                                    setAsPreferred = true;
                                }

                                boolean apnUpdated = false;
                                if (existingApnList != null) {
                                    for (ApnSettings existingApn: existingApnList) {
                                        // Match is by exact name; the first existing APN with that
                                        // name is reused by copying its id into the new settings,
                                        // so the update targets it.
                                        if (existingApn.name.equals(apnSettings.name)) {
                                            Log.d("b72", "Updating existing APN "+apnSettings.name);
                                            apnSettings.id = existingApn.id;
                                            apnSettingsPolicy.updateApnSettings(apnSettings);
                                            if (apnSettingsPolicy.updateApnSettings(apnSettings)) {
                                                if (setAsPreferred) defaultApnId = existingApn.id;
                                                Log.d("b72", "Successfully updated APN " + existingApn.name);
                                            } else {
                                                String msg = "Failed to update existing APN " + apnSettings.name;
                                                AppUtils.showMessage(context, msg);
                                                Log.w("b72", msg);
                                            }
                                            // APNs left in the list afterwards get removed
                                            existingApnList.remove(existingApn);
                                            // preferredApnToApply is set even if the update
                                            // reported failure, but defaultApnId is taken only
                                            // after a successful update; the break right after the
                                            // removal ends the inner loop.
                                            apnUpdated = true;
                                            preferredApnToApply = true;
                                            break;
                                        }
                                    }
                                }
                                if (!apnUpdated) {
                                    Log.d("b72", "Adding new APN "+apnSettings.name);
                                    long id = apnSettingsPolicy.createApnSettings(apnSettings);
                                    // createApnSettings returns -1 on failure and otherwise the
                                    // new APN id.
                                    if (id != -1) {
                                        if (setAsPreferred) defaultApnId = id;
                                        Log.i("b72", "Successfully created APN for "+apnSettings.name+" ID: "+id);
                                        preferredApnToApply = true;
                                    } else {
                                        String msg = "Failed to add new APN "+apnSettings.name;
                                        AppUtils.showMessage(context, msg);
                                        Log.w("b72", msg);
                                    }
                                }
                            }

                            // Only existing APNs never matched by name are left here, so they are
                            // deleted. Example: existing Office and Old with a config naming only
                            // Office deletes Old.
                            if (preferredApnToApply && existingApnList != null) {
                                for (ApnSettings apn: existingApnList) {
                                    Log.d("b72", "Remove APN " + apn.name);
                                    if (!apnSettingsPolicy.deleteApn(apn.id)) {
                                        String msg = "Failed to remove existing APN " + apn.name;
                                        AppUtils.showMessage(context, msg);
                                        Log.w("b72", msg);
                                    } else {
                                        Log.d("b72", "Successfully removed APN " + apn.name);
                                    }
                                }
                            }

                            // Logs the current preferred APN before switching to defaultApnId.
                            if (preferredApnToApply && defaultApnId != null) {
                                ApnSettings currentPreferredApn = apnSettingsPolicy.getPreferredApnSettings();
                                if (currentPreferredApn != null) {
                                    Log.w("b72", "Currently preferred APN: " + currentPreferredApn.name + " ID: " + currentPreferredApn.id);
                                } else {
                                    Log.w("b72", "No preferred APN currently set");
                                }
                                if (!apnSettingsPolicy.setPreferredApn(defaultApnId)) {
                                    String msg = "Failed to set preferred APN " + defaultApnId;
                                    AppUtils.showMessage(context, msg);
                                    Log.w("b72", msg);
                                } else {
                                    Log.d("b72", "Successfully set preferred APN " + defaultApnId);
                                }
                            }
                        } catch (SecurityException e) {
                            Log.w("b72", "SecurityException:" + e);
                        } catch (UnsupportedOperationException | NoSuchMethodError e) {
                            Log.w("b72", "Knox APN operation failed: " + e.getMessage());
                        } catch (Exception e) {
                            // Any other exception, including one from a malformed config line,
                            // ends APN handling here with a shown message.
                            String msg = "Failed to parse APN config due to "+e.getMessage();
                            AppUtils.showMessage(context, msg);
                            Log.e("b72", msg);
                        }
                    }

                    // Kiosk mode and hardware / software buttons
                    try {
                        // A SecurityException from getKioskMode or from any call below is not
                        // caught by the inner tries, so it skips the remaining kiosk steps and
                        // lands in the outer handler.
                        KioskMode km = edm.getKioskMode();

                        // Hiding uses hide = option && knoxToEnable, the inverse form of the allow
                        // pattern, and it is likewise undone when knoxToEnable is false.
                        try {
                            km.hideStatusBar(appSettings.isKnoxHideStatusBar() && knoxToEnable);
                            km.hideNavigationBar(prefs.getBoolean("knoxHideNavigationBar", false) && knoxToEnable);
                        } catch (UnsupportedOperationException | NoSuchMethodError e) {
                        }

                        try {
                            // Each key is allowed or blocked on its own through a single-element
                            // key-code list.
                            km.allowHardwareKeys(Collections.singletonList(KeyEvent.KEYCODE_HOME), !appSettings.isKnoxDisableHomeKey() || !knoxToEnable);
                            km.allowHardwareKeys(Collections.singletonList(KeyEvent.KEYCODE_APP_SWITCH), !appSettings.isKnoxDisableRecentsKey() || !knoxToEnable);
                            km.allowHardwareKeys(Collections.singletonList(KeyEvent.KEYCODE_BACK), !appSettings.isKnoxDisableBackKey() || !knoxToEnable);
                            km.allowHardwareKeys(Collections.singletonList(KeyEvent.KEYCODE_POWER), !appSettings.isKnoxDisablePowerKey() || !knoxToEnable);
                            // Both volume keys share one option and are switched together.
                            km.allowHardwareKeys(Arrays.asList(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN), !appSettings.isKnoxDisableVolumeKeys() || !knoxToEnable);
                        } catch (UnsupportedOperationException | NoSuchMethodError e) {
                        }

                        try {
                            // Each of these features has its own try, so one that is unsupported
                            // on a device does not skip the rest.
                            km.allowAirCommandMode(!appSettings.isKnoxDisableAirCommand() || !knoxToEnable);
                        } catch (UnsupportedOperationException | NoSuchMethodError e) {
                        }

                        try {
                            km.allowAirViewMode(!appSettings.isKnoxDisableAirView() || !knoxToEnable);
                        } catch (UnsupportedOperationException | NoSuchMethodError e) {
                        }

                        try {
                            km.allowEdgeScreen(31, !appSettings.isKnoxDisableEdgeScreen() || !knoxToEnable);
                        } catch (UnsupportedOperationException | NoSuchMethodError e) {
                        }

                        try {
                            km.allowTaskManager(!appSettings.isKnoxDisableTaskManager() || !knoxToEnable);
                        } catch (UnsupportedOperationException | NoSuchMethodError e) {
                        }

                        try {
                            km.allowMultiWindowMode(!appSettings.isKnoxDisableMultiWindow() || !knoxToEnable);
                        } catch (UnsupportedOperationException | NoSuchMethodError e) {
                        }
                    } catch (SecurityException e) {
                        // Failures here are only logged, so the applied-flag bookkeeping below
                        // still runs.
                        Log.e("b72", "SecurityException: " + e.getMessage());
                    } catch (Exception e) {
                        Log.e("b72", "Exception: " + e.getMessage());
                    } catch (Error e) {
                        Log.e("b72", "Error: " + e.getMessage());
                    }

                    // Records the transition, so the message appears once and later calls know
                    // that restrictions are in force.
                    if (knoxToEnable && !prefs.getBoolean("knoxSettingsApplied", false)) {
                        AppUtils.showMessage(context, "Knox settings applied");
                        appSettings.setBoolean("knoxSettingsApplied", true);
                    }
                    // After lifting, the flag is cleared, so the next call with knoxToEnable false
                    // has knoxToChange false and touches nothing.
                    if (!knoxToEnable && prefs.getBoolean("knoxSettingsApplied", false)) {
                        AppUtils.showMessage(context, "Knox settings un-applied");
                        appSettings.setBoolean("knoxSettingsApplied", false);
                    }
                } catch (Exception e) {
                    // Reached for failures outside the grouped handlers, such as obtaining the
                    // device manager.
                    AppUtils.showMessage(context, "Failed to change Knox settings");
                    e.printStackTrace();
                }
            }
        } else {
            // Knox is enabled but no license was confirmed, so the work is handed to
            // LicenseActivator with a fresh settings object and a null argument.
            Log.d("b72", "activateSklLicense");
            AppSettings newSettings = new AppSettings(context, (byte) 24);
            LicenseActivator licenseactivator = new LicenseActivator(newSettings, context);
            licenseactivator.activate(null);
        }
    }

    /**
     * Returns the SDK's API level, or -1 when the call throws or the Knox classes or method are
     * absent, so callers use -1 to mean no Knox.
     */
    public static int getKnoxApiLevel() {
        int level = -1;
        try {
            level = EnterpriseDeviceManager.getAPILevel();
            Log.i("b72", "Knox API level: " + level);
        } catch (Exception | NoClassDefFoundError | NoSuchMethodError e) {
            Log.i("b72", "Failed to get Knox API level due to " + e.getClass().getSimpleName() + " " + e.getMessage());
        }
        return level;
    }

    /**
     * Turns the API level into a label. Example: 31 gives "3.5", 40 gives "3.13+" and -1 gives
     * "Not supported"; levels from 0 to 5 and negatives other than -1 have no entry and give
     * "unknown".
     */
    public static String getKnoxVersion() {
        String version;
        int level = getKnoxApiLevel();
        if (level == -1) {
            version = "Not supported";
        } else if (knoxVersionMap.containsKey(level)) {
            version = (String) knoxVersionMap.get(level);
        } else if (level > 39) {
            version = "3.13+";
        } else version = "unknown";
        return version;
        //Ver 1.0  API Level 6
        //Ver 1.0.1	API Level 7
        //Ver 1.0.2	API Level 8
        //Ver 1.1	API Level 9
        //Ver 1.2	API Level 10
        //Ver 2.0	API Level 11
        //Ver 2.1	API Level 12
        //Ver 2.2	API Level 13
        //Ver 2.3	API Level 14
        //Ver 2.4	API Level 15
        //Ver 2.4.1	API Level 16
        //Ver 2.5	API Level 17
        //Ver 2.5.1	API Level 18
        //Ver 2.6	API Level 19
        //Ver 2.7	API Level 20
        //Ver 2.7.1	API Level 21
        //Ver 2.8	API Level 22
        //Ver 2.9	API Level 23
        //Ver 3.0	API Level 24
        //Ver 3.1	API Level 25
        //Ver 3.2	API Level 26
        //Ver 3.2.1	API Level 27
        //Ver 3.3	API Level 28
        //Ver 3.4	API Level 29
        //Ver 3.4.1	API Level 30
        //Ver 3.5	API Level 31
        //Ver 3.6	API Level 32
        //Ver 3.7	API Level 33
        //Ver 3.7.1	API Level 34
        //Ver 3.8	API Level 35
        //Ver 3.9	API Level 36
        //Ver 3.10	API Level 37
        //Ver 3.11	API Level 38
        //Ver 3.12	API Level 39
    }

    static {
        // The table covers levels 6 through 39; getKnoxVersion handles every other level with its
        // fallbacks.
        knoxVersionMap.put(6,  "1.0");
        knoxVersionMap.put(7,  "1.0.1");
        knoxVersionMap.put(8,  "1.0.2");
        knoxVersionMap.put(9,  "1.1");
        knoxVersionMap.put(10, "1.2");
        knoxVersionMap.put(11, "2.0");
        knoxVersionMap.put(12, "2.1");
        knoxVersionMap.put(13, "2.2");
        knoxVersionMap.put(14, "2.3");
        knoxVersionMap.put(15, "2.4");
        knoxVersionMap.put(16, "2.4.1");
        knoxVersionMap.put(17, "2.5");
        knoxVersionMap.put(18, "2.5.1");
        knoxVersionMap.put(19, "2.6");
        knoxVersionMap.put(20, "2.7");
        knoxVersionMap.put(21, "2.7.1");
        knoxVersionMap.put(22, "2.8");
        knoxVersionMap.put(23, "2.9");
        knoxVersionMap.put(24, "3.0");
        knoxVersionMap.put(25, "3.1");
        knoxVersionMap.put(26, "3.2");
        knoxVersionMap.put(27, "3.2.1");
        knoxVersionMap.put(28, "3.3");
        knoxVersionMap.put(29, "3.4");
        knoxVersionMap.put(30, "3.4.1");
        knoxVersionMap.put(31, "3.5");
        knoxVersionMap.put(32, "3.6");
        knoxVersionMap.put(33, "3.7");
        knoxVersionMap.put(34, "3.7.1");
        knoxVersionMap.put(35, "3.8");
        knoxVersionMap.put(36, "3.9");
        knoxVersionMap.put(37, "3.10");
        knoxVersionMap.put(38, "3.11");
        knoxVersionMap.put(39, "3.12");
    }

    /**
     * Queries the SDK and logs the level on every call; nothing is cached.
     */
    public static boolean isKnoxAvailable() {
        return getKnoxApiLevel() != -1;
    }

    /**
     * Needs both the license flag and the custom-system permission; either one alone gives false.
     */
    public static boolean isKnoxCustomSystemEnabled() {
        return isLicensed &&
                hasEnterprisePermission("com.samsung.android.knox.permission.KNOX_CUSTOM_SYSTEM");
    }


    /**
     * Any exception or error, including missing SDK classes, is swallowed and reported as no
     * permission.
     */
    public static boolean hasEnterprisePermission(String permissionString) {
        try {
            return CustomDeviceManager.getInstance().checkEnterprisePermission(permissionString);
        } catch (Exception | Error e) {
        }
        return false;
    }

}
