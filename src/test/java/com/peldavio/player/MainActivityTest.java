/*
 * Runs one short test per MainActivity job, driving it through Host the way Android and the page's
 * JS do. Each test gets a fresh Loopback over src/test/resources/media, launches the activity,
 * calls the JS bridges by name, advances the app clock, then checks the layers, the cached files,
 * the exo player and what the WebView loaded or evaluated. The helpers read private fields by name
 * (stage, imageView, exo, root, splashView), so renaming those fields breaks these tests. Later
 * sections cover the branches the earlier features depend on.
 */
package com.peldavio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

// Un test corto por trabajo de MainActivity, por los puentes JS, las teclas y los callbacks del
// WebView como los usa la app; después, las ramas de las que dependen.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The exact script the activity is expected to evaluate when a video finishes; comparing it
     * with the last evaluated JavaScript shows whether the end was reported.
     */
    private static final String ENDED = "window.__bflyVideoEnded&&window.__bflyVideoEnded()";

    private Loopback media;
    private ActivityController<MainActivity> ctl;
    private MainActivity a;

    /**
     * Each test starts its own server on a new port, so media URLs differ between tests;
     * stopServing closes it even when a test fails.
     */
    @Before public void serve() throws Exception { media = new Loopback(new File("src/test/resources/media")); }

    @After public void stopServing() { media.close(); }

    /**
     * ctl is kept for configurationChange and windowFocusChanged, while a is the live activity
     * that the helpers inspect.
     */
    private void launch() { ctl = Host.launch(); a = ctl.get(); }

    private Object call(String bridge, String method, Object... args) throws Exception {
        return Host.call(a, bridge, method, args);
    }

    private WebView web() { return Host.web(a); }
    private ShadowWebView shadowWeb() { return shadowOf(web()); }
    private TextureView stage() { return Host.field(a, "stage"); }
    private ImageView photo() { return Host.field(a, "imageView"); }
    private Bitmap shown() { return ((BitmapDrawable) photo().getDrawable()).getBitmap(); }
    private ExoPlayer exo() { return Host.field(a, "exo"); }
    /**
     * The offline tests derive other URLs from this resource by replacing "player.html" and
     * "localhost" in it.
     */
    private String startUrl() { return a.getString(R.string.start_url); }

    private File[] cached(String prefix) {
        // Counts only finished downloads in filesDir/media: names ending in .tmp are skipped, so a
        // file still being written is not counted.
        File[] f = new File(a.getFilesDir(), "media").listFiles((d, n) -> n.startsWith(prefix) && !n.endsWith(".tmp"));
        // listFiles gives null when the media folder does not exist yet, so this returns an empty
        // array and length checks read 0.
        return f == null ? new File[0] : f;
    }

    // ── 1. Arranque ──

    @Test public void launchBuildsLayersLoadsStartUrlAndRegistersBridges() {
        launch();
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(View.GONE, stage().getVisibility());
        assertEquals(View.GONE, photo().getVisibility());
        // Right after launch, the topmost visible child of root is a splash ImageView that is not
        // the photo layer.
        View splash = Host.front(a);
        assertTrue(splash instanceof ImageView && splash != photo());
        assertEquals(startUrl(), shadowWeb().getLastLoadedUrl());
        for (String b : new String[] {"AndroidVideo", "AndroidImage", "AndroidKiosk", "AndroidInfo", "AndroidId"}) {
            assertNotNull(b, shadowWeb().getJavascriptInterface(b));
        }
        // Without overlay permission, launch shows exactly one dialog, the auto-start prompt;
        // overlayPromptIsNotOfferedWhenGranted covers the granted case.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Arranque automático", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // After 3 s of app clock, the splash is detached and the WebView is on top. Later tests
        // that check front() wait the same 3000 ms first.
        Host.advance(a, 3000);
        assertNull(splash.getParent());
        assertSame(web(), Host.front(a));
    }

    // Robolectric no guarda WebView.setWebContentsDebuggingEnabled: este shadow sí.
    @Implements(WebView.class)
    public static class DebugShadow extends ShadowWebView {
        /**
         * A Boolean rather than a boolean, so null means the method was never called; the test
         * expects an explicit FALSE.
         */
        static Boolean debugging;
        @Implementation public static void setWebContentsDebuggingEnabled(boolean on) { debugging = on; }
    }

    @Config(shadows = DebugShadow.class)
    @Test public void webIsNotDebuggableAndBadCertificatesAreRefusedOnOldAndroid() {
        launch();
        assertEquals(Boolean.FALSE, DebugShadow.debugging);
        final String[] answer = {null};
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 25 only around the SSL callback and restored in finally, so other
        // code sees the real level again.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            // The SslError argument is null; the anonymous handler records which of proceed or
            // cancel the client chose.
            shadowWeb().getWebViewClient().onReceivedSslError(web(), new SslErrorHandler() {
                @Override public void proceed() { answer[0] = "proceed"; }
                @Override public void cancel() { answer[0] = "cancel"; }
            }, null);
        } finally { ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk); }
        assertEquals("cancel", answer[0]);
    }

    @Test public void overlayPromptIsNotOfferedWhenGranted() {
        ShadowSettings.setCanDrawOverlays(true);
        launch();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    // ── 2. Video nativo ──

    @Test public void videoIsCachedPlayedMutedInFrontAndEnds() throws Exception {
        launch();
        // The last argument is the loop flag; false plays the clip once.
        call("AndroidVideo", "play", media.url("clip.mp4"), false);
        // The download and the player setup run off the main looper, so Host.until advances the
        // clock in 20 ms steps until exo exists, failing after 40 s.
        Host.until(a, () -> exo() != null);
        File[] vids = cached("bfly_vid_");
        // Exactly one cached video whose name starts with bfly_vid_ and ends in .mp4, and the
        // player's item points at that local file, not at the HTTP URL.
        assertEquals(1, vids.length);
        assertTrue(vids[0].getName().endsWith(".mp4"));
        assertEquals(Uri.fromFile(vids[0]), exo().getCurrentMediaItem().localConfiguration.uri);
        assertEquals(0f, exo().getVolume(), 0f);
        // A one-shot clip must end by evaluating ENDED in the page.
        Host.until(a, () -> ENDED.equals(shadowWeb().getLastEvaluatedJavascript()));
        // The splash covers everything for its first 3 s, so front() only shows the stage after
        // that.
        Host.advance(a, 3000);                                    // ya sin splash
        assertSame(stage(), Host.front(a));
    }

    @Test public void loopingVideoNeverEnds() throws Exception {
        launch();
        call("AndroidVideo", "play", media.url("clip.mp4"), true);
        // With looping on, the clip is still playing after 3 more seconds and the end script has
        // not been evaluated.
        Host.until(a, () -> exo() != null && exo().isPlaying());
        Host.advance(a, 3000);
        assertFalse(ENDED.equals(shadowWeb().getLastEvaluatedJavascript()));
        assertTrue(exo().isPlaying());
    }

    @Test public void failedDownloadPlaysFromUrlAndUnplayableEnds() throws Exception {
        launch();
        String url = media.url("missing.mp4");
        // missing.mp4 gets a 404 from Loopback, so nothing is cached and the player is given the
        // remote URL itself; since that cannot play either, the end is still reported.
        call("AndroidVideo", "play", url, false);
        Host.until(a, () -> exo() != null);
        assertEquals(0, cached("bfly_vid_").length);
        assertEquals(Uri.parse(url), exo().getCurrentMediaItem().localConfiguration.uri);
        Host.until(a, () -> ENDED.equals(shadowWeb().getLastEvaluatedJavascript()));
    }

    @Test public void pauseResumeAndStop() throws Exception {
        launch();
        call("AndroidVideo", "play", media.url("clip.mp4"), true);
        Host.until(a, () -> exo() != null);
        // pause and resume only toggle playWhenReady; stop releases the player and clears the exo
        // field to null.
        call("AndroidVideo", "pause");
        assertFalse(exo().getPlayWhenReady());
        call("AndroidVideo", "resume");
        assertTrue(exo().getPlayWhenReady());
        call("AndroidVideo", "stop");
        assertNull(exo());
    }

    // ── 3. Ajuste y rotación (pantalla 320x470, video 160x90) ──

    @Test public void stageContainsOrFillsAndIsRemeasuredOnRotation() throws Exception {
        launch();
        call("AndroidVideo", "play", media.url("clip.mp4"), true);
        // Screen 320x470, video 160x90. In contain mode the width is the limit: 320 wide,
        // 320*90/160 = 180 high. The wait covers the time until the video size is known.
        Host.until(a, () -> stage().getLayoutParams().width == 320);
        assertEquals(180, stage().getLayoutParams().height);

        // In fill mode the height is the limit: 470 high, 470*160/90 = 835.6, rounded to 836, so
        // the stage overflows and is cropped. The photo layer follows with CENTER_CROP.
        call("AndroidVideo", "setFit", "llenar");
        assertEquals(836, stage().getLayoutParams().width);
        assertEquals(470, stage().getLayoutParams().height);
        assertEquals(ImageView.ScaleType.CENTER_CROP, photo().getScaleType());

        call("AndroidVideo", "setFit", "contener");
        assertEquals(ImageView.ScaleType.FIT_CENTER, photo().getScaleType());
        // Switching to landscape makes the screen 470 wide; contain gives 470 by 470*90/160 =
        // 264.4, rounded to 264, which fits the 320 height.
        RuntimeEnvironment.setQualifiers("+land");
        ctl.configurationChange();
        Host.settle(a);
        assertEquals(470, stage().getLayoutParams().width);
        assertEquals(264, stage().getLayoutParams().height);
    }

    // ── 4. Solo web ──

    @Test public void soloWebHidesNativeLayersAndSplash() throws Exception {
        launch();
        call("AndroidVideo", "play", media.url("clip.mp4"), true);
        call("AndroidImage", "show", media.url("photo.png"));
        Host.until(a, () -> exo() != null && photo().getVisibility() == View.VISIBLE);
        // soloWeb works even inside the splash's first 3 s: it releases the player, hides both
        // native layers and drops the splash, leaving the WebView on top.
        call("AndroidVideo", "soloWeb");
        assertNull(exo());
        assertEquals(View.GONE, stage().getVisibility());
        assertEquals(View.GONE, photo().getVisibility());
        assertNull(Host.field(a, "splashView"));
        assertSame(web(), Host.front(a));
    }

    // ── 5. Caché de medios ──

    @Test public void cleanCacheKeepsOnlyListedMedia() throws Exception {
        launch();
        call("AndroidVideo", "play", media.url("clip.mp4"), true);
        call("AndroidImage", "show", media.url("photo.png"));
        Host.until(a, () -> cached("bfly_vid_").length == 1 && cached("bfly_img_").length == 1);
        // The keep list is newline-separated text with surrounding blanks, so entries have to be
        // trimmed; only the clip's file stays. Deletion is not immediate, hence the wait.
        call("AndroidVideo", "cleanCache", "\n " + media.url("clip.mp4") + " \n");
        Host.until(a, () -> cached("bfly_img_").length == 0);
        assertEquals(1, cached("bfly_vid_").length);
    }

    @Test public void launchMovesOldMediaFromCacheDir() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File mediaDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "media");
        mediaDir.mkdirs();
        // Seeded before launch: bfly_ files in cacheDir must move to filesDir/media. For
        // bfly_img_2 a copy already exists there (byte 3); that copy is kept and the cache one
        // still removed. "otro" has no bfly_ prefix and stays.
        Files.write(new File(cache, "bfly_vid_1.mp4").toPath(), new byte[] {1});
        Files.write(new File(cache, "bfly_img_2").toPath(), new byte[] {2});
        Files.write(new File(mediaDir, "bfly_img_2").toPath(), new byte[] {3});
        Files.write(new File(cache, "otro").toPath(), new byte[] {4});
        launch();
        // The move happens after launch, so the test waits until the source file is gone.
        Host.until(a, () -> !new File(cache, "bfly_vid_1.mp4").exists());
        assertEquals(1, Files.readAllBytes(new File(mediaDir, "bfly_vid_1.mp4").toPath())[0]);
        assertEquals(3, Files.readAllBytes(new File(mediaDir, "bfly_img_2").toPath())[0]);
        assertFalse(new File(cache, "bfly_vid_1.mp4").exists());
        assertFalse(new File(cache, "bfly_img_2").exists());
        assertTrue(new File(cache, "otro").exists());
    }

    // ── 6. Vista previa ──

    @Test public void snapshotIsEmptyWithoutVideoInFront() throws Exception {
        launch();
        // snapshot returns an empty string while no video is in front, including when a photo is
        // requested right after a video.
        assertEquals("", call("AndroidVideo", "snapshot"));
        call("AndroidVideo", "play", media.url("clip.mp4"), true);
        call("AndroidImage", "show", media.url("photo.png"));
        assertEquals("", call("AndroidVideo", "snapshot"));
    }

    // ── 7. Foto ──

    @Test public void photoIsCachedShownInFrontAndHidden() throws Exception {
        launch();
        // The splash is let go first; otherwise front() would return it instead of the photo.
        Host.advance(a, 3000);                                    // ya sin splash
        call("AndroidImage", "show", media.url("photo.png"));
        Host.until(a, () -> photo().getVisibility() == View.VISIBLE);
        assertEquals(1, cached("bfly_img_").length);
        assertNotNull(shown());
        assertSame(photo(), Host.front(a));
        call("AndroidImage", "hide");
        assertEquals(View.GONE, photo().getVisibility());
        assertNull(shown());
    }

    /**
     * otra.png is not served (404). Waiting for two server hits, photo.png and then otra.png,
     * followed by a settle, lets the failed result finish; the same Bitmap instance must still be
     * shown.
     */
    @Test public void failedPhotoKeepsWhatWasShownAndCacheWorksOffline() throws Exception {
        launch();
        String url = media.url("photo.png");
        call("AndroidImage", "show", url);
        Host.until(a, () -> photo().getVisibility() == View.VISIBLE);
        Bitmap before = shown();
        call("AndroidImage", "show", media.url("otra.png"));       // 404
        Host.until(a, () -> media.hits.get() == 2);
        Host.settle(a);
        assertEquals(View.VISIBLE, photo().getVisibility());
        assertSame(before, shown());

        call("AndroidImage", "hide");
        // With the server closed, showing the first URL again has to come from the cached file.
        media.close();
        call("AndroidImage", "show", url);
        Host.until(a, () -> photo().getVisibility() == View.VISIBLE);
        assertNotNull(shown());
    }

    // ── 8. Info del sistema ──

    @Test public void infoIsJsonWithVersionName() throws Exception {
        launch();
        // The expected appVersion comes from the test build's version name and screen from
        // Robolectric's default 320x470 display; otaReady is false in this setup.
        JSONObject j = new JSONObject((String) call("AndroidInfo", "get"));
        assertEquals("APK 1.0", j.getString("appVersion"));
        assertEquals("320x470", j.getString("screen"));
        assertFalse(j.getBoolean("otaReady"));
        assertEquals(android.os.Build.VERSION.RELEASE, j.getString("android"));
        assertTrue(j.has("freeSpaceMb") && j.has("model"));
    }

    // ── 9. Identidad ──

    @Test public void identityIsSavedLoadedAndCleared() throws Exception {
        launch();
        // Saving an empty id leaves load returning an empty string, the same value as after clear.
        call("AndroidId", "save", "", "t0");
        assertEquals("", call("AndroidId", "load"));
        call("AndroidId", "save", "D1", "T1");
        JSONObject j = new JSONObject((String) call("AndroidId", "load"));
        assertEquals("D1", j.getString("id"));
        assertEquals("T1", j.getString("token"));
        call("AndroidId", "clear");
        assertEquals("", call("AndroidId", "load"));
    }

    // ── 10. Acciones del kiosko ──

    @Test public void openSettingsStartsSystemSettings() throws Exception {
        launch();
        call("AndroidKiosk", "openSettings");
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test public void restartAppSetsRelaunchAlarmAndFinishes() throws Exception {
        launch();
        // ShadowSystem is the clock the app reads under Robolectric, so now + 800 matches the
        // app's trigger time exactly.
        long now = ShadowSystem.currentTimeMillis();
        call("AndroidKiosk", "restartApp");
        ShadowAlarmManager am = shadowOf(a.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm relaunch = null;
        // Other alarm types may also be scheduled, so the loop keeps the last RTC alarm and checks
        // that it is the relaunch of MainActivity.
        for (ShadowAlarmManager.ScheduledAlarm al : am.getScheduledAlarms()) {
            if (al.type == AlarmManager.RTC) relaunch = al;
        }
        assertNotNull(relaunch);
        assertEquals(now + 800, relaunch.triggerAtTime);
        Intent i = shadowOf(relaunch.operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    // ── 12. Menú del kiosko ──

    private AlertDialog menuFrom(int keyCode) {
        // One ACTION_DOWN event opens the same menu, titled "Peldavio", for the menu, back,
        // settings and info keys used below.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Peldavio", shadowOf(d).getTitle());
        return d;
    }

    @Test public void menuUnpairAsksThenForgetsIdAndReloads() {
        launch();
        // Four items; clickOnItem is zero-based, so 1 is unpair, 2 is auto-start and 3 is system
        // settings.
        assertEquals(4, shadowOf(menuFrom(KeyEvent.KEYCODE_MENU)).getItems().length);
        shadowOf(menuFrom(KeyEvent.KEYCODE_BACK)).clickOnItem(1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Desvincular pantalla", shadowOf(confirm).getTitle());
        // Confirming must evaluate JS that removes signage_device_id from localStorage and reloads
        // the page.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(a);
        String js = shadowWeb().getLastEvaluatedJavascript();
        assertTrue(js.contains("localStorage.removeItem('signage_device_id')") && js.contains("location.reload()"));
    }

    @Test public void menuAutoStartAsksOverlayOrToastsWhenGranted() {
        launch();
        // Without overlay permission, auto-start opens the overlay permission screen for this
        // package.
        shadowOf(menuFrom(KeyEvent.KEYCODE_SETTINGS)).clickOnItem(2);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, i.getAction());
        assertEquals("package:" + a.getPackageName(), i.getDataString());

        // Once permission is granted, the same item only shows a toast, and item 3 opens system
        // settings.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(menuFrom(KeyEvent.KEYCODE_INFO)).clickOnItem(2);
        assertEquals("Arranque automático ya está activo", ShadowToast.getTextOfLatestToast());
        shadowOf(menuFrom(KeyEvent.KEYCODE_MENU)).clickOnItem(3);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    // ── 13. Página local sin red ──

    private WebResourceResponse intercept(String url) {
        // Uses the client's String-URL overload; a null result means the WebView fetches the URL
        // normally.
        return shadowWeb().getWebViewClient().shouldInterceptRequest(web(), url);
    }

    private static String read(WebResourceResponse r) throws Exception {
        return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test public void offlinePlayerPageComesFromAssets() throws Exception {
        launch();
        // While online, the start page is left to the network.
        assertNull(intercept(startUrl()));                        // en línea: la sirve la nube
        // A null active network makes the device look offline, so the start page is answered from
        // the player.html asset as text/html, byte for byte.
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        WebResourceResponse r = intercept(startUrl());
        assertEquals("text/html", r.getMimeType());
        String asset = new String(a.getAssets().open("player.html").readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(asset, read(r));
        // Only the exact start URL is replaced: another file or another host is not intercepted.
        assertNull(intercept(startUrl().replace("player.html", "app.js")));
        assertNull(intercept(startUrl().replace("localhost", "127.0.0.2")));
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // A minimal request whose only varying part is whether it is for the main frame; the URL
        // is the start page.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("http://localhost:8000/player.html"); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test public void loadErrorsForceLocalPageThenShowConnectingAndRetry() throws Exception {
        launch();
        WebViewClient c = shadowWeb().getWebViewClient();
        // Earlier loads are cleared, so the assertions only see loads caused by these errors.
        Host.forgetLoads(a);
        c.onReceivedError(web(), request(false), null);          // un recurso: no cuenta
        assertNull(shadowWeb().getLastLoadedUrl());
        // The first main-frame error reloads the start URL and forces the local page from then on,
        // even though the network is still up.
        c.onReceivedError(web(), request(true), null);
        assertEquals(startUrl(), shadowWeb().getLastLoadedUrl());
        assertEquals("text/html", intercept(startUrl()).getMimeType());   // forzada la local

        Host.forgetLoads(a);
        c.onReceivedError(web(), request(true), null);
        ShadowWebView.LoadDataWithBaseURL page = shadowWeb().getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/", page.baseUrl);
        assertTrue(page.data.contains("Conectando") && page.data.contains("peldavio_splash.png"));
        Host.advance(a, 4500);
        assertNull(shadowWeb().getLastLoadedUrl());
        Host.advance(a, 600);
        assertEquals(startUrl(), shadowWeb().getLastLoadedUrl());
    }

    // ── 14. Diagnóstico ──

    private void pageLoads() {
        // Calls the client's start and finish callbacks directly, which counts as a page load
        // without any real navigation.
        WebViewClient c = shadowWeb().getWebViewClient();
        c.onPageStarted(web(), startUrl(), null);
        c.onPageFinished(web(), startUrl());
    }

    @Test public void jsErrorShowsDiagnosticAndRetriesIn30s() {
        launch();
        pageLoads();
        Host.advance(a, 4000);
        Host.forgetLoads(a);
        // About 4 s after a load the activity has evaluated a check script. Its callback gets a
        // JSON-quoted string of §-separated fields: error text, a number and the page title.
        shadowWeb().getLastEvaluatedJavascriptCallback()
                .onReceiveValue("\"TypeError: x is undefined @app.js:3\\u00A712\\u00A7Player\"");
        String page = shadowWeb().getLastLoadDataWithBaseURL().data;
        // Any JS error replaces the page with a diagnostic listing the title and errors, and the
        // start URL is reloaded 30 s later, not at 29 s.
        assertTrue(page.contains("Titulo: Player") && page.contains("Errores JS:\nTypeError: x is undefined @app.js:3"));
        Host.advance(a, 29000);
        assertNull(shadowWeb().getLastLoadedUrl());
        Host.advance(a, 1000);
        assertEquals(startUrl(), shadowWeb().getLastLoadedUrl());
    }

    @Test public void consoleErrorIsCaughtOnALaterCheck() {
        launch();
        pageLoads();
        Host.advance(a, 4000);
        Host.forgetLoads(a);
        shadowWeb().getLastEvaluatedJavascriptCallback().onReceiveValue("\"\\u00A7300\\u00A7Player\"");
        // An empty error field means no diagnostic page is loaded.
        assertNull(shadowWeb().getLastLoadDataWithBaseURL());                  // sin errores: sigue
        // A console ERROR is collected and reported by the next check with its source and line,
        // even though the check's own error field is empty.
        shadowWeb().getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("boom", "app.js", 7, ConsoleMessage.MessageLevel.ERROR));
        Host.advance(a, 4000);
        shadowWeb().getLastEvaluatedJavascriptCallback().onReceiveValue("\"\\u00A7300\\u00A7Player\"");
        assertTrue(shadowWeb().getLastLoadDataWithBaseURL().data.contains("Consola:\n• boom  (app.js:7)"));
    }

    @Test public void pageWithoutNativeMediaStopsVideoAndPhoto() throws Exception {
        launch();
        WebViewClient c = shadowWeb().getWebViewClient();
        // A photo requested between a page's start and finish belongs to that page and stays
        // shown.
        c.onPageStarted(web(), startUrl(), null);
        call("AndroidImage", "show", media.url("photo.png"));
        c.onPageFinished(web(), startUrl());
        Host.until(a, () -> photo().getVisibility() == View.VISIBLE);  // esta página sí puso contenido

        call("AndroidVideo", "play", media.url("clip.mp4"), true);
        Host.until(a, () -> exo() != null);
        // A later load with no media call during it stops the video (exo becomes null) and hides
        // the photo.
        pageLoads();
        assertNull(exo());
        assertEquals(View.GONE, photo().getVisibility());
    }

    // ── 16. Inmersivo ──

    @Test public void focusHidesSystemBars() {
        launch();
        // Gaining window focus must set the hide-navigation, fullscreen and sticky-immersive flags
        // on the decor view.
        ctl.windowFocusChanged(true);
        int flags = a.getWindow().getDecorView().getSystemUiVisibility();
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(hidden, flags & hidden);
    }
}
