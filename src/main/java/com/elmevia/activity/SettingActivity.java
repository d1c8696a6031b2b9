/*
 * Settings screen showing the app version, underlined links to two LegalActivity pages, and a
 * close button. On Lollipop and newer it also shows a banner image that BannerResizeListener sizes
 * to a 150 dp square.
 */
package com.elmevia.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevia.baselib.launch.SdkVersion;

public final class SettingActivity extends AbsActivity implements View.OnClickListener {
    private TextView versionText;
    private TextView legalLinkView;
    private TextView licenseText;

    /**
     * No NEW_TASK flag is added and any exception from startActivity is swallowed, so a failed
     * launch is silent.
     */
    public static void start(Context context) {
        final Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), SettingActivity.class.getName());
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            //NOP try it
        }
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        versionText = (TextView) findViewById(R.id.app_version);
        legalLinkView = (TextView) findViewById(R.id.settings_legal_link);
        legalLinkView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        legalLinkView.setOnClickListener(this);
        licenseText = (TextView) findViewById(R.id.oss_link);
        licenseText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        licenseText.setOnClickListener(this);
        findViewById(R.id.settings_button_close).setOnClickListener(this);

        StringBuilder versionString = new StringBuilder();
        // The label text is fixed here as 1.02 (10200002-38-1) and then formatted into
        // settings_app_version.
        versionString.append("1.02 (")
            .append(10200002)
            .append("-38")
            .append("-1")
            .append(") ");
        versionText.setText(getString(R.string.settings_app_version, versionString.toString()));

        // The banner image and its resize are set only on Lollipop or newer.
        if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            final ImageView image = (ImageView) findViewById(R.id.heading_image);
            image.setImageResource(R.drawable.banner);
            // BannerResizeListener sets a 150 dp square at the next pre-draw and then removes
            // itself.
            image.getViewTreeObserver().addOnPreDrawListener(new BannerResizeListener(this, image));
        }
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.settings_legal_link:
                // Argument 2 is also used by ResultActivity's legal link; the oss link below
                // passes 1.
                LegalActivity.launch(this, 2);
                break;
            case R.id.oss_link:
                LegalActivity.launch(this, 1);
                break;
            case R.id.settings_button_close:
                // Close does the same as the back key.
                onBackPressed();
                break;
            default:

                break;
        }
    }
}
