/*
 * Runs the app as a standalone server rather than checking anything. With storage mounted it
 * builds MainActivity, which starts the server, then prints the address and blocks.
 */
package com.solvetro.file.transfer.via.wifi;

import android.os.Environment;

import com.solvetro.file.transfer.via.wifi.pref.MyPrefference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Not a test: the README's start command. Robolectric stands in for the phone: it runs the app's
 * activity, with external storage mounted, and the server answers until Ctrl-C. -Dport sets the port.
 */
@RunWith(RobolectricTestRunner.class)
public class Serve {

    @Test
    public void serve() throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MyPrefference myPrefference = new MyPrefference(RuntimeEnvironment.getApplication());
        // Only a given -Dport overrides the stored port; otherwise the port stays as the
        // preferences hold it, 8088 when unset.
        if (System.getProperty("port") != null) {
            myPrefference.setPort(Integer.parseInt(System.getProperty("port")));
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("Serving http://127.0.0.1:" + myPrefference.getPort() + "/ ; external storage: "
                + Environment.getExternalStorageDirectory());
        // Joining the current thread never returns, so the server keeps answering until the
        // process is stopped.
        Thread.currentThread().join();
    }
}
