package uk.co.miretra.foodie.ui;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import uk.co.miretra.foodie.GeoCoder;

/**
 * Suggests place names for the typed text through GeoCoder; filtering runs as in
 * RestAutocompleteAdapter.
 */
public class LocationAutocompleteAdapter extends RestAutocompleteAdapter {

    public LocationAutocompleteAdapter(@NonNull Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    protected ArrayList<String> autocomplete(String text) {
        // A failed lookup suggests nothing. At most 6 suggestions are requested.
        try {
            return GeoCoder.findplaces(text, 6);
        } catch (Exception e) {
            return new ArrayList<String>();
        }
    }
}
