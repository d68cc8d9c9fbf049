/*
 * Reads and writes a few app settings (port, connection flag, IP, city and country) in the app's
 * default SharedPreferences. One editor is created at construction and reused by every setter, and
 * each setter commits synchronously, so the value is stored before the setter returns.
 */
package com.solvetro.file.transfer.via.wifi.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MyPrefference {

    Context context;
    SharedPreferences sharedPreferences;
    /**
     * Single editor shared by all setters; each put is committed at once, so no edits stay pending
     * between calls.
     */
    SharedPreferences.Editor editor;

    public MyPrefference(Context context) {
        this.context = context;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = sharedPreferences.edit();
    }

    public int getPort() {
      // Falls back to 8088 when no port has been stored yet.
      return sharedPreferences.getInt("port", 8088);
    }
    public void setPort(int port) {
      editor.putInt("port",port).commit();
    }
    public boolean isConnected(){
        return sharedPreferences.getBoolean("connect", false);
    }
    public void setConnect(boolean connect){
     editor.putBoolean("connect",connect).commit();
    }
    public String getIp() {
        // Gives an empty string, not null, when no IP was saved, so callers cannot tell an unset
        // IP from a stored empty one.
        return sharedPreferences.getString("ip", "");
    }
    public void setIp(String ip) {
     editor.putString("ip",ip).commit();
    }
    public void setCityName(String cityName) {
        editor.putString("city", cityName).commit();
    }
    public String getCityName() {
        return sharedPreferences.getString("city",  "");
    }
    public void setCountryName(String countryName) {
        editor.putString("country", countryName).commit();
    }
    public String getCountryName() {
        return sharedPreferences.getString("country",  "");
    }

}
