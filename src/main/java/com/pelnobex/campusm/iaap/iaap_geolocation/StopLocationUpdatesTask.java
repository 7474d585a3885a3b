/*
 * Ends a location round: stops the helper's current location updates, then sends the most accurate
 * fix from that round to the webview with waiting set to false.
 */
package com.pelnobex.campusm.iaap.iaap_geolocation;

import org.json.JSONException;

class StopLocationUpdatesTask implements Runnable {
    private final IaapGeoLocationHelper helper;

    StopLocationUpdatesTask(IaapGeoLocationHelper helper) {
        this.helper = helper;
    }




        @Override
        public void run() {
            this.helper.locationClient.removeLocationUpdates(this.helper.mLocationCallBack);
            try {
                // A round with no fix passes null, which is reported as latitude and longitude 0.
                this.helper.sendGeoStateToWebview(this.helper.lastLocation, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
}
