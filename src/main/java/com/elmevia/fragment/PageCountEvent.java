/*
 * Mutable event whose count is read as the page count in item reports.
 */
package com.elmevia.fragment;

public class PageCountEvent {
    public int count;
}
