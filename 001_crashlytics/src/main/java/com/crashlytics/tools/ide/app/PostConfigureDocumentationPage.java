/*
 * Shows a kit's documentation (a title, an HTML body and a link) as one step of a page sequence,
 * between a back page and a provider for the next page. buildAppPageProvider decides whether the
 * step appears at all. Without a documentation descriptor it returns the next provider unchanged.
 * Otherwise it returns a provider that builds this page from the page current at transition time.
 * Pressing Next hands control to the stored provider, so this page never chooses its successor
 * itself.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.GoogleAnalyticsScreenView;
import com.crashlytics.api.Organization;
import com.crashlytics.swing.LayoutUtil;
import com.crashlytics.swing.LinkLabel;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.tools.android.onboard.DocumentationDescriptor;
import com.crashlytics.tools.android.onboard.Kit;
import com.google.common.base.Optional;

import java.awt.BorderLayout;
import java.util.EnumSet;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PostConfigureDocumentationPage extends BackButtonAppPage {
    private static final String ID = "PostConfigureBuildPropertiesPage";

    private AppPageProvider _next;
    private AppPage _back;
    private final Organization _org;

    public PostConfigureDocumentationPage(AppPage backPage, AppPageProvider next, DocumentationDescriptor docs, Organization org) {
        super(backPage, ID, EnumSet.of(PageConfig.BACK_BUTTON, PageConfig.NEXT_BUTTON, PageConfig.SMALL_RIBBON));

        _next = next;
        _back = backPage;
        _org = org;

        layoutComponents(docs);
    }

    public boolean isInterruptable() {
        return false;
    }

    /**
     * If the kit has no documentation, this page is skipped.
     */
    public static AppPageProvider buildAppPageProvider(final AppPageProvider nextPageProvider, Kit kit, final Organization org) {
        // The descriptor is read once, when the provider is built, and later transitions reuse it.
        final Optional<DocumentationDescriptor> docs = kit.getDocumentationDescriptor();
        if (!docs.isPresent()) {
            // With no documentation the caller gets the next provider itself, so the sequence goes
            // straight on as if this page did not exist.
            return nextPageProvider;
        }

        return new AppPageProvider() {
            @Override
            public void requestTransition(AppWindow window, AppPage currentPage, PageTransitionHandler pageHandler) {
                // The page that requests the transition becomes this page's back page and the
                // value passed on from Next.
                pageHandler.transition(new PostConfigureDocumentationPage(currentPage, nextPageProvider, docs.get(), org));
            }
        };
    }

    @Override
    public void onClickNext() {
        // Next stays disabled only while requestTransition runs on this thread and is re-enabled
        // as soon as the call returns.
        setNextEnabled(false);
        // The stored back page, not this page, is given as the current page. A page built by a
        // provider like the one above would therefore link back past this page to _back.
        _next.requestTransition(getCrashlyticsWindow(), _back, getTransitionHandler());
        setNextEnabled(true);
    }

    private void layoutComponents(DocumentationDescriptor docs) {
        setLayout(new BorderLayout());

        JLabel titleLabel = LayoutUtil.createTitleLabel(docs.title);
        titleLabel.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));

        JPanel contentPanel = LayoutUtil.createTransparentPanel(new BorderLayout());
        // The outer empty border insets the content by 18 px left and right. The inner matte
        // border draws 1 px separator lines above and below it.
        contentPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(0, 18, 0, 18),
            BorderFactory.createMatteBorder(1, 0, 1, 0, UiConstants.SEPARATOR_COLOR)
        ));

        // The body text is converted to left-aligned HTML so that the JLabel can wrap it over
        // several lines.
        JLabel body = new JLabel(UiUtils.toHtml(docs.body, "left"));
        body.setFont(UiConstants.DOC_BODY_FONT);
        body.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
        body.setOpaque(false);
        body.setBorder(BorderFactory.createEmptyBorder(18, 0, 0, 0));

        LinkLabel link = new LinkLabel(docs.linkTitle, docs.link, 0);
        link.setFont(UiConstants.INTRO_FONT);
        link.setOpaque(false);
        link.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));

        // The body sits at the top of the content panel and the link at the bottom, under the
        // title placed in the page's NORTH slot.
        contentPanel.add(body, BorderLayout.NORTH);
        contentPanel.add(link, BorderLayout.SOUTH);

        add(titleLabel, BorderLayout.NORTH);
        add(contentPanel, BorderLayout.CENTER);

        add(LayoutUtil.createPageNavButtonPanel(Optional.of(getBackButton()), Optional.of(getNextButton())), BorderLayout.SOUTH);
    }

    @Override
    public GoogleAnalyticsScreenView.Builder createScreenViewBuilder() {
        // Screen-view analytics for this page are tagged with the organization id passed in at
        // construction.
        return super.createScreenViewBuilder().organizationId(_org.getId());
    }
}
