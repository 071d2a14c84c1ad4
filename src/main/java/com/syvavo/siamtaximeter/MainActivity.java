/*
 * Drives the meter screen: Start launches the meter service once and, if GPS is on, marks the trip
 * as calculating and swaps the idle layout (start, exit, logo) for the live readings and Stop.
 * Trip state passes through SharedFlag preferences, which the service writes and onResume reads
 * back to rebuild the screen; the service also writes straight into the static views. Stop cancels
 * the service's timer, shows a fare summary read from preferences, then stops the service, whose
 * shutdown clears those preferences. Dialogs handle GPS settings, info and exit.
 */
package com.syvavo.siamtaximeter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {
    private LocationManager locationManager;
    /**
     * Static so MeterService can set these views directly from its location callback; they hold
     * the views of whichever activity instance last ran onCreate.
     */
    public static TextView Speed,Bath,FlagStatus,Time,Distance,Status;
    private TextView info;
    public static Button start,stop,exit;
    public static ImageView Logo;
    private SharedFlag sharedFlag;
    /**
     * Holds the last GPS, info or exit dialog so onPause can cancel it; the fare summary dialog
     * uses its own local variable instead.
     */
    AlertDialog alert;
    /**
     * Each sound makes a new player, and its completion listener releases that player.
     */
    private MediaPlayer mp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Opens the same preference file the service writes, so trip values are shared between the
        // two.
        sharedFlag = new SharedFlag(this);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        info = (TextView) findViewById(R.id.Ttitle);
        Bath = (TextView) findViewById(R.id.Bath);
        Time = (TextView) findViewById(R.id.Time);
        Distance = (TextView) findViewById(R.id.Distance);
        Status = (TextView) findViewById(R.id.Status);
        Speed = (TextView) findViewById(R.id.Speed);
        FlagStatus = (TextView) findViewById(R.id.FlagStatus);
        start = (Button) findViewById(R.id.start);
        stop = (Button) findViewById(R.id.stop);
        exit = (Button) findViewById(R.id.exit);
        Logo = (ImageView) findViewById(R.id.Logo);

        start.setTextSize(17);
        stop.setTextSize(17);
        exit.setTextSize(17);
        info.setTextSize(50);



        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service sets flag to E when it starts, and its shutdown clears the
                // preferences back to the default C, so the service is started only while that
                // flag reads C.
                if (sharedFlag.getflag().equals("C")) {
                    startService(new Intent(MainActivity.this, MeterService.class));
                }

                // The service may already be running here, but it meters nothing until
                // CheckEnableGps stores Calculate T.
                CheckEnableGps();

            }
        });
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                        // The timer is created on the service's first metered fix; before that it
                        // is null and the exception is swallowed.
                        try{
                            MeterService.updateTimer.cancel();
                        }catch (Exception e){

                        }
                        // The summary is built from preferences here, before stopService leads to
                        // the service's Clear, which wipes them.
                        showEndCalculate();
                        // Ends metering at once, since later location callbacks check Calculate
                        // before doing anything.
                        sharedFlag.createCalculate("F");
                        stopService(new Intent(MainActivity.this, MeterService.class));

                        // Back to the idle layout, the same set of views as the else branch of
                        // onResume.
                        start.setVisibility(View.VISIBLE);
                        exit.setVisibility(View.VISIBLE);
                        Logo.setVisibility(View.VISIBLE);

                        stop.setVisibility(View.GONE);

                        Bath.setVisibility(View.GONE);
                        Time.setVisibility(View.GONE);
                        Speed.setVisibility(View.GONE);
                        Distance.setVisibility(View.GONE);
                        Status.setVisibility(View.GONE);
                        FlagStatus.setVisibility(View.GONE);

            }
        });
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Exit();
            }
        });

        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfo();
            }
        });
    }

    /**
     * Metering only begins with GPS on; otherwise the user is offered the settings screen and the
     * trip state is left unchanged.
     */
    private void CheckEnableGps() {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                showGPSDisabledAlertToUser();
            }else{

                mp = MediaPlayer.create(MainActivity.this, R.raw.start2);
                mp.start();
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                // Calculate T is what both the service's onLocationChanged and onResume check
                // before treating a trip as live.
                sharedFlag.createCalculate("T");
                start.setVisibility(View.GONE);
                exit.setVisibility(View.GONE);
                Logo.setVisibility(View.GONE);

                stop.setVisibility(View.VISIBLE);

                Time.setVisibility(View.VISIBLE);
                Speed.setVisibility(View.VISIBLE);
                Distance.setVisibility(View.VISIBLE);
                Status.setVisibility(View.VISIBLE);
                FlagStatus.setVisibility(View.VISIBLE);

                Bath.setVisibility(View.VISIBLE);


            }
    }
    /**
     * Not cancelable, so the user must choose; the positive button opens the system location
     * settings and the negative only closes the dialog.
     */
    private void showGPSDisabledAlertToUser(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("ต้องการเปิดการใช้งาน GPS ใช่ หรือ ไม่ ")
                .setCancelable(false)
                .setIcon(R.drawable.gps)
                .setTitle("การตั้งค่า GPS")
                .setPositiveButton("ตกลง",
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id){
                                Intent callGPSSettingIntent = new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });
        alertDialogBuilder.setNegativeButton("ยกเลิก",
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id){
                        dialog.cancel();
                    }
                });
        alert = alertDialogBuilder.create();
        alert.show();
    }
    /**
     * Plays the stop sound and shows distance, time and fare as last stored in preferences.
     */
    private void showEndCalculate() {
        mp = MediaPlayer.create(MainActivity.this, R.raw.stop);
        mp.start();
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("ระยะทางที่ผ่านมา : "+ sharedFlag.getDistance()+" กิโลเมตร" +
                                            "\nใช้เวลาทั้งหมด : "+ sharedFlag.getTime() +
                                            "\nค่าโดยสารทั้งสิ้น : "+ sharedFlag.getBath())
                .setCancelable(false)
                .setIcon(R.drawable.paid)
                .setTitle("รายละเอียดค่าโดยสาร")
                .setPositiveButton("ตกลง",
                        new DialogInterface.OnClickListener(){
                            // After closing, shows the interstitial through the service's static
                            // context, cast back to MeterService.
                            public void onClick(DialogInterface dialog, int id){
                                dialog.cancel();
                                ((MeterService) MeterService.context).ShowADMOB();
                            }
                        }
                );
        // A local variable, so onPause does not cancel this summary.
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }
    private void showInfo(){

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("หากเกิดข้อผิดพลาดประการใด\n" +
                "โปรดเเจ้งทาง Comment \n\n" +
                "By Somsak")
                .setCancelable(false)
                .setTitle("ThaiSmile TaxiMeter")
                .setPositiveButton("ตกลง",
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id){
                                dialog.cancel();
                            }
                        });
        alert= alertDialogBuilder.create();
        alert.show();
    }
    /**
     * Asks before quitting; the yes button stops the service and then finishes the activity.
     */
    private void Exit() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("ออกจากเเอพตอนนี้หรือไม่")
                .setCancelable(false)
                .setTitle("ThaiSmile TaxiMeter")
                .setNegativeButton("ไม่",
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which){
                                // if this button is clicked, just close
                                // the dialog box and do nothing
                                dialog.cancel();
                            }
                        })

                .setPositiveButton("ใช่",
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id){

                                // Any failure from stopService is ignored so the activity still
                                // finishes.
                                try{
                                    stopService(new Intent(MainActivity.this, MeterService.class));
                                }catch (Exception e){

                                }

                                MainActivity.this.finish();

                            }
                        });

        alert= alertDialogBuilder.create();
        alert.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return, including coming back from the settings screen; while GPS is off
        // the layout is left as it was.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            showGPSDisabledAlertToUser();
        }else{
             // With a live trip, the readings are refilled from preferences, which the service
             // keeps writing, then the meter layout is shown; FlagStatus keeps its own text.
             if (sharedFlag.getCalculate().equals("T")) {

                 Status.setText("สถานะ : "+ sharedFlag.getStatus());
                 Bath.setText(sharedFlag.getBath());
                 Speed.setText("ความเร็ว : "+ sharedFlag.getSpeed() +" กิโลเมตร/ชั่วโมง");
                 Distance.setText("ระยะทางที่ผ่านมา : "+ sharedFlag.getDistance() +" กิโลเมตร");
                 Time.setText("เวลาในการเดินทาง : "+ sharedFlag.getTime());

                start.setVisibility(View.GONE);
                exit.setVisibility(View.GONE);
                 Logo.setVisibility(View.GONE);


                stop.setVisibility(View.VISIBLE);

                 Bath.setVisibility(View.VISIBLE);
                 Time.setVisibility(View.VISIBLE);
                 Speed.setVisibility(View.VISIBLE);
                 Distance.setVisibility(View.VISIBLE);
                 Status.setVisibility(View.VISIBLE);
                 FlagStatus.setVisibility(View.VISIBLE);
            } else {
                // No live trip, so the idle layout is shown.
                start.setVisibility(View.VISIBLE);
                exit.setVisibility(View.VISIBLE);
                 Logo.setVisibility(View.VISIBLE);

                Bath.setVisibility(View.GONE);
                stop.setVisibility(View.GONE);
                 Time.setVisibility(View.GONE);
                 Speed.setVisibility(View.GONE);
                 Distance.setVisibility(View.GONE);
                 Status.setVisibility(View.GONE);
                 FlagStatus.setVisibility(View.GONE);

            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // alert stays null until some dialog has been made; the catch absorbs that case.
        try {
            alert.cancel();
        }catch (Exception e){

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
