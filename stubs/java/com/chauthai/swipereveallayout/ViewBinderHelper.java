// Stand-in for com.chauthai.swipereveallayout.ViewBinderHelper from swipe-reveal-layout (not
// served by any Maven registry). Written from the app's callers (EmailCursorAdapter): only the
// members it uses.
package com.chauthai.swipereveallayout;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps whether the swipe layout of each row id is open, and carries that across a saved
 * instance state.
 */
public class ViewBinderHelper {
    private static final String BUNDLE_KEY = "ViewBinderHelper_open_states";

    private final Map<String, Boolean> openStates = new HashMap<String, Boolean>();

    public ViewBinderHelper() {
    }

    /**
     * Binds a (possibly recycled) row layout to the row id: the layout takes the state kept for
     * that id (closed when none) at once, and from now on reports its state under that id.
     */
    public void bind(SwipeRevealLayout swipeLayout, final String id) {
        swipeLayout.setDragStateChangeListener(new SwipeRevealLayout.DragStateChangeListener() {
            @Override
            public void onDragStateChanged(boolean opened) {
                openStates.put(id, opened);
            }
        });
        Boolean open = openStates.get(id);
        if (open != null && open) {
            swipeLayout.open(false);
        } else {
            swipeLayout.close(false);
        }
    }

    public void saveStates(Bundle outState) {
        if (outState == null) {
            return;
        }
        Bundle states = new Bundle();
        for (Map.Entry<String, Boolean> entry : openStates.entrySet()) {
            states.putBoolean(entry.getKey(), entry.getValue());
        }
        outState.putBundle(BUNDLE_KEY, states);
    }

    public void restoreStates(Bundle inState) {
        if (inState == null || inState.getBundle(BUNDLE_KEY) == null) {
            return;
        }
        Bundle states = inState.getBundle(BUNDLE_KEY);
        openStates.clear();
        for (String id : states.keySet()) {
            openStates.put(id, states.getBoolean(id));
        }
    }
}
