package com.ellevia.recyclepedia.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ellevia.recyclepedia.R;

import app.model.Dropoff;
import util.AppLogger;

/**
 * Adapter for the list of dropoffs
 */
public class DropoffsAdapter extends RecyclerView.Adapter<DropoffsAdapter.DropoffViewHolder> {
	
	/**
	 * Log tag used by the click handler in the view holder.
	 */
	private static final String TAG = AppLogger.makeLogTag(DropoffsAdapter.class);
	private Dropoff[] dropoffs;
	private DropoffClickListener listener;
	
	/**
	 * Constructor
	 */
	public DropoffsAdapter() {
		// Starts empty, so getItemCount returns 0 before any data is set.
		this.dropoffs = new Dropoff[0];
	}
	
	/**
	 * Constructor
	 *
	 * @param dropoffs
	 */
	public DropoffsAdapter(Dropoff[] dropoffs) {
		// The array is kept as given, not copied. Later changes by the caller show up in the list
		// after a rebind.
		this.dropoffs = dropoffs;
	}
	
	/**
	 * Returns count of entries owned by underlying dataset
	 */
	@Override
	public int getItemCount() {
		return dropoffs.length;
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
	public void onBindViewHolder(DropoffViewHolder holder, final int position) {
		// Rows are numbered from 1. Position 0 with company "Acme" shows "1. Acme".
		holder.getCompanyText().setText((position + 1) + ". " +
				dropoffs[position].company);
		// Shown as stored. DropoffsFragment resets it to "" and recomputes it when a location is
		// known.
		holder.getDistanceText().setText(dropoffs[position].distance);
		String location = dropoffs[position].location;
		// TextUtils.isEmpty is true for both null and "", so either shows "Multiple Locations".
		holder.getLocationText().setText(TextUtils.isEmpty(location) ?
				"Multiple Locations" : location);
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
	 * {@link #onBindViewHolder(DropoffViewHolder, int)}. Since it will be re-used to display
	 * different items in the data set, it is a good idea to cache references to sub views of
	 * the View to avoid unnecessary {@link View#findViewById(int)} calls.
	 *
	 * @param parent   The ViewGroup into which the new View will be added after it is bound to
	 *                 an adapter position.
	 * @param viewType The view type of the new View.
	 * @return A new ViewHolder that holds a View of the given view type.
	 * @see #onBindViewHolder(DropoffViewHolder, int)
	 */
	@Override
	public DropoffViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// get view
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// attachToRoot is false because RecyclerView adds the row itself. The parent only supplies
		// layout params.
		View view = inflater.inflate(R.layout.list_row_dropoffs, parent, false);
		
		// create and return new view holder
		return new DropoffViewHolder(view);
	}
	
	/**
	 * Sets listener to handle clicks on dropoff items
	 *
	 * @param listener
	 */
	public void setOnDropoffClickListener(DropoffClickListener listener) {
		// May be null. Clicks are then only logged.
		this.listener = listener;
	}
	
	/**
	 * OnDropoffClickListener interface
	 */
	public interface DropoffClickListener {
		void onDropoffClick(View v, Dropoff dropoff);
	}
	
	/**
	 * View holder for dropoff items
	 */
	protected class DropoffViewHolder extends RecyclerView.ViewHolder {
		
		private final TextView companyText;
		private final TextView distanceText;
		private final TextView locationText;
		
		
		/**
		 * Constructor
		 *
		 * @param itemView item view
		 */
		public DropoffViewHolder(final View itemView) {
			super(itemView);
			companyText = itemView.findViewById(R.id.dropoff_list_company);
			distanceText = itemView.findViewById(R.id.dropoff_list_distance);
			locationText = itemView.findViewById(R.id.dropoff_list_location);
			
			// set on click listener for the item view
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The position is read at click time rather than captured at bind time, so a
					// reused holder maps to its current item.
					AppLogger.debug(TAG, "Element " + getAdapterPosition() + " clicked.");
					if (listener != null) {
						// The listener receives the whole row view, not the inner text view that
						// was tapped.
						listener.onDropoffClick(itemView, dropoffs[getAdapterPosition()]);
					}
				}
			});
		}
		
		/**
		 * @return company text view
		 */
		public TextView getCompanyText() {
			return companyText;
		}
		
		/**
		 * @return distance text view
		 */
		public TextView getDistanceText() {
			return distanceText;
		}

		public TextView getLocationText() { return locationText; }
	}
}
