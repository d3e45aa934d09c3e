package com.crashlytics.tools.ide.app;

import java.util.EnumSet;

/**
 * Base AppPage for a controller page that has a back button.
 */
public abstract class BackButtonAppPage extends AppPage {

  /**
   * The page to show when the back button is clicked.
   */
  protected AppPage _backPage;

  /**
   * Whether the current page is disposed when navigating back. Some pages keep themselves alive
   * when going back, so this can be turned off.
   */
  private boolean _disposeOnBack;

  /**
   * Back navigation disposes this page by default.
   */
  public BackButtonAppPage(AppPage backPage, String id, EnumSet<PageConfig> config) {
    this(backPage, id, config, true);
  }

  /**
   * Pass disposeOnBack as false to keep this page alive after the back button shows the previous
   * page.
   */
  public BackButtonAppPage(AppPage backPage, String id, EnumSet<PageConfig> config, boolean disposeOnBack) {
    super(backPage.getCrashlyticsWindow(), id, config);
    _backPage = backPage;
    setBackEnabled(true);
    _disposeOnBack = disposeOnBack;
  }

  @Override
  protected void onClickBack() {
    showPage(_backPage, getOnClickBackAnimation(), getOnClickBackAnimationDirection());
    // Cleared after showing it so that the dispose() below does not also dispose the page just
    // shown.
    _backPage = null;
    if(_disposeOnBack) {
      dispose();
    }
  }

  protected AnimationType getOnClickBackAnimation() {
    return AnimationType.SLIDE;
  }

  protected AnimationDirection getOnClickBackAnimationDirection() {
    return AnimationDirection.REVERSED;
  }

  /**
   * Disposing a page still holding its back page disposes that page too, so the whole chain
   * beneath it is torn down.
   */
  @Override
  protected void dispose() {
    if(_backPage != null) {
      _backPage.dispose();
      _backPage = null;
    }
    super.dispose();
  }
}
