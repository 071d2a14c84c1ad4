/*
 * Runs the trip meter in the background: once connected to Google Play location services it asks
 * for a high-accuracy fix every second, and a fix is metered only while the shared Calculate flag
 * is T. Fixes above 6 km/h add straight-line distance from the previous moving point and reprice
 * the fare by tier; slower fixes mark the car as stopped. A one-second timer, started on the first
 * metered fix, adds waiting charges and updates elapsed time. Results go to SharedFlag preferences
 * and, where possible, straight into MainActivity's static views; destroying the service cancels
 * the timer and clears the preferences.
 */
package com.syvavo.siamtaximeter;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MeterService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener  {
    public static GoogleApiClient googleApiClient;
    public static Context context;
    SharedFlag sharedFlag;
    /**
     * flagStartPoint marks that Lat/Lng hold a previous moving fix; timeFlag stays true until the
     * timer is started; flagCarStop is read by the timer thread under the service lock.
     */
    boolean flagStartPoint = false,timeFlag = true,flagChngStatus = false,flagCarStop = false;
    /**
     * Bath starts at the 35 flag fare; BathStop is the waiting total added on top, kept apart so
     * repricing by distance does not lose it.
     */
    double Lat,Lng,Distance = 0.0,Bath = 35,BathStop = 0;
    Date StartDate;
    public static Timer updateTimer;
    private InterstitialAd iAd;
    int stopSeconds = 0;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command connects and sets flag E, which MainActivity reads before starting
        // the service; START_STICKY lets the system recreate the service after killing it.
        googleApiClient.connect();
        sharedFlag.createflag("E");
        return START_STICKY;
    }
    @Override
    public void onCreate() {
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        sharedFlag = new SharedFlag(this);
        context = this;
        LoadADMOB();
    }
    /**
     * Clear is also what puts flag back to its default C, because clearall removes every key.
     */
    public void Clear(){
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
        stopSeconds = 0;
        sharedFlag.clearall();
    }
    @Override
    public void onDestroy() {
        if (updateTimer != null) {
            updateTimer.cancel();
        }
        Clear();
    }
    @Override
    public void onConnected(Bundle bundle) {
        // The one-second interval matches the timer tick; updates arrive in onLocationChanged on
        // this service.
        LocationRequest locationRequest = new LocationRequest()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(1000).setFastestInterval(1000);
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,locationRequest, this);
    }
    @Override
    public void onConnectionSuspended(int cause) {
        googleApiClient.reconnect();
    }
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }
    @Override
    public synchronized void onLocationChanged(Location location) {
        if (sharedFlag.getCalculate().equals("T")) {
            if (timeFlag) {
                // The date is kept with the time of day, so a trip over midnight counts on. For
                // example, start 10:15:00 AM and now 11:20:30 AM give 3,930,000 ms, shown as 1 hour 5 min.
                SimpleDateFormat formats = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss aa");
                try {
                    // Formatting and parsing back drops the milliseconds, so elapsed time is
                    // measured from a whole second.
                    StartDate = formats.parse(formats.format(new Date()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                timeFlag = false;
                PassTime();
            }

            // 6 km/h is about 1.67 m/s; at or below it the fix counts as stopped, adds no
            // distance, and Lat/Lng keep the last moving point.
            if (MateToKilo(location.getSpeed()) <= 6) {
                flagCarStop = true;
            } else {

                flagCarStop = false;
                stopSeconds = 0;
                // The first moving fix only sets the reference point and adds no distance.
                if (!flagStartPoint) {
                    Lat = location.getLatitude();
                    Lng = location.getLongitude();
                    flagStartPoint = true;

                } else {
                    Location S = new Location("New");
                    S.setLatitude(location.getLatitude());
                    S.setLongitude(location.getLongitude());

                    Location D = new Location("Old");
                    D.setLatitude(Lat);
                    D.setLongitude(Lng);

                    Lat = location.getLatitude();
                    Lng = location.getLongitude();
                    // distanceTo gives metres, so dividing by 1000 gives km; a 250 m step adds
                    // 0.25.
                    Distance += S.distanceTo(D) / 1000;
                    sharedFlag.createDistance(String.format("%.2f", Distance));
                    ComputeBath(Distance);
                }

                // Converts m/s to km/h by times 3.6, so 10 m/s is stored as 36.00; while stopped,
                // MateToKilo has already stored 0.00.
                sharedFlag.createSpeed(String.format("%.2f", location.getSpeed() * 36.0 / 10.0));
            }
            Log.d("ggg", "" + location.getLatitude());

            // The status uses raw speed above zero, so a car moving under the stopped threshold
            // still gets the moving label.
            sharedFlag.createStatus(location.getSpeed() > 0 ? "กำลังเคลื่อนที่" : "หยุดอยู่กับที่");
            // Flipped on each fix so FlagStatus blinks once per update.
            flagChngStatus = !flagChngStatus;
            // The static views are null if the activity was never created; any exception here is
            // swallowed while the preferences still hold the values.
            try {
                MainActivity.Status.setText("สถานะ : " + sharedFlag.getStatus());
                MainActivity.Bath.setText(sharedFlag.getBath());
                MainActivity.Speed.setText("ความเร็ว : " + sharedFlag.getSpeed() + " กิโลเมตร/ชั่วโมง");
                MainActivity.Distance.setText("ระยะทางที่ผ่านมา : " + sharedFlag.getDistance() + " กิโลเมตร");
                MainActivity.Time.setText("เวลาในการเดินทาง : " + sharedFlag.getTime());


                if (flagChngStatus) {
                    MainActivity.FlagStatus.setVisibility(View.INVISIBLE);
                } else {
                    MainActivity.FlagStatus.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {

            }
        }
    }
    // Called once per second while stopped; adds 2 baht for every 60 seconds
    private void TimerCarStop(){

            // stopSeconds counts seconds spent stopped and is set back to 0 whenever the car
            // moves. So 60 stopped seconds in a row add 2 baht.
            stopSeconds++;
            if(stopSeconds >= 60){
                BathStop+=2;
                // The fare shown is distance fare plus waiting total; Bath 57 with BathStop 4
                // gives 61.
                sharedFlag.createBath(String.format("%.0f",Bath+BathStop));
                stopSeconds = 0;
            }

    }
    /**
     * Runs on a Timer thread, first at once and then every 1000 ms, until cancelled in onDestroy
     * or by Stop in MainActivity.
     */
    private void PassTime(){
        updateTimer = new Timer();
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    synchronized (MeterService.this) {
                        // A moving tick resets the count, so a waiting charge needs 60 stopped
                        // ticks in a row.
                        if (flagCarStop ) {
                            TimerCarStop();
                        }else{
                            stopSeconds = 0;
                        }
                    }

                    SimpleDateFormat formats = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss aa");
                    Date CurrentDate = formats.parse(formats.format(new Date()));
                    String s;
                    // Example: 45 min 10 s elapsed is 2,710,000 ms, giving Hours 0 and Mins 45, so
                    // only minutes are shown.
                    long mills = (CurrentDate.getTime() - StartDate.getTime());
                    int Hours  = (int) (mills/(1000 * 60 * 60));
                    int Mins   = (int) (mills/(1000 *60)) %60;

                    if (Hours > 0) {
                         s = Hours + " ชั่วโมง " + Mins +" นาที";
                    }else {
                         s = Mins + " นาที";
                    }
                    sharedFlag.createTime(s);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 1000);

    }
    /**
     * Besides converting m/s to km/h, stores speed 0.00; the moving branch in onLocationChanged
     * then overwrites it.
     */
    private double MateToKilo(float speed){
        sharedFlag.createSpeed("0.00");
        return (speed * 36.0)/10.0;
    }
    // Fare by distance in km, per tier; rounded and made odd
    private void ComputeBath(double i){
        // Each tier starts where the one before ends; 10 km gives 35+9*5.5=84.5, and 12 km gives
        // 84.5+2*6.5=97.5, rounded to 98 and then raised to the odd 99.
        if (i <= 1){
           i = 35;
        }else if(i <= 10){
            i = 35+((i-1)*5.5);
        }else if(i <= 20){
            i = 84.5+((i-10)*6.5);
        }else if(i <= 40){
            i = 149.5+((i-20)*7.5);
        }else if(i <= 60){
            i = 299.5+((i-40)*8);
        }else if(i <= 80){
            i = 459.5+((i-60)*9);
        }else if(i > 80){
            i = 639.5+((i-80)*10.5);
        }
        // Math.round rounds halves up, so 84.5 becomes 85, which is already odd and kept.
        i =  Math.round(i);
        Bath = ((i % 2) == 0) ? i+1 : i;
        sharedFlag.createBath(String.format("%.0f",Bath+BathStop));
    }

    /**
     * Builds the ad request with a fixed location and loads the interstitial once per service
     * creation; ShowADMOB shows it only once loading has finished.
     */
    private void LoadADMOB() {
        Location location = new Location("AdMobProvider");
        location.setLatitude(13.543296);
        location.setLongitude(100.924562);
        AdRequest.Builder adBuilder = new AdRequest.Builder();
        adBuilder.setLocation(location);
        AdRequest adRequest = adBuilder.build();

        iAd = new InterstitialAd(this);
        iAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        iAd.loadAd(adRequest);
        iAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {

            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Only an internal error is shown. Other failures are ignored.
                if (errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
                    Toast.makeText(getApplicationContext(), "เกิดข้อผิดพลาดจากการทำงานของเครื่อง", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    public void ShowADMOB(){
        if (iAd.isLoaded()){
            iAd.show();
        }
    }
}
