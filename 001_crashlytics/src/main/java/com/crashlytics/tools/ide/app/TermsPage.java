/*
 * Shows a kit's terms of service on a back-button page, with the next button labelled Agree and
 * the back button labelled Cancel. Agreeing flips back to the previous page, passes the next-page
 * provider and kit to the controller, then releases the back page and disposes this page. Going
 * back also uses a flip, and the page reports itself as not interruptable.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.pageanimation.PageAnimator;
import com.crashlytics.tools.android.onboard.Kit;

import java.util.EnumSet;

public class TermsPage extends AppPage.BackButtonAppPage {
  public static final String ID = "Terms";

  private static final String TERMS_AGREE = "Agree";
  private static final String TERMS_DECLINE = "Cancel";

  private final TermsController _controller;
  private final AppPageProvider _nextPageProvider;
  private final Kit _kit;

  public TermsPage(AppPage backPage,
                   TermsController controller, AppPageProvider nextPageProvider, Kit kit) {
    super(backPage, ID, EnumSet.of(
        AppPage.PageConfig.BACK_BUTTON,
        AppPage.PageConfig.NEXT_BUTTON,
        AppPage.PageConfig.SMALL_RIBBON));

    _controller = controller;
    _nextPageProvider = nextPageProvider;
    _kit = kit;

    setTitleText(_kit.getPrettyName() + "\n" + "Terms of Service");

    getNextButton().setText(TERMS_AGREE);
    getBackButton().setText(TERMS_DECLINE);
  }

  @Override
  public void onClickNext() {
    // The previous page is shown with a reversed flip before the controller hears of the
    // acceptance, so the controller acts while that page is current.
    showPage(_backPage, PageAnimator.Type.FLIP, PageAnimator.Direction.REVERSED);
    _controller.termsAccepted(_nextPageProvider, _kit);

    // The back reference is cleared after it has been shown, so the disposed page no longer holds
    // it.
    _backPage = null;
    dispose();
  }

  @Override
  protected PageAnimator.Type getOnClickBackAnimation() {
    return PageAnimator.Type.FLIP;
  }

  @Override
  public boolean isInterruptable() {
    return false;
  }
}
