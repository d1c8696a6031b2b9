/*
 * Shows one of two legal texts in the same layout, chosen by the int extra that launch puts in its
 * intent.
 */
package com.elmevia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Legal page: kind 1 shows the open-source notices, kind 2 the terms of use.
 */
public final class LegalActivity extends AbsActivity {
    private static final String EXTRA_KIND = "extra_kind";

    /**
     * Starts the page by explicit class name within the caller's package. Kind 1 gives the
     * notices, and any other value gives the terms.
     */
    public static void launch(Context context, int kind) {
        final Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), LegalActivity.class.getName());
        intent.putExtra(EXTRA_KIND, kind);
        context.startActivity(intent);
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal);

        // A missing extra defaults to 2, so the page falls back to the terms of use.
        final boolean notices = getIntent().getIntExtra(EXTRA_KIND, 2) == 1;
        ((TextView) findViewById(R.id.legal_title))
            .setText(notices ? R.string.legal_notices_title : R.string.legal_terms_title);
        ((TextView) findViewById(R.id.legal_text))
            .setText(notices ? R.string.legal_notices_text : R.string.legal_terms_text);
    }
}
