package com.ellevia.recyclepedia.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ellevia.recyclepedia.R;

import util.AppLogger;

/**
 * Fragment displaying the subcategories of a category
 */
public class SubCategoriesFragment extends Fragment
		implements SubCategoriesAdapter.SubCategoryClickListener {
	
	private static final String TAG = AppLogger.makeLogTag(SubCategoriesFragment.class);
	private RecyclerView recyclerView;
	private SubCategoriesFragmentListener listener;

	private SubCategoriesAdapter adapter;
	private LinearLayoutManager layoutManager;
	private Context context;
	private String category;
	private String[] subcategories;
	private TextView emptyView;
	
	/**
	 * Creates new instance of fragment with required arguments to fetch data for this fragment
	 *
	 * @param category
	 * @param subcategories
	 * @return
	 */
	public static SubCategoriesFragment newInstance(String category, String[] subcategories) {
		// The subcategories array is passed into the Bundle as given. The adapter makes its own
		// copy.
		SubCategoriesFragment fragment = new SubCategoriesFragment();
		
		Bundle arguments = new Bundle();
		arguments.putString("category", category);
		arguments.putStringArray("subcategories", subcategories);
		fragment.setArguments(arguments);
		
		return fragment;
	}
	
	/**
	 * Handles callback for when a subcategory in the list is clicked
	 *
	 * @param view
	 * @param subcategory The name of the subcategory
	 */
	@Override
	public void onSubCategoryClick(View view, String subcategory) {
		// Adds the category stored from the arguments, so the host receives both names.
		listener.onSubCategorySelected(category, subcategory);
	}
	
	/**
	 * Callback for when the fragment is attached to the activity
	 *
	 * @param activity
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// The host activity must implement SubCategoriesFragmentListener. Otherwise attaching
			// fails with a ClassCastException.
			listener = (SubCategoriesFragment.SubCategoriesFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement " +
					"SubCategoriesFragmentListener");
		}

		this.context = activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Arguments are read without a null check, so this fragment must be created through
		// newInstance.
		super.onCreate(savedInstanceState);
		
		// get arguments
		Bundle arguments = getArguments();
		
		// category name
		this.category = arguments.getString("category");
		
		// subcategories
		this.subcategories = arguments.getStringArray("subcategories");
		
		// create adapter
		this.adapter = new SubCategoriesAdapter(subcategories);
		// Built in onCreate, so the same adapter is reattached when the view is recreated.
		this.adapter.setOnSubCategoryClickListener(this);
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
		// view
		View fragmentView = inflater.inflate(R.layout.fragment_sub_categories, container,
				false);
		
		// get recycler view
		recyclerView = fragmentView.findViewById(R.id.sub_categories_view);
		
		// get empty text view
		emptyView = fragmentView.findViewById(R.id.sub_categories_empty_view);
		
		// layout manager
		layoutManager = new LinearLayoutManager(getActivity());
		// Attached together with the adapter in onViewCreated.
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		
		// return fragment view
		return fragmentView;
	}
	
	/**
	 * Resume
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Callback, allows the fragment to retrieve its current state and save it
	 *
	 * @param savedInstanceState
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// save "category"
		savedInstanceState.putString("category", category);
		
		// save "subcategories"
		savedInstanceState.putStringArray("subcategories", subcategories);
	}
	
	/**
	 * Fragment lifecycle
	 *
	 * @param view
	 * @param savedInstanceState
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		AppLogger.debug(TAG, "onViewCreated called");
		
		// call super
		super.onViewCreated(view, savedInstanceState);
		
		// initialize recycler view
		recyclerView.setLayoutManager(layoutManager);
		// The layout manager is set first, then the adapter built in onCreate is attached.
		recyclerView.setAdapter(adapter);
		// The RecyclerView's own size never depends on its items.
		recyclerView.setHasFixedSize(true);
		
		// make subcategories visible
		recyclerView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Interface for fragment listener
	 */
	public interface SubCategoriesFragmentListener {
		void onSubCategorySelected(String category, String subCategory);
	}
}
