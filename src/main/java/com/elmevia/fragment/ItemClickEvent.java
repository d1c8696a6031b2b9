/*
 * Sticky EventBus event carrying the item whose cached video was tapped.
 */
package com.elmevia.fragment;

import com.elmevia.videolist.SelectionEvent;

public class ItemClickEvent {
    public SelectionEvent item;
}
