/*
 * Wraps the app's private preference file so the activity and the service share trip state as
 * strings: each create method writes one key and commits at once, and each get method returns a
 * default when the key is absent, as after clearall. Values are stored already formatted for
 * display.
 */
package com.syvavo.siamtaximeter;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedFlag {
    SharedPreferences sharedPerfs;
    SharedPreferences.Editor editor;
    Context context;
    static String perfsName = "TaxiMeter";
    static int perfsMode = Context.MODE_PRIVATE;
    public SharedFlag(Context context) {
        this.context = context;
        sharedPerfs = this.context.getSharedPreferences(perfsName, perfsMode);
        // One editor per instance, reused for every write.
        this.editor = sharedPerfs.edit();
    }

    public  void createflag(String flag){
        this.editor.putString("flag",flag);
        this.editor.commit();
    }
    public  void createStatus(String status){
        this.editor.putString("Status",status);
        this.editor.commit();
    }
    public  void createCalculate(String flag){
        this.editor.putString("Calculate",flag);
        this.editor.commit();
    }

    public void createDistance(String distance) {
        this.editor.putString("Distance",distance);
        this.editor.commit();
    }
    public void createBath(String bath) {
        // Appends the currency word, so getBath returns display text and its default has the same
        // form.
        this.editor.putString("Bath",(bath+" บาท"));
        this.editor.commit();
    }
    public void createSpeed(String speed) {
        this.editor.putString("Speed",speed);
        this.editor.commit();
    }
    public void createTime(String time) {
        this.editor.putString("Time",time);
        this.editor.commit();
    }
    /**
     * Removes every key, so each getter falls back to its default, such as F for Calculate and C
     * for flag.
     */
    public void clearall(){
        this.editor.clear();
        this.editor.commit();
    }

    public String getflag(){
        return  sharedPerfs.getString("flag", "C");
    }
    public String getStatus() {
        return  sharedPerfs.getString("Status", "");
    }
    public String getCalculate() {
        return  sharedPerfs.getString("Calculate", "F");
    }
    public String getSpeed() {
        return  sharedPerfs.getString("Speed", "0.00");
    }
    public String getBath() {
        return  sharedPerfs.getString("Bath", "35 บาท");
    }
    public String getDistance() {
        return  sharedPerfs.getString("Distance", "0.00");
    }
    public String getTime() {
        return  sharedPerfs.getString("Time", "00:00");
    }


}
