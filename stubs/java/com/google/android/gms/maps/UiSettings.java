/*
 * Stand-in for Google Maps' UiSettings. No map or toolbar is drawn, so settings are not kept.
 */
package com.google.android.gms.maps;

public class UiSettings {
    public void setMapToolbarEnabled(boolean enabled) {
    }
}
