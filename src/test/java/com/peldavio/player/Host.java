package com.peldavio.player;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

// La parte del host Android (Robolectric) y de la página del player, para el arranque y los tests:
// lanza MainActivity como Android, con un decodificador video/avc como un equipo real, da la
// SurfaceTexture al escenario como la pantalla, deja correr el looper y los hilos, y llama a los
// puentes JS por su nombre como lo hace el JS de la página.
final class Host {
    private Host() {}

    static ActivityController<MainActivity> launch() {
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.CodecProfileLevel pl = new MediaCodecInfo.CodecProfileLevel();
        pl.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        pl.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc).setIsEncoder(false)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {pl})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        ShadowMediaCodec.addDecoder("host.avc.decoder", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16,
                (in, out) -> out.put(in)));
        // El equipo está en línea: la red activa tiene internet.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class)
                .create().start().resume().visible();
        settle(c.get());
        return c;
    }

    static <T> T field(MainActivity a, String name) { return ReflectionHelpers.getField(a, name); }

    static WebView web(MainActivity a) { return field(a, "web"); }

    // Llama a bridge.method(args) sobre el objeto que MainActivity registró con ese nombre.
    static Object call(MainActivity a, String bridge, String method, Object... args) throws Exception {
        Object target = shadowOf(web(a)).getJavascriptInterface(bridge);
        if (target == null) throw new IllegalArgumentException("no bridge " + bridge);
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(method) || m.getParameterCount() != args.length) continue;
            Class<?>[] types = m.getParameterTypes();
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                values[i] = types[i] == boolean.class && args[i] instanceof String
                        ? Boolean.parseBoolean((String) args[i]) : args[i];
            }
            m.setAccessible(true);
            Object r = m.invoke(target, values);
            settle(a);
            return r;
        }
        throw new IllegalArgumentException("no method " + bridge + "." + method + "/" + args.length);
    }

    // Deja correr looper e hilos un momento (medio segundo del reloj de la app).
    static void settle(MainActivity a) { advance(a, 500); }

    // Avanza el reloj de la app en pasos, dejando trabajar a los hilos (descargas, ExoPlayer).
    static void advance(MainActivity a, long ms) {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            TextureView stage = field(a, "stage");
            if (stage != null && stage.isShown() && !stage.isAvailable()) {
                SurfaceTexture st = new SurfaceTexture(0);   // la pantalla entrega la superficie
                stage.setSurfaceTexture(st);
                stage.getSurfaceTextureListener().onSurfaceTextureAvailable(st, stage.getWidth(), stage.getHeight());
            }
            try { Thread.sleep(4); } catch (InterruptedException e) { return; }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Deja pasar el tiempo hasta que se cumpla ok (a lo sumo 40 s del reloj de la app); falla si no.
    static void until(MainActivity a, java.util.function.BooleanSupplier ok) {
        for (int i = 0; !ok.getAsBoolean(); i++) {
            if (i == 2000) throw new AssertionError("timeout");
            advance(a, 20);
        }
    }

    // Olvida lo cargado en el WebView: después se ve solo lo que se cargue desde ahora.
    static void forgetLoads(MainActivity a) {
        ReflectionHelpers.setField(shadowOf(web(a)), "lastUrl", null);
        ReflectionHelpers.setField(shadowOf(web(a)), "lastLoadDataWithBaseURL", null);
    }

    // La capa visible más arriba del contenedor.
    static View front(MainActivity a) {
        FrameLayout root = field(a, "root");
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            if (root.getChildAt(i).getVisibility() == View.VISIBLE) return root.getChildAt(i);
        }
        return null;
    }
}
