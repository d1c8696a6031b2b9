package com.elmevia.baselib.ui;

/**
 * Enum defining how the the video is scaled.
 */
public enum ScaleType
{
    /**
     * Scales around the center of the view.
     */
    CENTER_CROP,

    /**
     * Scales around the top left corner of the view.
     */
    TOP,

    /**
     * Scales around the bottom right corner of the view.
     */
    BOTTOM,

    /**
     * Scales keeping the aspect ratio of the video, around the center of the view.
     */
    CENTER_INSIDE
}
