/*
 * Robolectric tests of MainActivity on its own: launching into the idle screen, the GPS prompt
 * when the provider is off, restoring a running trip from SharedFlag, the info dialog behind the
 * title, and the exit confirmation. MainActivity's views are read through static fields, so every
 * assertion sees the views of the activity launched last. The static helpers launch,
 * assertIdleScreen, tapDialogButton and text are also imported by MeterServiceTest, so changing
 * them changes both test classes.
 */
package com.syvavo.siamtaximeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The screen's own jobs: launch, coming back, about and exit. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Each test gets a fresh Robolectric application, so location shadow settings and SharedFlag
     * values made on it before launch() are what the activity reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts MainActivity as Android does: through the manifest's launcher intent. */
    static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The intent carries the manifest's launcher action and category, so the activity receives
        // the same intent it would get from the home screen.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() drives the activity through create, start, postCreate, resume and visible, so
        // any dialog shown during startup already exists when this returns.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /**
     * The idle layout keeps start, exit and logo visible and hides every meter view;
     * MeterServiceTest also checks it after a trip is stopped.
     */
    static void assertIdleScreen() {
        for (View view : new View[]{MainActivity.start, MainActivity.exit, MainActivity.Logo}) {
            assertEquals(View.VISIBLE, view.getVisibility());
        }
        for (View view : new View[]{MainActivity.stop, MainActivity.Bath, MainActivity.Time, MainActivity.Distance,
                MainActivity.Speed, MainActivity.Status, MainActivity.FlagStatus}) {
            assertEquals(View.GONE, view.getVisibility());
        }
    }

    /** Taps a button of the dialog on top, and lets the main looper run what the tap posted. */
    static void tapDialogButton(int which) {
        // A dialog button click only posts a message to the dialog's handler, which then calls the
        // listener and dismisses the dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // Without this idle the button's listener would not have run yet when the caller asserts
        // its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void launchShowsIdleScreen() {
        MainActivity activity = launch();

        assertEquals("ThaiSmile TaxiMeter", text((TextView) activity.findViewById(R.id.Ttitle)));
        assertEquals("เริ่ม", text(MainActivity.start));
        assertIdleScreen();
        // With GPS left in the shadow's starting state, the launch must show no dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void gpsOffShowsGpsDialogWhoseOkOpensLocationSettings() {
        // The provider is switched off before launch, so the activity's startup check sees GPS as
        // disabled.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = launch();

        assertEquals("ต้องการเปิดการใช้งาน GPS ใช่ หรือ ไม่ ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // getNextStartedActivity takes the oldest intent the activity started, which must be the
        // location settings screen opened by the OK button.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void comingBackDuringATripShowsTheStoredMeter() {
        // Seeding these values before launch simulates coming back while a trip runs; "T" in
        // calculate is the value MeterServiceTest sees after a trip starts.
        SharedFlag sharedFlag = new SharedFlag(app);
        sharedFlag.createCalculate("T");
        sharedFlag.createBath("47");
        sharedFlag.createDistance("3.00");
        sharedFlag.createSpeed("18.00");
        sharedFlag.createTime("2 นาที");
        sharedFlag.createStatus("กำลังเคลื่อนที่");
        launch();

        assertEquals(View.VISIBLE, MainActivity.stop.getVisibility());
        assertEquals(View.GONE, MainActivity.start.getVisibility());
        // The activity adds its own labels and units around the stored values, so "47" is shown as
        // "47 บาท" and "3.00" gets the distance prefix and kilometre unit.
        assertEquals("47 บาท", text(MainActivity.Bath));
        assertEquals("ระยะทางที่ผ่านมา : 3.00 กิโลเมตร", text(MainActivity.Distance));
        assertEquals("ความเร็ว : 18.00 กิโลเมตร/ชั่วโมง", text(MainActivity.Speed));
        assertEquals("เวลาในการเดินทาง : 2 นาที", text(MainActivity.Time));
        assertEquals("สถานะ : กำลังเคลื่อนที่", text(MainActivity.Status));
    }

    @Test
    public void titleOpensInfo() {
        launch();
        // The title view has no static field, so it is found from the root view that holds start.
        MainActivity.start.getRootView().findViewById(R.id.Ttitle).performClick();

        assertEquals("ThaiSmile TaxiMeter", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void exitAsksFirst() {
        MainActivity activity = launch();

        MainActivity.exit.performClick();
        // Each exit tap builds a new dialog, and getLatestAlertDialog picks that newest one, so
        // the negative tap is tested first and the positive tap second.
        tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        // After declining, no stopService call may have been made.
        assertNull(shadowOf(activity).getNextStoppedService());

        MainActivity.exit.performClick();
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming must both stop MeterService and finish the activity.
        assertEquals(MeterService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
