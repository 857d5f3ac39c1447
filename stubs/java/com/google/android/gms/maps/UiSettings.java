/*
 * Stand-in for Google Maps' UiSettings.
 */
package com.google.android.gms.maps;

public class UiSettings {
    private boolean mapToolbarEnabled;

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
