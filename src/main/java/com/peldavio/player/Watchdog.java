package com.peldavio.player;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

// Watchdog del kiosko: MainActivity late cada 5 s mientras está al frente; una alarma
// (cada minuto) y un job periódico revisan el latido y, si se detuvo (crash o cierre),
// reabren el player. Salir a Ajustes a propósito abre un período de gracia.
public class Watchdog extends BroadcastReceiver {

    private static final String PREFS = "peldavio_watchdog";
    private static final long STALE_MS = 30000;        // 6 latidos perdidos → caído
    private static final long GRACE_MS = 5 * 60000;    // mantenimiento: 5 min sin reabrir
    private static final long ALARM_MS = 60000;        // revisión por alarma
    private static final long JOB_MS = 15 * 60000;     // revisión por job (mínimo del sistema)
    private static final int JOB_ID = 994;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // Latido: el player está vivo y al frente.
    public static void beat(Context c) {
        try { prefs(c).edit().putLong("beat", System.currentTimeMillis()).apply(); } catch (Exception ignored) {}
    }

    // Salida a propósito (Ajustes, permiso de overlay): NO es un crash.
    public static void grace(Context c) {
        try { prefs(c).edit().putLong("grace", System.currentTimeMillis() + GRACE_MS).apply(); } catch (Exception ignored) {}
    }

    // Reabre el player si su latido se detuvo y no hay gracia en curso.
    static void check(Context c) {
        try {
            SharedPreferences p = prefs(c);
            long now = System.currentTimeMillis();
            if (now < p.getLong("grace", 0)) return;            // mantenimiento
            if (now - p.getLong("beat", 0) < STALE_MS) return;  // sigue latiendo
            c.startActivity(new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignored) {}
    }

    // Alarma repetitiva que dispara este receiver.
    public static void schedule(Context c) {
        try {
            int f = PendingIntent.FLAG_UPDATE_CURRENT;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) f |= PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getBroadcast(c, 993, new Intent(c, Watchdog.class), f);
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (am != null) am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + ALARM_MS, ALARM_MS, pi);
        } catch (Exception ignored) {}
    }

    // Job periódico de respaldo (sobrevive a alarmas canceladas por el sistema).
    public static void scheduleJob(Context c) {
        try {
            JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js != null) js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(c, Job.class))
                    .setPeriodic(JOB_MS).build());
        } catch (Exception ignored) {}
    }

    @Override public void onReceive(Context c, Intent i) { check(c); }

    public static class Job extends JobService {
        @Override public boolean onStartJob(JobParameters params) { check(this); return false; }
        @Override public boolean onStopJob(JobParameters params) { return true; }
    }
}
