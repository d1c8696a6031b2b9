/*
 * Checks that SettingActivity shows the version line, that each legal link starts LegalActivity
 * with an extra_kind (2 for terms, 1 for notices), and that the close button finishes the
 * activity. Each LegalActivity kind is then built from the intent that LegalActivity.launch
 * starts, and is checked for its title and a piece of its text.
 */
package com.elmevia.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.elmevia.activity.LegalActivity;
import com.elmevia.activity.R;
import com.elmevia.activity.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndLegalTest {

  @Test public void settingsShowsVersionAndOpensEachLegalPageAndCloses() {
    SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
    // The expected text ends in a space, and the match is exact.
    assertEquals("Version 1.02 (10200002-38-1) ",
        ((TextView) activity.findViewById(R.id.app_version)).getText().toString());

    activity.findViewById(R.id.settings_legal_link).performClick();
    Intent terms = shadowOf(activity).getNextStartedActivity();
    assertEquals(LegalActivity.class.getName(), terms.getComponent().getClassName());
    // getIntExtra defaults to 0, which matches no kind, so a missing extra fails.
    assertEquals(2, terms.getIntExtra("extra_kind", 0));

    activity.findViewById(R.id.oss_link).performClick();
    Intent notices = shadowOf(activity).getNextStartedActivity();
    assertEquals(LegalActivity.class.getName(), notices.getComponent().getClassName());
    assertEquals(1, notices.getIntExtra("extra_kind", 0));

    activity.findViewById(R.id.settings_button_close).performClick();
    assertTrue(activity.isFinishing());
  }

  @Test public void legalShowsThePageOfEachKind() {
    assertLegalPage(1, "Open-source licences", "RxJava 2.2.21: Apache License 2.0");
    assertLegalPage(2, "Terms of use", "placeholder");
  }

  private static void assertLegalPage(int kind, String title, String textPart) {
    // A fresh host activity each time keeps the started-activity queue holding only this launch.
    SettingActivity host = Robolectric.setupActivity(SettingActivity.class);
    LegalActivity.launch(host, kind);
    Intent intent = shadowOf(host).getNextStartedActivity();
    // The LegalActivity is built from the intent launch produced, so the kind reaches it as it
    // would in the app.
    LegalActivity legal = Robolectric.buildActivity(LegalActivity.class, intent).setup().get();
    assertEquals(title, ((TextView) legal.findViewById(R.id.legal_title)).getText().toString());
    String text = ((TextView) legal.findViewById(R.id.legal_text)).getText().toString();
    // The full text is the failure message, so a mismatch shows what was rendered.
    assertTrue(text, text.contains(textPart));
  }
}
