/*
 * Shows one Dropoff's fields in text views. newInstance stores the dropoff in the fragment's
 * arguments, and onCreateView reads it back from them.
 */
package screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ellevia.recyclepedia.R;

import app.model.Dropoff;

/**
 * Shows the details of the dropoff in its "dropoff" argument.
 */
public class DropoffDetailsFragment extends Fragment {

    /**
     * Passes the dropoff through the arguments Bundle rather than a field, so the framework keeps
     * it when it recreates the fragment.
     */
    public static DropoffDetailsFragment newInstance(Dropoff dropoff) {
        DropoffDetailsFragment fragment = new DropoffDetailsFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("dropoff", dropoff);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dropoff_details, container, false);
        // Throws if the fragment was built without newInstance, because getArguments is then null.
        Dropoff dropoff = getArguments().getParcelable("dropoff");

        ((TextView) view.findViewById(R.id.dropoff_details_company)).setText(dropoff.company);
        ((TextView) view.findViewById(R.id.dropoff_details_address)).setText(dropoff.address1);
        ((TextView) view.findViewById(R.id.dropoff_details_phone)).setText(dropoff.phone1);
        ((TextView) view.findViewById(R.id.dropoff_details_location)).setText(dropoff.location);
        ((TextView) view.findViewById(R.id.dropoff_details_distance)).setText(dropoff.distance);
        return view;
    }
}
