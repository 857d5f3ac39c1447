/*
 * Stand-in for Google Play services' LocationSettingsRequest. SettingsClient checks the device's
 * location setting alone, so the requests added are not kept.
 */
package com.google.android.gms.location;

public class LocationSettingsRequest {

    public static class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
