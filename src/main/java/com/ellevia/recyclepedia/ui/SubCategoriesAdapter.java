package com.ellevia.recyclepedia.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ellevia.recyclepedia.R;

import util.AppLogger;

/**
 * Adapter for subcategories
 */
public class SubCategoriesAdapter
		extends RecyclerView.Adapter<SubCategoriesAdapter.SubCategoryViewHolder> {
	
	private static final String TAG = AppLogger.makeLogTag(SubCategoriesAdapter.class);
	
	private String[] subcategories;
	private SubCategoryClickListener listener;
	
	
	/**
	 * Constructor
	 *
	 * @param subcategories
	 */
	public SubCategoriesAdapter(String[] subcategories) {
		// The array is copied, so later changes to the caller's array do not show here. null gives
		// an empty list.
		if (subcategories != null) {
			this.subcategories = new String[subcategories.length];
			for (int i = 0; i < subcategories.length; i++) {
				this.subcategories[i] = subcategories[i];
			}
		} else {
			this.subcategories = new String[0];
		}
	}
	
	@Override
	public int getItemCount() {
		// 0 when the constructor received null or an empty array.
		return subcategories.length;
	}
	
	/**
	 * Called by RecyclerView to display data at the specified position. This method should update
	 * the contents of the {@link RecyclerView.ViewHolder#itemView} to reflect the item at the
	 * given position.
	 * <p>
	 * Note that unlike {@link android.widget.ListView}, RecyclerView will not call this method
	 * again if the position of the item changes in the data set unless the item itself is
	 * invalidated or the new position cannot be determined. For this reason, you should only
	 * use the <code>position</code> parameter while acquiring the related data item inside
	 * this method and should not keep a copy of it. If you need the position of an item later
	 * on (e.g. in a click listener), use {@link RecyclerView.ViewHolder#getAdapterPosition()} which
	 * will have the updated adapter position.
	 *
	 * @param holder   The ViewHolder which should be updated to represent the contents of the
	 *                 item at the given position in the data set.
	 * @param position The position of the item within the adapter's data set.
	 */
	@Override
	public void onBindViewHolder(final SubCategoryViewHolder holder, final int position) {
		holder.getNameText().setText(subcategories[position]);
		// setOnClickListener replaces the listener from the row's previous binding, so a reused
		// holder reports only its current item.
		holder.getNameText().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogger.debug(TAG, "Element " + position + " clicked.");
				// May be null. Clicks are then only logged.
				if (listener != null) {
					listener.onSubCategoryClick(v, subcategories[position]);
				}
			}
		});
	}
	
	/**
	 * Called when RecyclerView needs a new {@link RecyclerView.ViewHolder} of the given type to
	 * represent an item.
	 * <p>
	 * This new ViewHolder should be constructed with a new View that can represent the items
	 * of the given type. You can either create a new View manually or inflate it from an XML
	 * layout file.
	 * <p>
	 * The new ViewHolder will be used to display items of the adapter using
	 * {@link #onBindViewHolder(SubCategoryViewHolder, int)}. Since it will be re-used to display
	 * different items in the data set, it is a good idea to cache references to sub views of
	 * the View to avoid unnecessary {@link View#findViewById(int)} calls.
	 *
	 * @param parent   The ViewGroup into which the new View will be added after it is bound to
	 *                 an adapter position.
	 * @param viewType The view type of the new View.
	 * @return A new ViewHolder that holds a View of the given view type.
	 * @see #onBindViewHolder(SubCategoryViewHolder, int)
	 */
	@Override
	public SubCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// get view
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// attachToRoot is false because RecyclerView adds the row itself. The parent only supplies
		// layout params.
		View view = inflater.inflate(R.layout.list_row_subcategories, parent, false);
		
		// create and return new view holder
		return new SubCategoryViewHolder(view);
	}
	
	/**
	 * Sets the listener for subcategory clicks
	 *
	 * @param listener
	 */
	public void setOnSubCategoryClickListener(SubCategoryClickListener listener) {
		// Set once by SubCategoriesFragment in onCreate.
		this.listener = listener;
	}
	
	/**
	 * Interface for subcategory click listener
	 */
	public interface SubCategoryClickListener {
		void onSubCategoryClick(View v, String subcategory);
	}
	
	/**
	 * View holder
	 */
	protected class SubCategoryViewHolder extends RecyclerView.ViewHolder {
		
		private final TextView nameText;
		
		public SubCategoryViewHolder(View view) {
			super(view);
			// The click listener is set on this text view in onBindViewHolder, not on the whole
			// row.
			nameText = view.findViewById(R.id.subcategory_name);
		}
		
		/**
		 * Returns name
		 */
		public TextView getNameText() {
			return nameText;
		}
	}
}
