/*
 * Checks that MyPrefference keeps its settings beyond one instance. A value set through one object
 * is read back by a new one on the same context, and the port reads 8088 before anything sets it.
 */
package com.solvetro.file.transfer.via.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solvetro.file.transfer.via.wifi.pref.MyPrefference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyPrefferenceTest {

    @Test
    public void settingsAreReadBackByANewPreferenceAndThePortIs8088WhenUnset() {
        Context context = RuntimeEnvironment.getApplication();
        MyPrefference first = new MyPrefference(context);
        assertEquals(8088, first.getPort());
        first.setPort(9123);
        first.setConnect(true);
        first.setIp("10.0.0.7");
        first.setCityName("Lyon");
        first.setCountryName("France");
        // A fresh instance reads what the first wrote, so the values cannot live only in the first
        // object's fields.
        MyPrefference second = new MyPrefference(context);
        assertEquals(9123, second.getPort());
        assertTrue(second.isConnected());
        assertEquals("10.0.0.7", second.getIp());
        assertEquals("Lyon", second.getCityName());
        assertEquals("France", second.getCountryName());
    }
}
