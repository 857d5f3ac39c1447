/*
 * Wraps the map view that SupportMapFragment creates in a UserInteractionLayout and returns that
 * wrapper as the fragment's view.
 */
package com.ellevia.recyclepedia.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

import app.mapview.UserInteractionLayout;

public class DropoffsMapFragment extends SupportMapFragment {

    public View mapView;
    public UserInteractionLayout container;

    /**
     * Returns the inner map view, not the wrapper. It is null until onCreateView has run.
     */
    @Override
    public View getView() {
        return mapView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mapView = super.onCreateView(inflater, container, savedInstanceState);

        this.container = new UserInteractionLayout(getActivity());

        this.container.addView(mapView);

        return this.container;
    }
}
