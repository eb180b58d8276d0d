// Stand-in for the swipereveallayout library's ViewBinderHelper: keeps each row's open or closed state by key.
package com.chauthai.swipereveallayout;

import java.util.HashMap;
import java.util.Map;

public class ViewBinderHelper {

    private final Map<String, Boolean> openStates = new HashMap<>();
    private final Map<String, SwipeRevealLayout> layouts = new HashMap<>();
    private boolean openOnlyOne;

    /** Ties a (possibly recycled) layout to the row with this key and restores that row's state. */
    public void bind(SwipeRevealLayout layout, final String key) {
        layouts.values().remove(layout);
        layouts.put(key, layout);
        layout.setStateListener(new SwipeRevealLayout.StateListener() {
            @Override
            public void onStateChanged(boolean opened) {
                openStates.put(key, opened);
                if (opened && openOnlyOne) {
                    closeOthers(key);
                }
            }
        });
        if (Boolean.TRUE.equals(openStates.get(key))) {
            layout.open(false);
        } else {
            layout.close(false);
        }
    }

    /** When set, opening a row closes every other row. */
    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }

    private void closeOthers(String key) {
        for (Map.Entry<String, Boolean> state : openStates.entrySet()) {
            if (!state.getKey().equals(key)) {
                state.setValue(false);
            }
        }
        for (Map.Entry<String, SwipeRevealLayout> layout : layouts.entrySet()) {
            if (!layout.getKey().equals(key)) {
                layout.getValue().close(true);
            }
        }
    }
}
