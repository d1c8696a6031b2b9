package com.elmevia.report.event;

import cmcm.infoc.InfocRuntime;

/**
 * The examples page's record; action 11 an example chosen, with the count of pages seen.
 */
public class ItemReport {
    private byte action;
    private int pageCount;

    public ItemReport setAction(byte action) {
        this.action = action;
        return this;
    }

    public ItemReport setPageCount(int pageCount) {
        this.pageCount = pageCount;
        return this;
    }

    public void report() {
        // Fields never set go out as 0. The byte action prints in decimal, so 11 gives
        // "action=11".
        InfocRuntime.getInstance().report("tiptap_examples", "action=" + action + "&pages=" + pageCount);
    }
}
