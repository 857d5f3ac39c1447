/*
 * Stand-in for Google Maps' Marker.
 */
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {
    private final MarkerOptions options;
    private final Consumer<Marker> infoWindowShower;

    public Marker(MarkerOptions options, Consumer<Marker> infoWindowShower) {
        this.options = options;
        this.infoWindowShower = infoWindowShower;
    }

    public String getTitle() {
        return options.title;
    }

    /**
     * Shows this marker's info window, as a tap on the marker does.
     */
    public void showInfoWindow() {
        infoWindowShower.accept(this);
    }
}
