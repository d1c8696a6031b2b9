package com.elmevia.analytics.event;

import com.elmevia.stats.events.VideoRecorderEvent;

/**
 * The recorder fragment's name for the recorder screen's record (same table, same action codes).
 */
public class AnalyticsEvent extends VideoRecorderEvent {
}
