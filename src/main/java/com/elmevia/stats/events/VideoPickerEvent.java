package com.elmevia.stats.events;

import cmcm.infoc.InfocRuntime;

/**
 * The video picker's record; action 1 opened, 2 back icon, 3 hardware back key, 11 video chosen,
 * 12 record tapped.
 */
public class VideoPickerEvent {
    public int action;

    public void report() {
        // action is set directly on the public field and reports 0 if it is left unset.
        InfocRuntime.getInstance().report("tiptap_picker", "action=" + action);
    }
}
