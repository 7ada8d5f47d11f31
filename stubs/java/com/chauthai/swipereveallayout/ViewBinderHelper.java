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
