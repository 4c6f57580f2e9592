// Stand-in for Google Play services' CommonStatusCodes (not served here; see README).
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    /** A status with this code needs the user to pick or confirm; the stand-ins never give it. */
    public static final int RESOLUTION_REQUIRED = 6;
}
