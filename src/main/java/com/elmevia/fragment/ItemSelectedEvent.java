/*
 * Immutable EventBus event posted with an item once its download completes.
 */
package com.elmevia.fragment;

import com.elmevia.videolist.SelectionEvent;

public final class ItemSelectedEvent {
    public final SelectionEvent item;

    public ItemSelectedEvent(SelectionEvent item) {
        this.item = item;
    }
}
