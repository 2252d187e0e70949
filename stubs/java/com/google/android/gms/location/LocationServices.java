// Stand-in for Google Play services' LocationServices, which needs Play services on the device and
// nothing here has them (see README).
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
