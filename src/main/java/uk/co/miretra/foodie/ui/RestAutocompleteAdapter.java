/*
 * Supplies restaurant suggestions to a dropdown. The filter's background pass calls autocomplete,
 * which asks Restaurant.findRestaurants with a limit of 6. The publish pass then swaps that list
 * into resultList, which getCount and getItem read.
 */
package uk.co.miretra.foodie.ui;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import uk.co.miretra.foodie.Restaurant;

public class RestAutocompleteAdapter extends ArrayAdapter<String> implements Filterable {
    private ArrayList<String> resultList;

    public RestAutocompleteAdapter(@NonNull Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public int getCount() {
        // Returns 0 until the first filtering publishes a list, so the dropdown stays empty before
        // then.
        return resultList==null? 0 : resultList.size();
    }

    @Override
    public String getItem(int position) {
        return resultList.get(position);
    }

    /**
     * Runs from performFiltering, off the UI thread; overriding it changes where suggestions come
     * from.
     */
    protected ArrayList<String> autocomplete(String text) {
        return Restaurant.findRestaurants(text,6);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves values null and count 0.
                if (constraint != null) {
                    // Retrieve the autocomplete results.
                    ArrayList<String> found = autocomplete(constraint.toString());

                    // Assign the data to the FilterResults
                    filterResults.values = found;
                    filterResults.count = found.size();
                }
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // resultList changes here on the UI thread, so the dropdown never sees it mid-filter.
                if (constraint != null)
                    resultList = (ArrayList<String>) results.values;
                // A non-empty result refreshes the dropdown. An empty or missing result
                // invalidates it, and a null constraint also keeps the earlier resultList.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }
        };

    }
}
