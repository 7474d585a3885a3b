// Stand-in for Google Play services location: the answer of a successful settings check.
package com.google.android.gms.location;

/**
 * Holds no settings states, unlike the response in Play services.
 */
public class LocationSettingsResponse {
}
