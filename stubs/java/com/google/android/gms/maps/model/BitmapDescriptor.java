/*
 * Stand-in for Google Maps' BitmapDescriptor: a marker's image, not kept as nothing is drawn.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
