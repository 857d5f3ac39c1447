package com.ellevia.recyclepedia.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.ellevia.recyclepedia.R;

import app.model.Recyclable;
import app.model.Synonym;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import network.GsonRequest;
import network.VolleySingleton;

import util.AboutDialog;
import util.AppLogger;

/**
 * Fragment displaying a list of recyclable material categories
 */
public class CategoriesFragment extends Fragment implements CategoriesAdapter.OnCategoryClickListener,
		SearchView.OnQueryTextListener {
	
	/**
	 * Log tag derived from this class, shared by all log calls in this fragment.
	 */
	private static final String TAG = AppLogger.makeLogTag(CategoriesFragment.class);
	
	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;
	private CategoriesAdapter adapter;
	private TextView emptyView;
	private ProgressWheel loadingWheel;
	
	private Context context;
	private CategoriesFragmentListener listener;
	
	/**
	 * Load categories from server
	 *
	 * @param context
	 */
	private void loadData(final Context context) {
		// load materials
		loadMaterials(context);
		
		// load synonyms
		loadSynonyms(context);
	}
	
	/**
	 * Load materials
	 *
	 * @param context
	 */
	private void loadMaterials(final Context context) {
		// Fetch only while no categories are loaded, so repeated onResume calls and taps on the
		// root view reuse the list already shown.
		if (adapter == null || adapter.getItemCount() <= 0) {
			// The error toast uses the activity stored in onAttach, not the context passed to this
			// method.
			Context errorContext = this.context;
			loadingWheel.setVisibility(View.VISIBLE);
			GsonRequest<Recyclable[]> request = new GsonRequest<>(
					Request.Method.GET,
					getString(R.string.materials_endpoint),
					Recyclable[].class,
					null,
					new Response.Listener<Recyclable[]>() {
						@Override
						public void onResponse(Recyclable[] response) {
							// update categories
							adapter.setCategories(response);
							
							// show data
							recyclerView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
							loadingWheel.setVisibility(View.GONE);
							
							adapter.refresh();
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// show network error
							recyclerView.setVisibility(View.GONE);
							// On failure only the empty view stays visible. Tapping the root view
							// (see onViewCreated) calls loadData again.
							emptyView.setVisibility(View.VISIBLE);
							loadingWheel.setVisibility(View.GONE);
							
							Toast.makeText(errorContext, errorContext.getString(R.string.error_network),
									Toast.LENGTH_LONG).show();
						}
					});
			
			// The request runs asynchronously. Both callbacks arrive later and update this
			// fragment's views.
			VolleySingleton.getInstance(context).addToRequestQueue(request);
		}
	}
	
	/**
	 * Callback for when a subcategory is clicked
	 *
	 * @param v
	 * @param category
	 * @param subcategory
	 */
	@Override
	public void onSubCategoryClick(View v, String category, String subcategory) {
		listener.showDropoffs(category, subcategory);
	}
	
	/**
	 * Callback for when a category is clicked
	 *
	 * @param view
	 * @param category
	 * @param subCategories
	 */
	@Override
	public void onCategoryClick(View view, String category, String[] subCategories) {
		listener.showSubCategories(category, subCategories);
	}
	
	/**
	 * Filters the categories by the given query text
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		// The adapter's Filter does the matching off the UI thread and publishes the result later.
		adapter.getFilter().filter(newText);
		return true;
	}
	
	/**
	 * Not handled by this fragment
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}
	
	/**
	 * Callback for when the fragment is attached to the activity
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// The host activity must implement CategoriesFragmentListener. Otherwise attaching
			// fails with a ClassCastException that names the activity.
			listener = (CategoriesFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement " +
					"CategoriesFragmentListener");
		}
		
		// Kept for loadData calls from onResume and the click handler.
		this.context = activity;
	}
	
	/**
	 * Handles initialization of fragment menu
	 *
	 * @param menu
	 * @param menuInflater
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.menu_search, menu);
		final MenuItem searchItem = menu.findItem(R.id.menu_search);
		
		// Drawable.setTint exists only from API 21. On older devices the search icon keeps its own
		// colour.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Drawable icon = searchItem.getIcon();
			icon.setTint(Color.WHITE);
		}
		
		final SearchView searchView = (SearchView) searchItem.getActionView();
		
		// Query text changes from the search view are handled by onQueryTextChange and
		// onQueryTextSubmit of this fragment.
		searchView.setOnQueryTextListener(this);
	}
	
	/**
	 * Creates and returns fragment view
	 *
	 * @param inflater
	 * @param container
	 * @param savedInstanceState
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// enable menu
		setHasOptionsMenu(true);
		
		// get root view
		View view = inflater.inflate(R.layout.fragment_categories, container, false);
		
		// get recycler view
		recyclerView = view.findViewById(R.id.categories_view);

		// get layout manager
		layoutManager = new LinearLayoutManager(getActivity());

		// create adapter
		adapter = new CategoriesAdapter();
		// Category and subcategory clicks come back here and are forwarded to the host activity.
		adapter.setOnCategoryClickListener(this);
		
		// initialize recycler view
		recyclerView.setAdapter(adapter);
		// Item changes never change the RecyclerView's own size.
		recyclerView.setHasFixedSize(true);
		
		// get empty text view
		emptyView = view.findViewById(R.id.categories_empty_view);
		
		// get progress bar
		loadingWheel = view.findViewById(R.id.categories_loading);
		
		// The layout manager is attached in onViewCreated, not here.
		return view;
	}
	
	/**
	 * Handles menu item click
	 *
	 * @param item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_about) {
			AboutDialog.show(getActivity());
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Callback when the fragment is resumed
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume. The count checks in loadMaterials and loadSynonyms keep loaded
		// data from being fetched again.
		loadData(context);
	}
	
	/**
	 * Callback for when the view is created
	 *
	 * @param view
	 * @param savedInstanceState
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		AppLogger.debug(TAG, "onViewCreated called");
		super.onViewCreated(view, savedInstanceState);
		
		// initialize recycler view
		recyclerView.setLayoutManager(layoutManager);
		
		// reload data when the view is clicked
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// context is set in onAttach. A click before that does nothing.
				if (context != null) {
					loadData(context);
				}
			}
		});
	}
	
	/**
	 * Load synonyms
	 *
	 * @param context
	 */
	public void loadSynonyms(final Context context) {
		// Synonyms are fetched on their own and only until searchable categories exist. A failure
		// here shows a toast and leaves the category list as it is.
		if (adapter == null || adapter.getSearchableCategoryCount() <= 0) {
			Context errorContext = this.context;
			GsonRequest<Synonym[]> request = new GsonRequest<>(
					Request.Method.GET,
					getString(R.string.synonyms_endpoint),
					Synonym[].class,
					null,
					new Response.Listener<Synonym[]>() {
						@Override
						public void onResponse(Synonym[] response) {
							// Feeds the search data only. The visible category list is not
							// changed.
							adapter.setSearchableCategories(response);
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// show network error
							Toast.makeText(errorContext, errorContext.getString(R.string.error_network),
									Toast.LENGTH_LONG).show();
						}
					});

			VolleySingleton.getInstance(context).addToRequestQueue(request);
		}
	}
	
	/**
	 * Interface for fragment listener
	 */
	public interface CategoriesFragmentListener {
		void showSubCategories(String category, String[] subCategories);
		
		void showDropoffs(String category, String subCategory);
	}
}
