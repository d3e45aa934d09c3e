/*
 * Handles link clicks in a tutorial step's HTML. An href containing "highlight-" copies one of the
 * step's default-language snippets to the clipboard, chosen by the number after the last dash; any
 * other href opens in the browser. An unparsable number, a null default language or an
 * out-of-range index is logged and nothing is copied.
 */
package com.crashlytics.swing;

import com.crashlytics.api.KitFeaturesDetail;
import com.crashlytics.api.NavigationHandler;
import com.crashlytics.tools.android.DeveloperTools;

public class KitFeatureTutorialNavigationHandler implements NavigationHandler {
  private final KitFeaturesDetail.Step _step;

  public KitFeatureTutorialNavigationHandler(KitFeaturesDetail.Step step) {
    _step = step;
  }

  @Override public void onNavigate(String href) {
    DeveloperTools.logD("Handling a navigate to " + href);

    if (href.contains("highlight-")) {
      int snippetNumber = 0;
      // Takes the text after the last dash, e.g. "highlight-2" gives "2", which selects
      // snippets[2].
      String numberString = href.substring(href.lastIndexOf("-") + 1);
      try {
        snippetNumber = Integer.parseInt(numberString);
      } catch (NumberFormatException e) {
        DeveloperTools.logE("Unable to parse snippet number from: " + href, e);
        return;
      }

      KitFeaturesDetail.Language defaultLanguage = _step.getDefaultLanguage();
      if (defaultLanguage == null) {
        DeveloperTools.logE("Unable to perform copy and paste, Default lanuage is null", new NullPointerException());
      } else if (snippetNumber < 0 || snippetNumber >= defaultLanguage.snippets.length) {
        DeveloperTools.logE("Unable to perform copy and paste for href: " + href, new ArrayIndexOutOfBoundsException());
      } else {
        String snippet = defaultLanguage.snippets[snippetNumber];
        DeveloperTools.logD("Copying " + snippet);
        UiUtils.sendToClipboard(snippet);
      }
    } else {
      UiUtils.safeOpenUrlInBrowser(href);
    }
  }

}
