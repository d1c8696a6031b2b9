package com.elmevia.stats.events;

import cmcm.infoc.InfocRuntime;

/**
 * The recorder screen's record: the action (1 opened, 2 back icon, 3 hardware back key, 11 record,
 * 12 processed, 13 processing failed, 14 ratio) and the video's source.
 */
public class VideoRecorderEvent {
    public int source;
    public int action;

    public void report() {
        // Both fields are set directly on the object and report 0 if they are left unset.
        InfocRuntime.getInstance().report("tiptap_recorder", "action=" + action + "&source=" + source);
    }
}
