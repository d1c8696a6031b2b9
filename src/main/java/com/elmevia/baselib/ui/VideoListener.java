package com.elmevia.baselib.ui;

/**
 * The listener.
 */
public interface VideoListener
{
}
