/*
 * Exercises the kiosk bridge's over-the-air update (AndroidKiosk.installUpdate) against APK files
 * served over loopback from the target directory. Each test launches the player and optionally
 * makes MainActivity's component the device owner. It then calls installUpdate with a loopback URL
 * and judges the outcome from four things: log lines tagged BFLY_OTA, package-installer sessions,
 * scheduled alarms and the cache directory. The server is closed after every test.
 */
package com.peldavio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

// Actualización OTA (AndroidKiosk.installUpdate) con un APK servido en loopback: aapt hace el de
// este paquete al compilar (target/peldavio.ap_) y acá uno de otro paquete.
@RunWith(RobolectricTestRunner.class)
public class OtaTest {

    private Loopback apks;
    private MainActivity a;

    @Before public void launch() throws Exception {
        apks = new Loopback(new File("target"));
        a = Host.launch().get();
    }

    @After public void stopServing() { apks.close(); }

    private void becomeDeviceOwner() {
        // Without this shadow device-owner mark, installUpdate logs deviceOwner=false and fetches
        // nothing, as notDeviceOwnerDownloadsNothing shows.
        shadowOf(a.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(a, MainActivity.class));
    }

    private boolean logged(String text) {
        // A substring match is used because the messages carry extra detail, such as the package
        // name after "package mismatch".
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("BFLY_OTA")) if (l.msg.contains(text)) return true;
        return false;
    }

    private List<PackageInstaller.SessionInfo> sessions() {
        return a.getPackageManager().getPackageInstaller().getAllSessions();
    }

    @Test public void deviceOwnerInstallsOwnApkAndReceiverLogsResult() throws Exception {
        becomeDeviceOwner();
        Host.call(a, "AndroidKiosk", "installUpdate", apks.url("peldavio.ap_"));
        Host.until(a, () -> logged("commit session"));
        // Exactly one installer session must exist after the commit.
        assertEquals(1, sessions().size());
        boolean relaunch = false;
        for (ShadowAlarmManager.ScheduledAlarm al : shadowOf(a.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // The |= keeps relaunch true once any scheduled alarm's PendingIntent targets
            // MainActivity, whatever the order of the alarms.
            relaunch |= MainActivity.class.getName().equals(shadowOf(al.operation).getSavedIntent().getComponent().getClassName());
        }
        assertTrue(relaunch);

        // El commit da la sesión por exitosa (ShadowPackageInstaller.setSessionSucceeds): avisa al receiver.
        Host.until(a, () -> logged("install result"));
    }

    @Test public void notDeviceOwnerDownloadsNothing() throws Exception {
        Host.call(a, "AndroidKiosk", "installUpdate", apks.url("peldavio.ap_"));
        Host.until(a, () -> logged("deviceOwner=false"));
        // Settling after the log line keeps the zero-hit check from passing only because a
        // download had not started yet.
        Host.settle(a);
        // The hit counter stays at 0 only if the loopback server got no request at all.
        assertEquals(0, apks.hits.get());
        assertTrue(sessions().isEmpty());
    }

    @Test public void apkOfAnotherPackageIsDeletedWithoutSession() throws Exception {
        // Packages this app's manifest and resources under the renamed package com.example.otra
        // into target/otra.ap_, which the loopback server can serve because it is rooted at
        // target.
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "--rename-manifest-package", "com.example.otra", "-F", "target/otra.ap_").inheritIO().start();
        // A non-zero aapt exit means no APK was built, so the test stops here.
        assertEquals(0, p.waitFor());
        becomeDeviceOwner();
        Host.call(a, "AndroidKiosk", "installUpdate", apks.url("otra.ap_"));
        Host.until(a, () -> logged("package mismatch com.example.otra"));
        // The downloaded copy in the cache directory must be removed once the package name does
        // not match.
        assertFalse(new File(a.getCacheDir(), "bfly_update.apk").exists());
        assertTrue(sessions().isEmpty());
    }
}
