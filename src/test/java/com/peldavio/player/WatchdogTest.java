/*
 * Checks the watchdog that reopens MainActivity once its heartbeat stops, through both a repeating
 * alarm and a periodic job. Setup launches the player and drains the started-activity queue, so
 * later reads show only what the watchdog or the bridge started. reopenedAfter advances the main
 * looper clock by whole minutes and fires the Watchdog alarm by hand. It then runs what that
 * posted and returns the next started activity. The clock is shared across calls within a test, so
 * successive reopenedAfter calls add up.
 */
package com.peldavio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

// El watchdog: la alarma y el job que reabren el player cuando su latido se detuvo.
@RunWith(RobolectricTestRunner.class)
public class WatchdogTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> ctl;

    @Before public void launch() {
        ctl = Host.launch();
        // The empty loop body is deliberate; each call pops one queued start until none remain.
        while (shadowOf(app).getNextStartedActivity() != null) { }      // lo que haya arrancado el lanzamiento
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        for (ShadowAlarmManager.ScheduledAlarm al : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent i = shadowOf(al.operation).getSavedIntent();
            // Alarms whose saved intent has no component are skipped; null comes back when no
            // Watchdog alarm is scheduled.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(Watchdog.class.getName())) return al;
        }
        return null;
    }

    // Pasan esos minutos y suena la alarma; devuelve lo que el watchdog reabrió, o null.
    private Intent reopenedAfter(long minutes) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
        // The alarm is fired explicitly after the clock moves, so each call checks the beat
        // exactly once.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test public void launchSchedulesRepeatingAlarmAndPeriodicJob() {
        // 60000 ms is one minute, so reopenedAfter(1) spans one alarm interval.
        assertEquals(60000, alarm().interval);
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(Watchdog.Job.class.getName(), job.getService().getClassName());
        assertEquals(true, job.isPeriodic());
    }

    @Test public void stoppedBeatReopensPlayerByAlarmAndByJob() {
        // Pausing hides the activity, which stops the heartbeat.
        ctl.pause();                                   // oculto: sin latido
        Intent reopen = reopenedAfter(1);
        assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
        // Masking checks that NEW_TASK is set whatever other flags are present.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, reopen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // The job is driven directly with a null parameter to show it reopens the player
        // independently of the alarm.
        Robolectric.buildService(Watchdog.Job.class).create().get().onStartJob(null);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void freshBeatOrGraceDoNotReopen() throws Exception {
        assertNull(reopenedAfter(3));                  // al frente: sigue latiendo

        Host.call(ctl.get(), "AndroidKiosk", "openSettings");
        // Reading this start also removes it from the queue, so it is not mistaken for a reopen
        // below.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        ctl.pause();
        assertNull(reopenedAfter(4));                  // en Ajustes, dentro de la gracia
        // The clock is now 6 minutes past the pause, against 4 before, so the Settings grace ends
        // after 4 and by 6 minutes.
        assertNotNull(reopenedAfter(2));               // la gracia terminó
    }
}
