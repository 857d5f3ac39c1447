package com.ellevia.recyclepedia.ui;

import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;
import app.model.Recyclable;
import app.model.Synonym;
import com.ellevia.recyclepedia.R;
import util.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A custom adapter used by the RecyclerView to display recycling
 * categories and populate the view with contents on each row.
 */
public class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.CategoryViewHolder> implements Filterable {
    private static final String LOG_TAG = AppLogger.makeLogTag(CategoriesAdapter.class);

    /**
     * The names of recycling categories.
     */
    public String[] categoryNames;

    /**
     * The names of subcategories in each category.
     */
    public String[][] subcategoryNames;

    /**
     * The materials and their synonyms that are searchable by users.
     */
    public Synonym[] searchableCategories = new Synonym[0];

    /**
     * The names that match the search query.
     */
    public String[] filteredNames;

    /**
     * Determines whether filtering is active or not.
     */
    private boolean filtering = false;

    /**
     * A callback interface that lets parent activities respond to user click actions.
     */
    public interface OnCategoryClickListener {
        void onCategoryClick(View v, String category, String[] subcategories);
        void onSubCategoryClick(View v, String category, String subcategory);
    }

    public OnCategoryClickListener clickListener;

    /**
     * A custom view holder that knows about the icon and name views
     * for each row on the list.
     */
    protected class CategoryViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iconView;
        private final TextView nameView;

        public CategoryViewHolder(View itemView) {
            super(itemView);

            iconView = itemView.findViewById(R.id.category_icon);
            nameView = itemView.findViewById(R.id.category_name);
        }

        public ImageView getIconView() {
            return iconView;
        }

        public TextView getNameView() {
            return nameView;
        }
    }

    /**
     * The match is exact but case-insensitive. Subcategory or synonym names shown while filtering
     * normally fall to ic_default. Several categories share one icon.
     */
    public static int iconForCategory(String category) {
        if (category.equalsIgnoreCase("Antifreeze"))
            return R.drawable.ic_flammableliquids;
        else if (category.equalsIgnoreCase("Appliances and Electrical Products"))
            return R.drawable.ic_appliances;
        else if (category.equalsIgnoreCase("Automotive Batteries"))
            return R.drawable.ic_automotivebatteries;
        else if (category.equalsIgnoreCase("Batteries"))
            return R.drawable.ic_batteries;
        else if (category.equalsIgnoreCase("Beverage Containers"))
            return R.drawable.ic_beveragecontainers;
        else if (category.equalsIgnoreCase("Building Materials"))
            return R.drawable.ic_buildingmaterials;
        else if (category.equalsIgnoreCase("Clothing/Textiles"))
            return R.drawable.ic_clothing;
        else if (category.equalsIgnoreCase("Electronics"))
            return R.drawable.ic_electronics;
        else if (category.equalsIgnoreCase("Flammable Liquids"))
            return R.drawable.ic_flammableliquids;
        else if (category.equalsIgnoreCase("Glass"))
            return R.drawable.ic_glass;
        else if (category.equalsIgnoreCase("Hazardous Items"))
            return R.drawable.ic_hazardousitems;
        else if (category.equalsIgnoreCase("Household Batteries"))
            return R.drawable.ic_batteries;
        else if (category.equalsIgnoreCase("Household Furniture"))
            return R.drawable.ic_householdfurniture;
        else if (category.equalsIgnoreCase("Lighting Products"))
            return R.drawable.ic_lightingproducts;
        else if (category.equalsIgnoreCase("Lights"))
            return R.drawable.ic_lightingproducts;
        else if (category.equalsIgnoreCase("Medications"))
            return R.drawable.ic_medications;
        else if (category.equalsIgnoreCase("Metal"))
            return R.drawable.ic_metal;
        else if (category.equalsIgnoreCase("Oils"))
            return R.drawable.ic_oils;
        else if (category.equalsIgnoreCase("Oils Petroleum Based"))
            return R.drawable.ic_oils;
        else if (category.equalsIgnoreCase("Organics"))
            return R.drawable.ic_organics;
        else if (category.equalsIgnoreCase("Paint"))
            return R.drawable.ic_paint;
        else if (category.equalsIgnoreCase("Paper"))
            return R.drawable.ic_paper;
        else if (category.equalsIgnoreCase("Plastics"))
            return R.drawable.ic_plastics;
        else if (category.equalsIgnoreCase("Pressurized Cylinders"))
            return R.drawable.ic_pressurizedcylinders;
        else if (category.equalsIgnoreCase("Thermostats"))
            return R.drawable.ic_thermostats;
        else if (category.equalsIgnoreCase("Tires/Rubber"))
            return R.drawable.ic_rubber;
        else if (category.equalsIgnoreCase("Vehicles (End-Of-Life)"))
            return R.drawable.ic_vehicles;
        else
            return R.drawable.ic_default;
    }

    /**
     * Creates view holders dynamically or when needed and tells them
     * which layout files to inflate when rendering each row.
     *
     * @param parent the parent view group.
     * @param viewType the view type.
     * @return a new category view holder.
     */
    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_categories, parent, false);
        return new CategoryViewHolder(view);
    }

    /**
     * Sets the recycling categories to be displayed by the adapter.
     *
     * @param categories the categories.
     */
    public void setCategories(Recyclable[] categories) {
        // A null argument keeps the previous arrays.
        if (categories != null) {
            categoryNames = new String[categories.length];
            subcategoryNames = new String[categoryNames.length][];

            for (int i = 0; i < categories.length; i++) {
                Recyclable category = categories[i];
                categoryNames[i] = category.category;

                // A category with null items gets an empty subcategory row.
                subcategoryNames[i] = new String[0];
                if (category.items != null) {
                    subcategoryNames[i] = new String[category.items.length];
                    for (int j = 0; j < category.items.length; j++) {
                        subcategoryNames[i][j] = category.items[j];
                    }
                }
            }
        }
    }

    /**
     * Redraws the list with the categories last set.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    public void setOnCategoryClickListener(OnCategoryClickListener listener) {
        clickListener = listener;
    }

    /**
     * A null argument keeps the previous synonyms.
     */
    public void setSearchableCategories(Synonym[] categories) {
        if (categories != null) {
            searchableCategories = categories;
        }
    }

    @Override
    public int getItemCount() {
        // A filter result takes priority. With an empty query it has the same length as
        // categoryNames.
        if (filteredNames != null)
            return filteredNames.length;
        else if (categoryNames != null)
            return categoryNames.length;
        else
            return 0;
    }

    /**
     * Dynamically renders the data in each row.
     *
     * @param holder the dynamic view holder.
     * @param position the row to render.
     */
    @Override
    public void onBindViewHolder(final CategoryViewHolder holder, final int position) {
        TextView nameView = holder.getNameView();
        ImageView iconView = holder.getIconView();

        // An empty query makes filteredNames the category array itself, so the filtering flag
        // decides how rows are read. When it is set, rows are subcategory or synonym names.
        // Otherwise rows are categories.
        if (filteredNames != null && filtering) {
            int idx = -1;

            if (filteredNames != null) {
                String material = "";

                // When a name is a synonym of several materials, the last matching entry wins.
                for (Synonym entry : searchableCategories) {
                    if (Arrays.asList(entry.synonyms).contains(filteredNames[position])) {
                        material = entry.material;
                    }
                }

                // The row maps to the first category listing the name itself or its material. If
                // none matches, idx stays -1 and clicks on the row do nothing.
                for (int i = 0; i < subcategoryNames.length; i++) {
                    if (Arrays.asList(subcategoryNames[i]).contains(filteredNames[position]) ||
                            (!material.isEmpty() && Arrays.asList(subcategoryNames[i]).contains(material))) {
                        idx = i;
                        break;
                    }
                }

                // Tapping a synonym opens the material it stands for. If X is a synonym of
                // material Y, a click on the name or the icon sends Y.
                final String key = (material.isEmpty() ? filteredNames[position] : material);
                final int categoryIndex = idx;

                nameView.setText(filteredNames[position]);
                nameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLogger.debug(LOG_TAG, "Element " + position+ " clicked.");
                        if (clickListener != null && categoryIndex >= 0)
                            clickListener.onSubCategoryClick(v, categoryNames[categoryIndex], key);
                    }
                });

                // Clearing first drops the image left by the recycled row.
                iconView.setImageResource(0);
                iconView.setImageResource(iconForCategory(filteredNames[position]));
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLogger.debug(LOG_TAG, "Element " + position + " clicked.");
                        if (clickListener != null && categoryIndex >= 0)
                            clickListener.onSubCategoryClick(v, categoryNames[categoryIndex], key);
                    }
                });
            }
        } else {
            nameView.setText(categoryNames[position]);
            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.debug(LOG_TAG, "Element " + position+ " clicked.");
                    if (clickListener != null)
                        clickListener.onCategoryClick(v, categoryNames[position], subcategoryNames[position]);
                }
            });
            iconView.setImageResource(iconForCategory(categoryNames[position]));
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.debug(LOG_TAG, "Element " + position + " clicked.");
                    if (clickListener != null)
                        clickListener.onCategoryClick(v, categoryNames[position], subcategoryNames[position]);
                }
            });
        }

        // Use accent color for icon tint.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            iconView.getDrawable().setTint(ContextCompat.getColor(holder.itemView.getContext(), R.color.icon));
    }

    /**
     * Creates a filter instance for the list records.
     *
     * @return a filter to filter on recordList.
     */
    @Override
    public Filter getFilter() {
        // Filter runs performFiltering on a worker thread and publishResults on the UI thread, so
        // only publishResults changes what the list shows.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String value = constraint.toString().toLowerCase();
                String[] names;

                // An empty query restores the full category list.
                if (value.isEmpty()) {
                    names = categoryNames;
                } else {
                    List<String> results = new ArrayList<String>();

                    // Add matching subcategory results.
                    for (String[] row : subcategoryNames) {
                        for (String item : row) {
                            // Matching is a case-insensitive substring test, so "bat" matches
                            // "Batteries". A name found in several rows or in both lists is added
                            // once per occurrence.
                            if (item.toLowerCase().contains(value))
                                results.add(item);
                        }
                    }

                    // Add matching synonyms results.
                    for (Synonym row : searchableCategories) {
                        for (String item : row.synonyms) {
                            if (item.toLowerCase().contains(value))
                                results.add(item);
                        }
                    }

                    names = results.toArray(new String[results.size()]);
                    // Rows follow this sorted order, not source order, and positions index into
                    // it.
                    Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = names;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                filtering = !TextUtils.isEmpty(constraint);
                filteredNames = (String[]) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * This is 0 until a non-null array has been given to setSearchableCategories.
     */
    public int getSearchableCategoryCount() {
        if (searchableCategories == null) return 0;
        return searchableCategories.length;
    }
}
