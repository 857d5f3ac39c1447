/*
 * Stand-in for Google Maps' CameraUpdateFactory. The camera looks at the centre of the bounds;
 * with no map drawn, the view size and padding do not change it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(bounds.getCenter());
    }
}
