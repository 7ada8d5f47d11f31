package com.vallavio.securemail.EmailAddress;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestion adapter for a token field. The rows are the objects of the caller's list that
 * keepObject keeps for the typed text. The caller's list is only read, never changed, so it can be
 * a list the app stores; objects added to it later are found by the next filtering.
 */
public abstract class FilteredArrayAdapter<T> extends ArrayAdapter<T> {
    private final List<T> objects;
    private List<T> filteredObjects;
    private Filter filter;

    public FilteredArrayAdapter(Context context, int resource, List<T> objects) {
        // ArrayAdapter's own list stays empty; the rows come from filteredObjects.
        super(context, resource);
        this.objects = objects;
        this.filteredObjects = objects;
    }

    /**
     * True when obj matches the typed text mask and is shown.
     */
    protected abstract boolean keepObject(T obj, String mask);

    @Override
    public int getCount() {
        return filteredObjects.size();
    }

    @Override
    public T getItem(int position) {
        return filteredObjects.get(position);
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new KeepObjectFilter();
        }
        return filter;
    }

    private class KeepObjectFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on the filter's worker thread, so it works on a copy of the caller's list.
            ArrayList<T> all = new ArrayList<T>(objects);
            ArrayList<T> kept = new ArrayList<T>();

            if (constraint == null || constraint.length() == 0) {
                kept.addAll(all);
            } else {
                String mask = constraint.toString();
                for (T obj : all) {
                    if (keepObject(obj, mask)) {
                        kept.add(obj);
                    }
                }
            }

            FilterResults results = new FilterResults();
            results.values = kept;
            results.count = kept.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            filteredObjects = (List<T>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
