package com.elmevia.report.action;

import cmcm.infoc.InfocRuntime;

/**
 * The home page's record; action 11 create, 12 pick, 13 tutorial; source the launch source.
 */
public class ActionReport {
    private byte action;
    private int source;

    public ActionReport setAction(byte action) {
        this.action = action;
        return this;
    }

    public ActionReport setSource(int source) {
        this.source = source;
        return this;
    }

    public void report() {
        // Fields never set go out as 0. The byte action prints in decimal, so 11 gives
        // "action=11".
        InfocRuntime.getInstance().report("tiptap_home", "action=" + action + "&source=" + source);
    }
}
