/*
 * Filter choices keyed by an integer id. getById maps an outside id to its constant, and the
 * renderer builds one filter chain for each constant.
 */
package com.elmevia.videoedit;

public enum FilterType {
    FILTER_UNKNOWN(Integer.MIN_VALUE),
    FILTER_ROSY(0),
    FILTER_PINK(1),
    FILTER_TOKYO(2),
    FILTER_DARK(3),
    FILTER_ORIGINAL(4),
    FILTER_DUMMY(5);

    private final int ID;

    FilterType(int id) {
        ID = id;
    }

    public final int getID() {
        return ID;
    }

    public static FilterType getById(int id) {
        FilterType[] types = values();
        for (FilterType type : types) {
            if (type.getID() == id)
                return type;
        }
        // Any id without a constant, such as 6 or -1, yields FILTER_UNKNOWN, which the renderer
        // draws through a pass-through filter.
        return FILTER_UNKNOWN;
    }
}
