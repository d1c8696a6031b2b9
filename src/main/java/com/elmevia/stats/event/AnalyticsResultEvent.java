package com.elmevia.stats.event;

import cmcm.infoc.InfocRuntime;

/**
 * The result screen's record; type 1 opened, 2 retake, 3 back, 4 home, 11 save (mode 1 Wi-Fi with
 * upload on, 2 Wi-Fi with upload off, 3 off Wi-Fi; value the clip's length in seconds).
 */
public class AnalyticsResultEvent {
    private byte eventType;
    private String userId = "";
    private byte mode;
    private int value;

    public AnalyticsResultEvent setEventType(byte eventType) {
        this.eventType = eventType;
        return this;
    }

    public AnalyticsResultEvent setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public AnalyticsResultEvent setMode(byte mode) {
        this.mode = mode;
        return this;
    }

    public AnalyticsResultEvent setValue(int value) {
        this.value = value;
        return this;
    }

    public void send() {
        // Values go in without encoding, so userId must not contain "&" or "=". Unset fields send
        // 0 or an empty uid.
        InfocRuntime.getInstance().report("tiptap_result",
                "type=" + eventType + "&uid=" + userId + "&mode=" + mode + "&value=" + value);
    }
}
