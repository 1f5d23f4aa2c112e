package com.peldavio.player;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

// Arranque del player en esta máquina (README): Robolectric es el host Android.
//   mvn -q test -Dtest=Start -Dcalls=FILE
// FILE: una llamada a un puente por línea ("AndroidVideo.play URL false", "AndroidInfo.get",
// "wait 3" = pasan 3 s en el reloj de la app). Sin -Dcalls solo lanza e imprime el estado.
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        MainActivity a = Host.launch().get();
        print(a, "launch");
        String calls = System.getProperty("calls", "");
        if (calls.isEmpty()) return;
        for (String line : Files.readAllLines(Paths.get(calls))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] p = line.split("\\s+");
            if (p[0].equals("wait")) {
                Host.advance(a, Math.round(Double.parseDouble(p[1]) * 1000));
            } else {
                String[] bm = p[0].split("\\.", 2);
                Object r = Host.call(a, bm[0], bm[1], (Object[]) Arrays.copyOfRange(p, 1, p.length));
                if (r != null) System.out.println("= " + r);
            }
            print(a, line);
        }
    }

    private String lastPage = "(nada)";

    private void print(MainActivity a, String step) {
        WebView web = Host.web(a);
        ShadowWebView sw = shadowOf(web);
        // Lo cargado desde el paso anterior; si hubo URL y data:, la URL es la posterior (reintento).
        ShadowWebView.LoadDataWithBaseURL data = sw.getLastLoadDataWithBaseURL();
        if (sw.getLastLoadedUrl() != null) lastPage = sw.getLastLoadedUrl();
        else if (data != null) lastPage = "data: " + data.data.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        Host.forgetLoads(a);
        View f = Host.front(a);
        String front = f == null ? "(nada)"
                : f == web ? "web" : f == Host.field(a, "stage") ? "video"
                : f == Host.field(a, "imageView") ? "foto" : "splash";
        System.out.println("> " + step);
        System.out.println("  page:  " + lastPage);
        System.out.println("  js:    " + sw.getLastEvaluatedJavascript());
        System.out.println("  front: " + front + " " + f.getWidth() + "x" + f.getHeight());
    }
}
