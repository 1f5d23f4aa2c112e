package com.peldavio.player;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

public class MainActivity extends Activity {

    private WebView web;
    private ImageView splashView;

    // ── Escenario de video medido con el tamaño real del contenedor (root),
    //    re-medido al rotar. ──
    private FrameLayout root;
    private TextureView stage;          // ocupa el rectángulo calculado en applyVideoSize
    private ExoPlayer exo;
    private Surface stageSurface;
    private boolean stageReady = false;
    private int stageMode = 0;          // 0=WebView, 1=video, 2=foto (al frente)
    private int lastVw = 0, lastVh = 0; // tamaño de video, para re-medir al rotar

    // Imagen estática (foto): ImageView al frente sobre el WebView; al
    // ocultarla reaparece la playlist por debajo.
    private ImageView imageView;

    private String pendingVideoUrl;
    private boolean pendingVideoLoop;
    private volatile int imageToken = 0;
    private volatile int videoToken = 0;
    private boolean currentLoop = false;
    private boolean fillScreen = false; // true = llenar (recortar), false = contener (sin recorte)

    // ── Error visible: recoger errores JS y mostrar diagnóstico en pantalla ──
    // (revisados por un temporizador).
    private final StringBuilder jsErrors = new StringBuilder();
    private boolean diagShown = false;
    private int watchTicks = 0;
    // True si hubo contenido nativo (imagen/video) desde el último page-load.
    // Lo ponen showImage/startVideo y se resetea en onPageStarted. Si no hubo
    // contenido, onPageFinished limpia el medio.
    private volatile boolean contentSinceLoad = false;
    private final Handler fgHandler = new Handler(android.os.Looper.getMainLooper());
    private final Runnable fgTick = new Runnable() {
        @Override public void run() { Watchdog.beat(MainActivity.this); fgHandler.postDelayed(this, 5000); }
    };

    private final Runnable watchdog = new Runnable() {
        @Override public void run() {
            if (web == null) return;
            // Error JS, largo del texto y título en una sola cadena separada por `§`.
            web.evaluateJavascript(
                    "((window.__bflyErr||'').trim())+'\\u00A7'"
                  + "+(document.body?document.body.innerText.trim().length:0)+'\\u00A7'"
                  + "+(document.title||'')",
                    new android.webkit.ValueCallback<String>() {
                        @Override public void onReceiveValue(String value) {
                            String raw = unquote(value);               // e.g. X§123§Título
                            String[] p = raw.split("§", -1);
                            String jsErr = p.length > 0 ? p[0].trim() : "";
                            int chars = 0;
                            try { chars = Integer.parseInt(p[1].trim()); } catch (Exception ignored) {}
                            String title = p.length > 2 ? p[2].trim() : "";
                            boolean anyErr = !jsErr.isEmpty() || jsErrors.length() > 0;

                            if (!diagShown && anyErr) {
                                diagShown = true;
                                StringBuilder d = new StringBuilder();
                                d.append("Titulo: ").append(title.isEmpty() ? "(vacio)" : title).append("\n");
                                d.append("Contenido web: ").append(chars).append(" chars\n");
                                if (!jsErr.isEmpty()) d.append("Errores JS:\n").append(jsErr).append("\n");
                                if (jsErrors.length() > 0) d.append("Consola:\n").append(jsErrors);
                                showError(d.toString());
                                return;
                            }
                        }
                    });
            watchTicks++;
            if (web != null) web.postDelayed(this, 4000);
        }
    };

    // Puente de video nativo para el JS.
    private class VideoBridge {
        @JavascriptInterface
        public void play(final String url, final boolean loop) {
            runOnUiThread(new Runnable() { @Override public void run() { startVideo(url, loop); } });
        }

        @JavascriptInterface
        public void stop() {
            runOnUiThread(new Runnable() { @Override public void run() { stopVideo(); } });
        }

        // Muestra SOLO web: apaga video y oculta las capas nativas SIN mostrar el splash.
        @JavascriptInterface
        public void soloWeb() {
            runOnUiThread(new Runnable() { @Override public void run() {
                stageMode = 0; releaseMp();
                if (stage != null) stage.setVisibility(View.GONE);
                if (imageView != null) { imageView.setVisibility(View.GONE); imageView.setImageBitmap(null); }
                removeSplash(); // revela el WebView (web es lo que queda arriba)
                if (web != null) web.bringToFront();
            } });
        }

        // Ajuste del medio: "llenar"=llena la zona recortando (CROP) · otro valor = completa sin recorte (FIT).
        @JavascriptInterface
        public void setFit(final String mode) {
            final boolean fill = "llenar".equals(mode);
            runOnUiThread(new Runnable() { @Override public void run() { applyFitMode(fill); } });
        }

        // Pausar/seguir el video nativo.
        @JavascriptInterface
        public void pause() {
            runOnUiThread(new Runnable() { @Override public void run() {
                try { if (exo != null) exo.pause(); } catch (Exception ignored) {}
            } });
        }
        @JavascriptInterface
        public void resume() {
            runOnUiThread(new Runnable() { @Override public void run() {
                try { if (exo != null) exo.play(); } catch (Exception ignored) {}
            } });
        }
        // Purga el caché de medios (videos+fotos) que ya NO están en la playlist.
        @JavascriptInterface
        public void cleanCache(final String urlsJoined) {
            new Thread(new Runnable() { @Override public void run() { pruneCache(urlsJoined); } }).start();
        }

        // Captura el video nativo actual para el live preview.
        // Devuelve un dataURL JPEG pequeño. Síncrono (espera hasta 3 s al hilo de UI).
        // Vacío si no hay video nativo al frente.
        @JavascriptInterface
        public String snapshot() {
            try {
                final AtomicReference<Bitmap> ref = new AtomicReference<Bitmap>(null);
                final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
                runOnUiThread(new Runnable() { @Override public void run() {
                    try {
                        // Solo captura si HAY video NATIVO al frente (el TextureView).
                        if (stage != null && stage.isAvailable() && stageMode == 1) {
                            int sw = stage.getWidth(), sh = stage.getHeight();
                            if (sw > 0 && sh > 0) {
                                float scale = 640f / Math.max(sw, sh); if (scale > 1f) scale = 1f;
                                ref.set(stage.getBitmap(Math.round(sw * scale), Math.round(sh * scale)));
                            }
                        }
                    } catch (Exception ignored) {}
                    latch.countDown();
                } });
                latch.await(3, java.util.concurrent.TimeUnit.SECONDS);
                Bitmap bmp = ref.get();
                if (bmp == null) return "";
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                bmp.recycle();
                return "data:image/jpeg;base64," + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
            } catch (Exception e) { return ""; }
        }
    }

    // Preferencias nativas con la identidad de la pantalla.
    private static final String ID_PREFS = "peldavio_identity";

    // ── Kiosk: salir a Ajustes, reiniciar la app e instalar actualizaciones ──
    private class KioskBridge {
        @JavascriptInterface
        public void openSettings() {
            runOnUiThread(new Runnable() { @Override public void run() { openSettingsNative(); } });
        }

        // Programa el relanzamiento de la app en 800 ms y mata el proceso.
        @JavascriptInterface
        public void restartApp() {
            try {
                android.content.Intent i = new android.content.Intent(MainActivity.this, MainActivity.class);
                i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
                int rf = android.app.PendingIntent.FLAG_CANCEL_CURRENT;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) rf = rf | android.app.PendingIntent.FLAG_IMMUTABLE;
                android.app.PendingIntent pi = android.app.PendingIntent.getActivity(MainActivity.this, 990, i, rf);
                android.app.AlarmManager am = (android.app.AlarmManager) getSystemService(ALARM_SERVICE);
                if (am != null) am.set(android.app.AlarmManager.RTC, System.currentTimeMillis() + 800, pi);
            } catch (Exception ignored) {}
            try { finish(); } catch (Exception ignored) {}
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        // Instala una actualización sin diálogo, solo si la app es Device Owner:
        // descarga el APK y lo commitea a una sesión del PackageInstaller.
        @JavascriptInterface
        public void installUpdate(final String url) {
            new Thread(new Runnable() { @Override public void run() {
                try {
                    android.app.admin.DevicePolicyManager dpm =
                            (android.app.admin.DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
                    boolean isOwner = dpm != null && dpm.isDeviceOwnerApp(getPackageName());
                    Log.i("BFLY_OTA", "installUpdate: deviceOwner=" + isOwner + " url=" + url);
                    if (!isOwner) return;
                    File apk = new File(getCacheDir(), "bfly_update.apk");
                    try { if (apk.exists()) apk.delete(); } catch (Exception ignored) {}
                    HttpURLConnection c = (HttpURLConnection) new java.net.URL(url).openConnection();
                    c.setConnectTimeout(20000); c.setReadTimeout(60000); c.setInstanceFollowRedirects(true);
                    try (InputStream is = c.getInputStream(); FileOutputStream os = new FileOutputStream(apk)) {
                        byte[] buf = new byte[8192]; int n;
                        while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
                    } finally { c.disconnect(); }
                    if (apk.length() < 2000) return; // descarga vacía/corta → rendirse
                    // Solo se instala un APK de esta misma app (el instalador exige además su misma firma).
                    android.content.pm.PackageInfo apkInfo =
                            getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
                    if (apkInfo == null || !getPackageName().equals(apkInfo.packageName)) {
                        Log.i("BFLY_OTA", "installUpdate: package mismatch "
                                + (apkInfo == null ? "null" : apkInfo.packageName));
                        try { apk.delete(); } catch (Exception ignored) {}
                        return;
                    }
                    // Relanzamiento de respaldo programado a los 15 s, ANTES de commitear.
                    try {
                        android.content.Intent ri = new android.content.Intent(MainActivity.this, MainActivity.class);
                        ri.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        int rrf = android.app.PendingIntent.FLAG_CANCEL_CURRENT;
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) rrf = rrf | android.app.PendingIntent.FLAG_IMMUTABLE;
                        android.app.PendingIntent rpi = android.app.PendingIntent.getActivity(MainActivity.this, 991, ri, rrf);
                        android.app.AlarmManager ram = (android.app.AlarmManager) getSystemService(ALARM_SERVICE);
                        if (ram != null) ram.set(android.app.AlarmManager.RTC, System.currentTimeMillis() + 15000, rpi);
                    } catch (Exception ignored) {}
                    android.content.pm.PackageInstaller pi = getPackageManager().getPackageInstaller();
                    android.content.pm.PackageInstaller.SessionParams params = new android.content.pm.PackageInstaller.SessionParams(
                            android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    int sessionId = pi.createSession(params);
                    android.content.pm.PackageInstaller.Session session = pi.openSession(sessionId);
                    try (OutputStream out = session.openWrite("bfly", 0, apk.length()); FileInputStream in = new FileInputStream(apk)) {
                        byte[] b = new byte[65536]; int r;
                        while ((r = in.read(b)) > 0) out.write(b, 0, r);
                        session.fsync(out);
                    } catch (Exception e) { session.abandon(); throw e; }
                    int pf = 0;
                    // Android 12+ exige declarar FLAG_IMMUTABLE o FLAG_MUTABLE en el PendingIntent.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) pf |= android.app.PendingIntent.FLAG_MUTABLE;
                    android.app.PendingIntent spi = android.app.PendingIntent.getBroadcast(MainActivity.this, 992,
                            new android.content.Intent(MainActivity.this, InstallResultReceiver.class), pf);
                    Log.i("BFLY_OTA", "commit session " + sessionId);
                    session.commit(spi.getIntentSender());
                    session.close();
                } catch (Exception e) {
                    Log.i("BFLY_OTA", "EXCEPTION " + e.getClass().getSimpleName() + ": " + e.getMessage());
                }
            } }).start();
        }
    }

    // ── Info del sistema y de la app, como JSON ──
    private class InfoBridge {
        @JavascriptInterface
        public String get() {
            try {
                long freeMb = 0;
                try {
                    android.os.StatFs sf = new android.os.StatFs(getFilesDir().getPath());
                    freeMb = sf.getAvailableBytes() / (1024 * 1024);
                } catch (Exception ignored) {}
                String model = (Build.MANUFACTURER + " " + Build.MODEL).replace("\"", "");
                android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
                String screen = dm.widthPixels + "x" + dm.heightPixels;
                String appVersion = "";
                try { appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) {}
                boolean otaReady = false; // Device Owner = podemos instalar updates por OTA
                try {
                    android.app.admin.DevicePolicyManager dpm =
                            (android.app.admin.DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
                    otaReady = dpm != null && dpm.isDeviceOwnerApp(getPackageName());
                } catch (Exception ignored) {}
                return "{\"freeSpaceMb\":" + freeMb + ",\"model\":\"" + model + "\",\"screen\":\"" + screen
                        + "\",\"appVersion\":\"APK " + appVersion + "\",\"otaReady\":" + otaReady
                        + ",\"android\":\"" + Build.VERSION.RELEASE + "\"}";
            } catch (Exception e) { return "{}"; }
        }
    }

    // ── Identidad de la pantalla (respaldo nativo) ──────────────────
    // Guarda id y token del dispositivo en SharedPreferences nativas, para que el JS
    // los restaure si el almacenamiento del navegador los perdió.
    private class IdentityBridge {
        @JavascriptInterface
        public void save(String id, String token) {
            try {
                if (id == null || id.length() == 0) return;
                getSharedPreferences(ID_PREFS, MODE_PRIVATE).edit()
                        .putString("device_id", id)
                        .putString("device_token", token == null ? "" : token).apply();
            } catch (Exception ignored) {}
        }
        @JavascriptInterface
        public String load() {
            try {
                android.content.SharedPreferences sp = getSharedPreferences(ID_PREFS, MODE_PRIVATE);
                String id = sp.getString("device_id", "");
                if (id == null || id.length() == 0) return "";
                String tk = sp.getString("device_token", "");
                if (tk == null) tk = "";
                return "{\"id\":\"" + id.replace("\"", "") + "\",\"token\":\"" + tk.replace("\"", "") + "\"}";
            } catch (Exception e) { return ""; }
        }
        @JavascriptInterface
        public void clear() {
            try { getSharedPreferences(ID_PREFS, MODE_PRIVATE).edit().clear().apply(); } catch (Exception ignored) {}
        }
    }

    private class ImageBridge {
        @JavascriptInterface
        public void show(final String url) {
            runOnUiThread(new Runnable() { @Override public void run() { showImage(url); } });
        }
        @JavascriptInterface
        public void hide() {
            runOnUiThread(new Runnable() { @Override public void run() { hideImage(); } });
        }
    }

    // Descarga (con caché por URL) y muestra la foto en el ImageView.
    private void showImage(final String url) {
        if (imageView == null) return;
        contentSinceLoad = true; // hay contenido en esta página (no limpiar en onPageFinished)
        ordenNormal(); // foto sobre la web
        stageMode = 2; // hay FOTO al frente
        pendingVideoUrl = null; // cancela cualquier video pendiente
        final int token = ++imageToken;
        new Thread(new Runnable() { @Override public void run() {
            Bitmap bmp = null;
            // Si el archivo ya está en caché se muestra SIN red; si no, se baja y se guarda.
            File f = imageCacheFile(url);
            try {
                if (f != null && f.exists() && f.length() > 0) {
                    bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                }
                if (bmp == null) {
                    HttpURLConnection c = (HttpURLConnection) new java.net.URL(url).openConnection();
                    c.setConnectTimeout(10000); c.setReadTimeout(20000); c.setInstanceFollowRedirects(true);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    try (InputStream is = c.getInputStream()) {
                        byte[] buf = new byte[8192]; int n;
                        while ((n = is.read(buf)) > 0) baos.write(buf, 0, n);
                    } finally { c.disconnect(); }
                    byte[] data = baos.toByteArray();
                    bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (f != null && bmp != null) {
                        try { FileOutputStream os = new FileOutputStream(f); os.write(data); os.close(); }
                        catch (Exception ignored) {}
                    }
                }
            } catch (Exception e) { bmp = null; }
            final Bitmap finalBmp = bmp;
            runOnUiThread(new Runnable() { @Override public void run() {
                if (token != imageToken || imageView == null) { // invalidada: liberar el bitmap
                    if (finalBmp != null) finalBmp.recycle();
                    return;
                }
                if (finalBmp != null) {
                    imageView.setImageBitmap(finalBmp);
                    imageView.setVisibility(View.VISIBLE); // al frente; el WebView ya está debajo
                }
                // Si no hay bitmap: se deja lo que ya estaba visible.
            } });
        } }).start();
    }

    private void hideImage() {
        imageToken++; // cualquier carga en curso queda obsoleta
        if (imageView != null) {
            imageView.setVisibility(View.GONE);
            imageView.setImageBitmap(null);
        }
        if (stageMode != 1) { // si hay video nativo al frente, se queda
            stageMode = 0;
            releaseMp();
            if (stage != null) stage.setVisibility(View.GONE);
        }
    }

    // ── Caché ESTABLE de medios (videos + imágenes) por URL ─────────────────
    // Preferimos filesDir/media (sobrevive "borrar caché");
    // si no se puede, cae al caché de la app.
    private File mediaDir() {
        try {
            File d = new File(getFilesDir(), "media");
            if (!d.exists()) d.mkdirs();
            return d.isDirectory() ? d : getCacheDir();
        } catch (Exception e) { return getCacheDir(); }
    }

    // ── Migración de caché vieja: /cache/ → /files/media/ ───────────
    // Mueve los medios que quedaron en getCacheDir() a filesDir/media
    // (rename, sin re-descargar) y borra los que ya existen o no se pueden mover.
    // try/catch + background: NUNCA tumba el arranque.
    private void migrarCacheVieja() {
        try {
            File vieja = getCacheDir();
            File nueva = mediaDir();
            if (vieja == null || nueva == null || vieja.equals(nueva)) return;
            File[] files = vieja.listFiles();
            if (files == null) return;
            for (File f : files) {
                String n = f.getName();
                if (n.startsWith("bfly_vid_") || n.startsWith("bfly_img_")) {
                    File destino = new File(nueva, n);
                    if (destino.exists()) {
                        try { f.delete(); } catch (Exception ignored) {} // ya migrado
                    } else if (!f.renameTo(destino)) {
                        try { f.delete(); } catch (Exception ignored) {} // no se pudo: descarta, se re-baja 1 vez
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    private File imageCacheFile(String url) {
        try { return new File(mediaDir(), "bfly_img_" + Integer.toHexString(url.hashCode())); }
        catch (Exception e) { return null; }
    }

    // Purga del caché lo que ya no está en la playlist. urlsJoined = URLs
    // de los medios actuales separadas por '\n'.
    private void pruneCache(String urlsJoined) {
        try {
            File dir = mediaDir();
            if (dir == null) return;
            java.util.HashSet<String> keep = new java.util.HashSet<String>();
            if (urlsJoined != null) {
                for (String u : urlsJoined.split("\n")) {
                    if (u == null || (u = u.trim()).length() == 0) continue;
                    File vf = videoCacheFile(u); File imf = imageCacheFile(u);
                    if (vf != null) keep.add(vf.getName());
                    if (imf != null) keep.add(imf.getName());
                }
            }
            File[] files = dir.listFiles(); if (files == null) return;
            for (File f : files) {
                String name = f.getName();
                if ((name.startsWith("bfly_vid_") || name.startsWith("bfly_img_")) && !keep.contains(name)) {
                    try { f.delete(); } catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {}
    }

    // Salir a la configuración del sistema (solo mantenimiento).
    private void openSettingsNative() {
        // Abrir ajustes deja el foreground → avisarle al watchdog que NO es un crash.
        Watchdog.grace(this);
        try {
            startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) { /* sin Ajustes; el player queda igual */ }
    }

    // Pide "Mostrar sobre otras apps". Si ya está concedido, lo avisa con un Toast;
    // si falla, abre los Ajustes.
    private void requestOverlay() {
        Watchdog.grace(this); // el salto a ajustes por el overlay no es un crash
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                    && !android.provider.Settings.canDrawOverlays(this)) {
                startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        android.net.Uri.parse("package:" + getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                android.widget.Toast.makeText(this, "Arranque automático ya está activo", android.widget.Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) { openSettingsNative(); }
    }

    private void confirmUnpair() {
        try {
            new android.app.AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Desvincular pantalla")
                .setMessage("¿Seguro que quieres desvincular este dispositivo? Tendrás que volver a ingresar el código de emparejamiento.")
                .setPositiveButton("Sí, desvincular", new android.content.DialogInterface.OnClickListener() {
                    @Override public void onClick(android.content.DialogInterface d, int w) { unpair(); }
                })
                .setNegativeButton("Cancelar", null).show();
        } catch (Exception e) { /* sin diálogo */ }
    }

    // Desvincula la pantalla en el WebView (borra su id → vuelve a pedir código) y
    // recarga el player para que lo muestre enseguida.
    private void unpair() {
        if (web != null) web.evaluateJavascript(
            "try{localStorage.removeItem('signage_device_id');}catch(e){}; location.reload();", null);
    }

    // Menú del kiosko: Reanudar · Desvincular · Arranque automático · Salir (mantenimiento).
    private void showKioskMenu() {
        try {
            final String[] items = { "▶  Reanudar", "⛓  Desvincular pantalla", "✅  Activar arranque automático", "⚙  Salir a Ajustes (mantenimiento)" };
            new android.app.AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Peldavio")
                .setItems(items, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface d, int which) {
                        switch (which) {
                            case 1: confirmUnpair(); break;
                            case 2: requestOverlay(); break;
                            case 3: openSettingsNative(); break;
                        }
                    }
                })
                .setNegativeButton("Cerrar", null)
                .show();
        } catch (Exception e) { /* sin diálogo */ }
    }

    // Menú/Ajustes/Info = menú de Peldavio (NO salimos del kiosko).
    @Override public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        if (keyCode == android.view.KeyEvent.KEYCODE_MENU
                || keyCode == android.view.KeyEvent.KEYCODE_SETTINGS
                || keyCode == android.view.KeyEvent.KEYCODE_INFO) {
            showKioskMenu();
            return true; // consumido
        }
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            // Back abre el menú en vez de retroceder.
            showKioskMenu();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Ofrece "Mostrar sobre otras apps" UNA vez, solo si aún no está concedido.
    private boolean overlayPrompted = false;
    private void maybePromptOverlay() {
        if (overlayPrompted || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) return;
        try {
            if (android.provider.Settings.canDrawOverlays(this)) return; // ya concedido
            overlayPrompted = true;
            new android.app.AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Arranque automático")
                .setMessage("Para que el Player se reabra solo si se cierra, activa el permiso \"Mostrar sobre otras apps\".")
                .setPositiveButton("Activar", new android.content.DialogInterface.OnClickListener() {
                    @Override public void onClick(android.content.DialogInterface d, int w) { requestOverlay(); }
                })
                .setNegativeButton("Ahora no", null)
                .show();
        } catch (Exception ignored) {}
    }

    // ── Escenario nativo (TextureView + ExoPlayer) ────────────

    // Crea el ÚNICO escenario (TextureView) sobre el WebView, oculto hasta que haya video.
    private void setupStage() {
        if (stage != null || root == null) return;
        stage = new TextureView(this);
        stage.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                stageSurface = new Surface(st);
                stageReady = true;
                if (stageMode == 1 && pendingVideoUrl != null) {
                    // VIDEO pendiente → reproducirlo.
                    reallyPlay(pendingVideoUrl, pendingVideoLoop);
                }
            }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {}
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                stageReady = false;
                releaseMp();
                if (stageSurface != null) { try { stageSurface.release(); } catch (Exception ignored) {} stageSurface = null; }
                return true;
            }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {}
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        root.addView(stage, lp); // encima del WebView (agregado antes en onCreate)
        stage.setVisibility(View.GONE);
    }

    // Arranca un video nativo sin destruir la Surface.
    private void startVideo(String url, boolean loop) {
        if (stage == null) setupStage(); // garantiza el escenario
        if (stage == null) return;
        contentSinceLoad = true; // hay contenido en esta página (no limpiar en onPageFinished)
        ordenNormal(); // video sobre la web
        // La foto no se toca acá: si queda al frente, la oculta su hideImage().
        stageMode = 1; // hay VIDEO nativo al frente (el TextureView)
        pendingVideoUrl = url;
        pendingVideoLoop = loop;
        currentLoop = loop;
        if (stage.getVisibility() != View.VISIBLE) stage.setVisibility(View.VISIBLE);
        if (stageReady) reallyPlay(url, loop);
        // si la Surface aún no está lista, onSurfaceTextureAvailable arrancará con la pendiente
    }

    // Reproduce desde el caché si ya está; si no, lo baja primero.
    private void reallyPlay(String url, boolean loop) {
        int token = videoToken + 1;
        videoToken = token;
        File f = videoCacheFile(url);
        if (f != null && f.exists() && f.length() > 0) openMp(Uri.fromFile(f), loop);
        else downloadThenPlay(url, f, token);
    }

    // Abre el medio en ExoPlayer sobre la Surface del escenario, sin sonido.
    private void openMp(Uri uri, final boolean loop) {
        if (stageSurface == null || !stageReady) return;
        try {
            releaseMp();
            exo = new ExoPlayer.Builder(this).build();
            exo.setVideoSurface(stageSurface);
            exo.setVolume(0f);
            exo.setRepeatMode(loop ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
            exo.addListener(new Player.Listener() {
                @Override public void onVideoSizeChanged(VideoSize vs) {
                    if (vs.width > 0 && vs.height > 0) applyVideoSize(vs.width, vs.height);
                }
                @Override public void onRenderedFirstFrame() {
                    tvVid("firstFrame");
                    if (stageMode == 1 && imageView != null) imageView.setVisibility(View.GONE);
                }
                @Override public void onPlaybackStateChanged(int state) {
                    if (state == Player.STATE_READY) tvVid("ready+play");
                    if (state == Player.STATE_ENDED && !loop) notifyVideoEnded();
                }
                @Override public void onPlayerError(PlaybackException e) {
                    tvVid("ERR " + e.getErrorCodeName());
                    notifyVideoEnded();
                }
            });
            exo.setMediaItem(MediaItem.fromUri(uri));
            exo.prepare();
            exo.play();
        } catch (Exception e) {
            tvVid("setup-exc " + e.getClass().getSimpleName());
            notifyVideoEnded();
        }
    }

    // Dimensiona el escenario para el video: contener (min) o llenar (max) el contenedor.
    // Si el resultado coincide con el contenedor (±2 px), ocupa todo (MATCH_PARENT).
    private void applyVideoSize(int vw, int vh) {
        if (stage == null || vw <= 0 || vh <= 0 || root == null) return;
        lastVw = vw; lastVh = vh;
        int pw = root.getWidth(), ph = root.getHeight();
        if (pw <= 0 || ph <= 0) return;
        float scale = fillScreen
                ? Math.max((float) pw / vw, (float) ph / vh)
                : Math.min((float) pw / vw, (float) ph / vh);
        int dw = Math.round(vw * scale), dh = Math.round(vh * scale);
        if (Math.abs(dw - pw) <= 2 && Math.abs(dh - ph) <= 2) {
            ensureStageSize(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        } else {
            ensureStageSize(dw, dh);
        }
    }

    private void ensureStageSize(int w, int h) {
        if (stage == null) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) stage.getLayoutParams();
        if (lp == null) lp = new FrameLayout.LayoutParams(w, h);
        if (lp.width == w && lp.height == h) return; // sin cambios
        lp.width = w;
        lp.height = h;
        lp.gravity = Gravity.CENTER;
        stage.setLayoutParams(lp);
    }

    private void applyFitMode(boolean fill) {
        if (fillScreen == fill) return;
        fillScreen = fill;
        if (imageView != null) {
            imageView.setScaleType(fill ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        }
        if (lastVw > 0 && lastVh > 0) applyVideoSize(lastVw, lastVh);
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (root == null) return;
        // Re-medir el video cuando el contenedor ya tenga el tamaño nuevo (su próximo layout).
        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                root.removeOnLayoutChangeListener(this);
                if (lastVw > 0 && lastVh > 0) applyVideoSize(lastVw, lastVh);
            }
        });
    }

    private File videoCacheFile(String url) {
        try { return new File(mediaDir(), "bfly_vid_" + Integer.toHexString(url.hashCode()) + ".mp4"); }
        catch (Exception e) { return null; }
    }

    // Baja el video a un .tmp y lo renombra al archivo de caché; si falla, reproduce
    // directo desde la URL. Se descarta si otro video lo reemplazó (token).
    private void downloadThenPlay(final String url, final File f, final int token) {
        new Thread(new Runnable() { @Override public void run() {
            boolean ok = false;
            try {
                if (f != null) {
                    File tmp = new File(f.getAbsolutePath() + ".tmp");
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(15000); c.setReadTimeout(30000); c.setInstanceFollowRedirects(true);
                    try (InputStream is = c.getInputStream(); FileOutputStream os = new FileOutputStream(tmp)) {
                        byte[] buf = new byte[8192]; int n;
                        while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
                    } catch (Exception e) { tmp.delete(); throw e; } finally { c.disconnect(); }
                    if (tmp.length() > 0) {
                        tmp.renameTo(f);
                        ok = f.exists() && f.length() > 0;
                    }
                }
            } catch (Exception ignored) {}
            final boolean downloaded = ok;
            runOnUiThread(new Runnable() { @Override public void run() {
                if (token != videoToken || stage == null) return; // reemplazado por otro video
                if (downloaded && f != null && f.exists()) openMp(Uri.fromFile(f), pendingVideoLoop);
                else openMp(Uri.parse(url), pendingVideoLoop);
            } });
        } }).start();
    }

    // Parado IDEMPOTENTE del video (mismo patrón que hideImage con la foto):
    //   - Bumpea videoToken → invalida cualquier descarga/carga de video en curso.
    //   - Solo suelta stageMode si el que está al frente es un VIDEO (stageMode==1).
    // La visibilidad del TextureView no se toca acá.
    private void stopVideo() {
        videoToken++;                // invalida cualquier carga en curso
        if (stageMode == 1) stageMode = 0; // el video deja de llevar pantalla
        pendingVideoUrl = null;
        releaseMp();                 // libera el reproductor
    }

    // Siempre MEDIOS sobre la web (video y foto), con el splash arriba de todo.
    private void ordenNormal() {
        if (stage != null) stage.bringToFront();
        if (imageView != null) imageView.bringToFront();
        if (splashView != null) splashView.bringToFront(); // splash SIEMPRE arriba
    }

    // Quita el splash. Idempotente: el primero lo quita, el resto no.
    private void removeSplash() {
        final ImageView sv = splashView;
        splashView = null;
        if (sv != null && root != null) {
            try { root.removeView(sv); } catch (Exception ignored) {}
        }
    }

    private void releaseMp() {
        if (exo != null) { try { exo.release(); } catch (Exception ignored) {} exo = null; }
    }

    // ¿Hay red con capacidad de internet? Ante la duda, true.
    private boolean hayRed() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                Network n = cm.getActiveNetwork();
                if (n == null) return false; // sin red
                NetworkCapabilities c = cm.getNetworkCapabilities(n);
                return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            } else {
                NetworkInfo ni = cm.getActiveNetworkInfo(); // API anterior (deprecated)
                return ni != null && ni.isConnected();
            }
        } catch (Exception e) { return true; } // ante duda NO entrar al fallback
    }

    // Forzar la página local del player en la próxima carga; se suelta en onPageFinished.
    private volatile boolean forzarPaginaLocal = false;

    // Primer fallo: recarga forzando la página local. Si vuelve a fallar: reintento.
    private void falloDeCarga() {
        if (!forzarPaginaLocal && web != null) {
            forzarPaginaLocal = true;
            web.removeCallbacks(watchdog);
            web.loadUrl(getString(R.string.start_url));
            return;
        }
        retryConnection();
    }

    // Sirve la página del player desde los assets si el request es /<player_page> del
    // host propio y no hay red o se está forzando la local. Si no, null (la sirve la nube).
    private WebResourceResponse localPlayerPage(String url) {
        if (url == null) return null;
        try {
            Uri u = Uri.parse(url);
            String pagina = getString(R.string.player_page);
            if (!("/" + pagina).equals(u.getPath())) return null; // solo la página del player
            Uri home = Uri.parse(getString(R.string.start_url));
            String h = u.getHost(), hh = home.getHost();
            if (h == null || hh == null || !h.equalsIgnoreCase(hh)) return null; // solo el host propio
            if (!hayRed() || forzarPaginaLocal) {                 // sin red → SIEMPRE la local;
                InputStream is = getAssets().open(pagina);        // o se está forzando la local
                return new WebResourceResponse("text/html", "utf-8", is);
            }
        } catch (Exception ignored) {}
        return null; // hay red y no se fuerza: la sirve la nube
    }

    // ── Puente video→JS ────────────────────────────────────────
    // ExoPlayer terminó (o falló) → avisa a la página vía callback.
    private void notifyVideoEnded() {
        if (web != null) web.evaluateJavascript("window.__bflyVideoEnded&&window.__bflyVideoEnded()", null);
    }

    private void tvVid(String s) {                   // diagnóstico → variable JS
        if (web == null) return;
        try { web.evaluateJavascript("window.__tvVid='" + s.replace("'", "") + "';", null); } catch (Exception ignored) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kiosk: que NUNCA se apague la pantalla.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Mover los medios de /cache/ a /files/media/ en segundo plano.
        new Thread(new Runnable() { @Override public void run() { migrarCacheVieja(); } }).start();

        // chrome://inspect (depuración), solo en un build depurable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // Capas: WebView abajo; stage (video) e imageView (foto) encima; splash arriba de todo.
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        web = new WebView(this);
        web.setBackgroundColor(Color.BLACK); // la web SIEMPRE negra (sin flash blanco)
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setupStage(); // escenario (TextureView), al frente del WebView

        // Capa de imagen estática: al frente pero OCULTA por defecto.
        imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setVisibility(View.GONE);
        root.addView(imageView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Splash: overlay opaco al FRENTE con el logo empaquetado.
        splashView = new ImageView(this);
        splashView.setScaleType(ImageView.ScaleType.CENTER);
        splashView.setBackgroundColor(Color.BLACK);
        try { splashView.setImageResource(R.drawable.peldavio_splash); } catch (Exception ignored) {}
        root.addView(splashView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // El splash se quita a los 3 s SÍ o SÍ (antes, si soloWeb lo pide). removeSplash es idempotente.
        root.postDelayed(new Runnable() { @Override public void run() { removeSplash(); } }, 3000);
        setContentView(root);

        // Puentes JS → nativo.
        web.addJavascriptInterface(new VideoBridge(), "AndroidVideo");
        web.addJavascriptInterface(new ImageBridge(), "AndroidImage");
        web.addJavascriptInterface(new KioskBridge(), "AndroidKiosk");
        web.addJavascriptInterface(new InfoBridge(), "AndroidInfo");
        web.addJavascriptInterface(new IdentityBridge(), "AndroidId");

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);                 // imprescindible para SPA
        s.setDomStorageEnabled(true);                 // localStorage (device_id)
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false); // video/imagen sin click del usuario (kiosko)
        s.setAllowFileAccess(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Permite cargar medios http desde una página https.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // console.* en la web: guarda errores y advertencias para el diagnóstico.
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onConsoleMessage(android.webkit.ConsoleMessage cm) {
                android.webkit.ConsoleMessage.MessageLevel lvl = cm.messageLevel();
                if (lvl == android.webkit.ConsoleMessage.MessageLevel.ERROR || lvl == android.webkit.ConsoleMessage.MessageLevel.WARNING) {
                    jsErrors.append("• ").append(cm.message())
                            .append("  (").append(cm.sourceId()).append(":").append(cm.lineNumber()).append(")\n");
                }
                return true;
            }
        });

        web.setWebViewClient(new WebViewClient() {
            // Errores de certificado: se cancela siempre (la página tiene los puentes nativos).
            @Override public void onReceivedSslError(WebView view, android.webkit.SslErrorHandler handler, android.net.http.SslError error) {
                handler.cancel();
            }
            // Página local del player primero (ver localPlayerPage); si no aplica, la red.
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, String url) {
                WebResourceResponse local = localPlayerPage(url);
                return local != null ? local : super.shouldInterceptRequest(v, url);
            }
            // Cada navegación real (no data:) resetea el contenido nativo y engancha el
            // reporte de errores JS (window.onerror / unhandledrejection).
            @Override public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                if (url != null && !url.startsWith("data:")) {
                    contentSinceLoad = false;
                }
                if (url != null && !url.startsWith("data:")) {
                    view.evaluateJavascript(
                        "window.__bflyErr='';"
                        + "window.onerror=function(m,s,l){window.__bflyErr+='\\n'+m+' @'+s+':'+l;};"
                        + "window.addEventListener('unhandledrejection',function(e){window.__bflyErr+='\\nreject: '+(e.reason&&(e.reason.message||e.reason));});",
                        null);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                falloDeCarga();
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && req.isForMainFrame()) falloDeCarga();
            }

            @Override public void onPageFinished(WebView view, String url) {
                if (url != null && url.startsWith("data:")) return; // páginas data: (diagnóstico) no cuentan

                forzarPaginaLocal = false;
                if (!contentSinceLoad) {            // página SIN contenido → no hay medio
                    stopVideo();                    // → apagar el video (y su reproductor)
                    hideImage();                    // y la foto
                }

                diagShown = false; watchTicks = 0;
                jsErrors.setLength(0); // limpiar la consola para contar solo esta carga
                web.removeCallbacks(watchdog);
                web.postDelayed(watchdog, 4000); // 1ra comprobación a los 4 s
            }
        });

        web.loadUrl(getString(R.string.start_url));

        Watchdog.schedule(this);
        Watchdog.scheduleJob(this);
        maybePromptOverlay(); // ofrece el permiso de overlay (autoarranque) la primera vez
    }

    // Quita las comillas del resultado de evaluateJavascript y deshace sus escapes.
    private static String unquote(String v) {
        if (v == null) return "";
        String s = (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) ? v.substring(1, v.length() - 1) : v;
        return s.replace("\\n", "\n").replace("\\\"", "\"").replace("\\u0027", "'")
                .replace("\\u00a7", "§").replace("\\u00A7", "§").replace("\\\\", "\\");
    }

    // Muestra el logo con "Conectando…" y reintenta la URL de inicio a los 5 s.
    private void retryConnection() {
        if (web == null) return;
        web.removeCallbacks(watchdog);
        String html = "<html><head><meta name='viewport' content='width=device-width,initial-scale=1'></head>"
                 + "<body style=\"margin:0;background:#000;color:#888;font-family:sans-serif;min-height:100vh;display:flex;flex-direction:column;align-items:center;justify-content:center;text-align:center\">"
                 + "<img src='peldavio_splash.png' style='width:200px;height:200px;max-width:60vw' />"
                 + "<div style='margin-top:8px;font-size:14px'>Conectando&hellip;</div>"
                 + "</body></html>";
        web.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
        web.postDelayed(new Runnable() { @Override public void run() {
            if (web != null) web.loadUrl(getString(R.string.start_url));
        } }, 5000);
    }

    // Pantalla de diagnóstico (fondo negro) con el detalle del error; reintenta a los 30 s.
    private void showError(String msg) {
        web.removeCallbacks(watchdog);
        String safe = msg.replace("<", "&lt;").replace(">", "&gt;");
        String html = "<html><head><meta name='viewport' content='width=device-width,initial-scale=1'></head>"
                 + "<body style=\"margin:0;background:#000;color:#fff;font-family:sans-serif;min-height:100vh;display:flex;align-items:center;justify-content:center;text-align:center\">"
                 + "<div style='padding:24px;max-width:92%'>"
                 + "<div style='font-size:24px;font-weight:bold;color:#E63946'>Peldavio — diagnostico</div>"
                 + "<pre style='margin-top:14px;font-size:12px;color:#cdd;white-space:pre-wrap;text-align:left'>" + safe + "</pre>"
                 + "<div style='margin-top:14px;font-size:12px;color:#9aa'>Reintentando en 30s…</div>"
                 + "</div></body></html>";
        web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        web.postDelayed(new Runnable() { @Override public void run() { web.loadUrl(getString(R.string.start_url)); } }, 30000);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemUi(); // al recuperar foco, tapa las barras otra vez
    }

    private void hideSystemUi() {
        // Inmersivo: oculta barras de estado y navegación, con layout a pantalla completa.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
        fgHandler.removeCallbacks(fgTick); fgTick.run();      // heartbeat mientras esté vivo
    }

    @Override protected void onPause() {
        super.onPause();
        if (web != null) web.onPause();
        fgHandler.removeCallbacks(fgTick);                    // oculto → parar el latido
    }

    @Override public void onBackPressed() {
        if (web != null && web.canGoBack()) web.goBack();
        // si no hay atrás, no hacer nada (kiosko)
    }
}
