/*
 * Holds two process-wide static strings that any code may read or assign; both start out null.
 */
package com.solvetro.file.transfer.via.wifi.constant;

public class Constants {
    public static String phoneName;
    public static String wifiName;
}
