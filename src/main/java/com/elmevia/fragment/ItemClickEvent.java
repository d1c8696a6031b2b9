package com.elmevia.fragment;

import com.elmevia.model.SelectionEvent;

/**
 * Posted when a downloaded item's button is clicked.
 */
public class ItemClickEvent {
    public SelectionEvent item;
}
