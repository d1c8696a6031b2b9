/*
 * Collects one export record through chained setters and sends it as a single tiptap_export report
 * built from key=value pairs.
 */
package com.elmevia.stats.event;

import cmcm.infoc.InfocRuntime;

/**
 * One processed work: source as AnalyticsResultEvent's mode, length in seconds, upload file name, size
 * in kB, processing time in seconds and filter type.
 */
public class AnalyticsExportEvent {
    /**
     * Text fields start empty so an unset one is sent with no value; unset numeric fields are sent
     * as 0.
     */
    private String userId = "";
    private byte source;
    private int duration;
    private String fileName = "";
    private int sizeKb;
    private int processingTime;
    private byte filterType;

    public AnalyticsExportEvent setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public AnalyticsExportEvent setSource(byte source) {
        this.source = source;
        return this;
    }

    public AnalyticsExportEvent setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public AnalyticsExportEvent setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public AnalyticsExportEvent setSizeKb(int sizeKb) {
        this.sizeKb = sizeKb;
        return this;
    }

    public AnalyticsExportEvent setProcessingTime(int processingTime) {
        this.processingTime = processingTime;
        return this;
    }

    public AnalyticsExportEvent setFilterType(byte filterType) {
        this.filterType = filterType;
        return this;
    }

    public void send() {
        // Values are joined as given, in the fixed order uid, source, duration, filename, size,
        // ptime, filter; the byte fields print as signed decimal numbers.
        InfocRuntime.getInstance().report("tiptap_export", "uid=" + userId + "&source=" + source
                + "&duration=" + duration + "&filename=" + fileName + "&size=" + sizeKb
                + "&ptime=" + processingTime + "&filter=" + filterType);
    }
}
