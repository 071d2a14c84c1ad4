/*
 * Robolectric tests of whole trips: a start tap starts MeterService, simulated GPS fixes flow
 * through the location shadow to the service, and the tests check the fare, distance, speed,
 * status and time on screen and in SharedFlag. Fixes lie on the equator, so a fix's distance is
 * its longitude times METRES_PER_DEGREE and kilometre values map directly to readings. The main
 * looper clock moves one second per fix. Waiting charges and trip time follow real wall-clock
 * time, so those tests sleep. MeterService.updateTimer is static and is cancelled after each test.
 */
package com.syvavo.siamtaximeter;

import static com.syvavo.siamtaximeter.MainActivityTest.assertIdleScreen;
import static com.syvavo.siamtaximeter.MainActivityTest.launch;
import static com.syvavo.siamtaximeter.MainActivityTest.tapDialogButton;
import static com.syvavo.siamtaximeter.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** A trip: start, counting fixes, waiting charge and time, and stop with its ad. */
@RunWith(RobolectricTestRunner.class)
public class MeterServiceTest {
    /** Metres in one degree of longitude along the equator, where the fixes of these tests lie. */
    private static final double METRES_PER_DEGREE = 111319.49;

    /**
     * The location shadow feeds fixes and reports registered listeners, and sharedFlag reads the
     * values the service stores; activity and service are filled in by startTrip.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    private final SharedFlag sharedFlag = new SharedFlag(app);
    private MainActivity activity;
    private ServiceController<MeterService> service;

    @Before
    public void playableSounds() {
        // Robolectric's media player shadow must know each data source the app plays, so the start
        // and stop sounds are registered by resource URI as 400 ms long with no preparation delay.
        for (int sound : new int[]{R.raw.start2, R.raw.stop}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(400, 0));
        }
    }

    @After
    public void stopTimer() {
        // Because updateTimer is static it outlives the test; it is cancelled here so it cannot
        // keep running into the next test.
        if (MeterService.updateTimer != null) {
            MeterService.updateTimer.cancel();
        }
    }

    /** Taps start, then runs the service that the tap started, as Android would. */
    private void startTrip() {
        activity = launch();
        MainActivity.start.performClick();
        // getNextStartedService takes the intent the tap passed to startService; Robolectric does
        // not run the service by itself.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(MeterService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) delivers that intent with no flags and start id 1, as Android would.
        service = Robolectric.buildService(MeterService.class, started).create().startCommand(0, 1);
    }

    /** Sends a GPS fix at km kilometres east along the equator, one second after the last. */
    private void fix(double km, float metresPerSecond) {
        // Moving the looper clock on one second also moves SystemClock, so each fix gets a later
        // elapsed-realtime stamp.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Kilometres become degrees of longitude: 3 km gives 3000 / 111319.49, about 0.02695
        // degrees, with latitude left at 0.
        location.setLongitude(km * 1000 / METRES_PER_DEGREE);
        location.setSpeed(metresPerSecond);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(location);
        // Location updates are delivered on the main looper, so the service only sees the fix once
        // this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startWithGpsOnStartsTheServiceOnceAndShowsTheMeter() {
        startTrip();

        assertEquals("E", sharedFlag.getflag());
        assertEquals("T", sharedFlag.getCalculate());
        assertEquals(View.VISIBLE, MainActivity.stop.getVisibility());
        assertEquals(View.VISIBLE, MainActivity.Bath.getVisibility());
        assertEquals(View.GONE, MainActivity.start.getVisibility());

        // Start is hidden by now, but performClick still runs its listener; a second tap must not
        // start a second service.
        MainActivity.start.performClick();
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void startWithGpsOffOnlyShowsTheGpsDialog() {
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        activity = launch();
        // This closes the GPS prompt shown at launch, so that the start tap below is what brings
        // up the GPS settings dialog.
        tapDialogButton(DialogInterface.BUTTON_NEGATIVE);

        MainActivity.start.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("การตั้งค่า GPS", shadowOf(dialog).getTitle().toString());
        tapDialogButton(DialogInterface.BUTTON_NEGATIVE);

        assertFalse(dialog.isShowing());
        assertEquals("F", sharedFlag.getCalculate());
        assertIdleScreen();
    }

    @Test
    public void movingFixesCountFromTheLastMovingFix() {
        startTrip();

        // 5 m/s times 3.6 gives the 18.00 km/h shown; the first fix adds no distance and leaves
        // the fare at 35.
        fix(0, 5);
        assertEquals("ระยะทางที่ผ่านมา : 0.00 กิโลเมตร", text(MainActivity.Distance));
        assertEquals("35 บาท", text(MainActivity.Bath));
        assertEquals("ความเร็ว : 18.00 กิโลเมตร/ชั่วโมง", text(MainActivity.Speed));
        assertEquals("สถานะ : กำลังเคลื่อนที่", text(MainActivity.Status));
        assertEquals(View.INVISIBLE, MainActivity.FlagStatus.getVisibility());

        fix(3, 5);
        assertEquals("ระยะทางที่ผ่านมา : 3.00 กิโลเมตร", text(MainActivity.Distance));
        assertEquals("47 บาท", text(MainActivity.Bath));
        assertEquals(View.VISIBLE, MainActivity.FlagStatus.getVisibility());

        // 6 km/h and less (here 5.4) counts as standing: no distance, however far the fix lies.
        fix(40, 1.5f);
        assertEquals("ระยะทางที่ผ่านมา : 3.00 กิโลเมตร", text(MainActivity.Distance));
        assertEquals("ความเร็ว : 0.00 กิโลเมตร/ชั่วโมง", text(MainActivity.Speed));
        fix(40, 0);
        assertEquals("สถานะ : หยุดอยู่กับที่", text(MainActivity.Status));

        // Distance is counted from the last moving fix at 3 km, not from the standing fixes at 40
        // km, so it grows by 2 to 5.00, and 10 m/s shows as 36.00 km/h.
        fix(5, 10);
        assertEquals("ระยะทางที่ผ่านมา : 5.00 กิโลเมตร", text(MainActivity.Distance));
        assertEquals("57 บาท", text(MainActivity.Bath));
        assertEquals("ความเร็ว : 36.00 กิโลเมตร/ชั่วโมง", text(MainActivity.Speed));
    }

    @Test
    public void fareFollowsEachTierRoundedAndOdd() {
        startTrip();
        fix(0, 10);

        // Each distance is paired with the fare expected on screen once a fix arrives there; every
        // expected fare is a whole odd number of baht.
        double[] km = {0.6, 15, 25, 45.2, 65.2, 90.2};
        String[] fare = {"35 บาท", "117 บาท", "187 บาท", "341 บาท", "507 บาท", "747 บาท"};
        for (int n = 0; n < km.length; n++) {
            fix(km[n], 10);
            assertEquals(km[n] + " km", fare[n], text(MainActivity.Bath));
        }
    }

    @Test
    public void standingAMinuteAddsTwoBahtAndTimeIsWritten() throws InterruptedException {
        startTrip();
        fix(0, 10);
        fix(2, 10);
        // A standing fix after 2 km of travel leaves the fare at 41.
        fix(2, 0);
        assertEquals("41 บาท", sharedFlag.getBath());

        // The waiting charge follows real time, so a real sleep of just over a minute is needed;
        // the next standing fix then raises the fare from 41 to 43.
        Thread.sleep(61500);
        fix(2, 0);
        assertEquals("43 บาท", text(MainActivity.Bath));
        assertEquals("เวลาในการเดินทาง : 1 นาที", text(MainActivity.Time));

        // The same trip an hour older.
        MeterService meter = service.get();
        // Moving StartDate back an hour makes the trip an hour older without waiting; the update
        // timer then rewrites the stored time within the 1.5 s sleep.
        meter.StartDate = new java.util.Date(meter.StartDate.getTime() - 60 * 60 * 1000);
        Thread.sleep(1500);
        assertEquals("1 ชั่วโมง 1 นาที", sharedFlag.getTime());
    }

    @Test
    public void aTripOverMidnightKeepsCountingItsTime() throws InterruptedException {
        startTrip();
        TimeZone zone = TimeZone.getDefault();
        long day = 24 * 60 * 60 * 1000;
        // The offset is chosen so local time now is two seconds before midnight, kept within plus
        // or minus 12 hours. If now is 10:00 UTC (36,000,000 ms), (86,400,000 − 2,000 − 36,000,000
        // + 43,200,000) % 86,400,000 − 43,200,000 gives −36,002,000 ms, and local time is
        // 23:59:58.
        long zoneOffset = (day - 2000 - System.currentTimeMillis() % day + day / 2) % day - day / 2;
        // The first fix comes two seconds before midnight in this zone.
        TimeZone.setDefault(new SimpleTimeZone((int) zoneOffset, "TwoSecondsToMidnight"));
        try {
            fix(0, 10);
            // After four seconds the clock has passed midnight, and the trip time must still read
            // 0 minutes.
            Thread.sleep(4000);
            assertEquals("0 นาที", sharedFlag.getTime());
        } finally {
            // The default zone is global to the JVM, so it is put back even if the assertion
            // fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void stopShowsTheSummaryStopsTheServiceAndWipesTheTrip() {
        startTrip();
        fix(0, 5);
        fix(3, 5);

        MainActivity.stop.performClick();
        // The summary message joins distance, total time and fare; the time is read from
        // SharedFlag because it depends on how long the test took.
        assertEquals("ระยะทางที่ผ่านมา : 3.00 กิโลเมตร\nใช้เวลาทั้งหมด : " + sharedFlag.getTime() + "\nค่าโดยสารทั้งสิ้น : 47 บาท",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(MeterService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // Robolectric does not destroy a service on stopService, so destroy() runs the service's
        // teardown as Android would.
        service.destroy();
        assertIdleScreen();
        assertEquals("C", sharedFlag.getflag());
        assertEquals("F", sharedFlag.getCalculate());
        // After teardown the stored fare is back to the 35 baht starting fare, and no GPS listener
        // remains registered.
        assertEquals("35 บาท", sharedFlag.getBath());
        assertTrue(gps.getLocationUpdateListeners().isEmpty());

        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
