package com.ellevia.recyclepedia.ui;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.ellevia.recyclepedia.R;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import app.model.Dropoff;
import app.mapview.LocationFinder;

import network.GsonRequest;
import network.VolleySingleton;

import util.AppLogger;

/**
 * Fragment displaying the dropoffs for a subcategory
 */
public class DropoffsFragment extends Fragment implements DropoffsAdapter.DropoffClickListener {
	
	private static final String TAG = AppLogger.makeLogTag(DropoffsFragment.class);
	private RecyclerView recyclerView;
	/**
	 * Created in onCreate, connected in onStart and disconnected in onStop.
	 */
	public LocationFinder locationProvider;
	private TextView emptyView;
	private ProgressWheel loadingWheel;
	
	private String category;
	private String subcategory;
	private LinearLayoutManager layoutManager;
	private boolean promo;
	/**
	 * onCreate replaces this with the "dropoffs" argument, which is null when that argument is
	 * absent.
	 */
	private ArrayList<Dropoff> dropoffs = new ArrayList<>();
	private DropoffsFragmentListener listener;
	
	/**
	 * Creates new instance of fragment with required arguments to fetch data for this fragment
	 *
	 * @param category
	 * @param subCategory
	 * @return
	 */
	public static DropoffsFragment newInstance(String category, String subCategory, ArrayList<Dropoff> dropoffs) {
		DropoffsFragment fragment = new DropoffsFragment();
		
		Bundle arguments = new Bundle();
		arguments.putString("category", category);
		arguments.putString("subcategory", subCategory);
		// This factory always sets promo to false, so fragments built by it never add
		// "&promo=true" to the request.
		arguments.putBoolean("promo", false);
		// A null or empty list makes refreshDataSet fetch from the server. A non-empty list is
		// shown at once in onCreateView.
		arguments.putParcelableArrayList("dropoffs", dropoffs);
		fragment.setArguments(arguments);
		
		return fragment;
	}
	
	
	/**
	 * Show dropoffs
	 *
	 * @param lastKnownLocation
	 * @param dropoffClickListener
	 */
	private void showDropoffs(Location lastKnownLocation,
							  DropoffsAdapter.DropoffClickListener dropoffClickListener,
							  Dropoff[] dropoffs) {
		// log
		AppLogger.debug(TAG, "Got dropoffs:" + Arrays.asList(dropoffs).toString());
		
		// show data if dropoffs is not empty
		if (dropoffs.length > 0) {
			// update distances if lastKnownLocation is not null
			if (lastKnownLocation != null) {
				// Only when a location is known. Otherwise distances keep whatever the server
				// sent.
				for (Dropoff dropoff : dropoffs) {
					dropoff.distance = "";
					dropoff.updateDistance(lastKnownLocation);
				}
			}
			
			// update active list
			this.dropoffs = new ArrayList<>(Arrays.asList(dropoffs));
			// A new list holding the same Dropoff objects the adapter shows. The host is told
			// before the adapter is built.
			listener.onDropoffsUpdated(this.dropoffs);

			// create adapter
			DropoffsAdapter adapter = new DropoffsAdapter(dropoffs);
			// The fragment passes itself here (see refreshDataSet), so clicks reach
			// onDropoffClick.
			adapter.setOnDropoffClickListener(dropoffClickListener);
			
			// initialize recycler view
			recyclerView.setAdapter(adapter);
			recyclerView.setHasFixedSize(true);
			
			// make dropoffs visible
			recyclerView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		} else {
			// make empty view visible
			recyclerView.setVisibility(View.GONE);
			// An empty response leaves this.dropoffs and the host's list unchanged, so the next
			// refreshDataSet fetches again.
			emptyView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Handle network error
	 *
	 * @param context
	 * @param error
	 */
	private void showNetworkError(Context context, VolleyError error) {
		// log and ignore
		AppLogger.debug(TAG, error.toString());
		
		// make empty view visible
		emptyView.setVisibility(View.VISIBLE);
		// The loading wheel is not touched here. refreshDataSet already hid it before sending the
		// request.
		recyclerView.setVisibility(View.GONE);
		
		// show error message
		Toast.makeText(context, context.getString(R.string.error_network),
				Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Handles item click
	 *
	 * @param v
	 * @param dropoff
	 */
	@Override
	public void onDropoffClick(View v, Dropoff dropoff) {
		listener.onDropoffSelected(dropoff);
	}
	
	/**
	 * Load dropoffs from server
	 *
	 * @param context
	 * @param location
	 */
	public void refreshDataSet(final Context context, final Location location) {
		// log
		AppLogger.debug(TAG, "refreshDataSet called" +
				" lastKnownLocation[" + location +
				"] category[" + category +
				"] subCategory[" + subcategory + "]");
		
		// update dropoffs if necessary
		boolean updateDropoffs = false;
		// Refetch when there are no dropoffs, or when a location is now known and some dropoff
		// still has a null distance. With a null location, a loaded list never triggers a refetch.
		if (this.dropoffs != null && this.dropoffs.size() > 0) {
			for (Dropoff dropoff : this.dropoffs) {
				if (dropoff.distance == null && location != null) {
					updateDropoffs = true;
					break;
				}
			}
		} else {
			updateDropoffs = true;
		}
		
		// return if no need to update dropoffs
		if (!updateDropoffs) {
			return;
		}
		
		// hide loading
		loadingWheel.setVisibility(View.GONE);
		
		// extract GPS coordinates
		double latitude = 0, longitude = 0;
		// Without a location the request is sent with lat=0.0 and lng=0.0.
		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
		
		// load dropoffs
		try {
			StringBuilder url = new StringBuilder(getString(R.string.dropoffs_endpoint));
			// Example: category "Paper" and subcategory "Office paper" give
			// "?class=Paper&material=Office+paper&lat=...". URLEncoder turns spaces into '+'.
			url.append("?class=")
					.append(URLEncoder.encode(category, "utf-8"))
					.append("&material=")
					.append(URLEncoder.encode(this.subcategory, "utf-8"))
					.append("&lat=")
					.append(latitude)
					.append("&lng=")
					.append(longitude);
			
			if (promo) {
				url.append("&promo=true");
			}
			// log
			AppLogger.debug(TAG, "get=" + url.toString());
			
			// create request and add to queue
			// The location captured here is the one used for distances when the response arrives,
			// even if a newer fix exists by then.
			GsonRequest<Dropoff[]> request = new GsonRequest<>(
					Request.Method.GET,
					url.toString(),
					Dropoff[].class,
					null,
					response -> showDropoffs(location, this, response),
					error -> showNetworkError(context, error)
			);
			VolleySingleton.getInstance(context).addToRequestQueue(request);
		} catch (IOException e) {
			// UnsupportedEncodingException is an IOException. Every Java platform supports UTF-8,
			// so this branch is not expected to run.
			AppLogger.error(TAG, "Failed to load dropoffs:", e);
		}
	}
	
	/**
	 * Callback on attach
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			listener = (DropoffsFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement" +
					" DropoffsFragmentListener");
		}
	}
	
	/**
	 * Callback on create
	 *
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle arguments = getArguments();
		if (arguments != null) {
			category = arguments.getString("category");
			subcategory = arguments.getString("subcategory");
			promo = arguments.getBoolean("promo");
			// Uses the same keys as newInstance. Only the arguments Bundle is read here.
			dropoffs = arguments.getParcelableArrayList("dropoffs");
		}
		
		AppLogger.debug(TAG, "onCreate called" +
				" category[" + category + "]" +
				" subCategory[" + subcategory + "]" +
				" dropoffs[" + dropoffs + "]");
		
		// getActivity is available because onAttach has already run.
		this.locationProvider = new LocationFinder(getActivity());
	}
	
	/**
	 * Callback on create view
	 *
	 * @param inflater
	 * @param container
	 * @param savedInstanceState
	 * @return
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// inflate view
		View v = inflater.inflate(R.layout.fragment_dropoffs, container, false);
		
		// get recycler view
		recyclerView = v.findViewById(R.id.dropoffs_view);
		
		// get empty text view
		emptyView = v.findViewById(R.id.dropoffs_empty_view);
		
		// get progress bar
		loadingWheel = v.findViewById(R.id.dropoffs_loading);

		// update data set
		if (this.dropoffs != null && this.dropoffs.size() > 0) {
			// Dropoffs came with the arguments, so they are shown immediately and no loading wheel
			// appears.
			DropoffsAdapter adapter = new DropoffsAdapter(
					this.dropoffs.toArray(new Dropoff[this.dropoffs.size()]));
			adapter.setOnDropoffClickListener(this);
			
			// initialize recycler view
			recyclerView.setAdapter(adapter);
			recyclerView.setHasFixedSize(true);
			
			// make dropoffs visible
			recyclerView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			loadingWheel.setVisibility(View.GONE);
		} else {
			// show loading
			loadingWheel.setVisibility(View.VISIBLE);
			// No dropoffs yet. Only the loading wheel shows until refreshDataSet is called and
			// hides it.
			emptyView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.GONE);
		}
		
		// layout manager
		this.layoutManager = new LinearLayoutManager(getActivity());
		// Attached to the RecyclerView in onViewCreated, which runs after this method returns.
		this.layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		
		return v;
	}
	
	
	/**
	 * Callback, allows the fragment to retrieve its current state and save it
	 *
	 * @param savedInstanceState
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		AppLogger.debug(TAG, "onSaveInstanceState called");
		
		// save state
		savedInstanceState.putString("category", category);
		savedInstanceState.putString("subcategory", subcategory);
		savedInstanceState.putBoolean("promo", promo);
		// Saved under the same keys newInstance uses for the arguments.
		savedInstanceState.putParcelableArrayList("dropoffs", dropoffs);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with disconnect in onStop, so location updates run only while the fragment is
		// started.
		this.locationProvider.connect();
	}
	
	@Override
	public void onStop() {
		// Disconnects before super.onStop, mirroring connect after super.onStart.
		this.locationProvider.disconnect();
		super.onStop();
	}
	
	/**
	 * Fragment lifecycle
	 *
	 * @param view
	 * @param savedInstanceState
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// call super
		super.onViewCreated(view, savedInstanceState);

		// initialize recycler view
		recyclerView.setLayoutManager(this.layoutManager);
	}
	
	/**
	 * Interface for fragment listener
	 */
	public interface DropoffsFragmentListener {
		void onDropoffSelected(Dropoff dropoff);
		/**
		 * Called with each non-empty list received from the server.
		 */
		void onDropoffsUpdated(ArrayList<Dropoff> dropoffs);
	}
}
