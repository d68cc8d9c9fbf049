/*
 * Starts the file server when the activity is created, then fills the whole screen with one line
 * of text. That line gives the phone's Wi-Fi address and the port stored in the preferences.
 */
package com.solvetro.file.transfer.via.wifi;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.widget.TextView;

import com.solvetro.file.transfer.via.wifi.pref.MyPrefference;
import com.solvetro.file.transfer.via.wifi.web.server.WebServer;

/**
 * Starts the web server and shows the address a browser on the same Wi-Fi opens.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new WebServer(this).start();
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // Formatter turns the packed int address into dotted form, such as 192.168.1.5. The port
        // comes from the same preferences the server listens on.
        String ip = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
        TextView address = new TextView(this);
        address.setText("http://" + ip + ":" + new MyPrefference(this).getPort() + "/");
        setContentView(address);
    }
}
