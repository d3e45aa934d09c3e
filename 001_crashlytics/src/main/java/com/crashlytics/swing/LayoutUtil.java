/*
 * Static helpers that build transparent JPanels and arrange components in them. They cover header
 * titles, back/next button rows, and MigBoxLayout rows or columns where flexible spacers push
 * fixed-size components to the right or to the center. Most helpers start from
 * createTransparentPanel, so the parent's background shows through.
 */
package com.crashlytics.swing;

import com.google.common.base.Optional;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Collection of utils for laying out the app.
 */
public class LayoutUtil {
  /** Creates a title label for a panel header */
  public static JLabel createTitleLabel(String title) {
    JLabel titleLabel = new JLabel(title);
    titleLabel.setFont(UiConstants.TITLE_FONT);
    titleLabel.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    titleLabel.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));

    return titleLabel;
  }

  public static JPanel createPageNavButtonPanel(
      Optional<JButton> optionalBackButton,
      Optional<JButton> optionalNextButton) {
    JPanel buttonPanel = createTransparentPanel(new BorderLayout());
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));
    // A height of 65 is the 29-pixel button height plus the 18-pixel top and bottom borders.
    buttonPanel.setPreferredSize(new Dimension(52, 65));

    // Either button may be absent, which leaves that side of the BorderLayout empty. Each button
    // sits in a FlowLayout wrapper so that it keeps its 52x29 preferred size instead of taking the
    // slot's full height.
    if (optionalBackButton.isPresent()) {
      JButton backButton = optionalBackButton.get();
      backButton.setPreferredSize(
          new Dimension(52, 29));

      JPanel backButtonWrapper = createTransparentPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      backButtonWrapper.add(backButton);
      buttonPanel.add(backButtonWrapper, BorderLayout.WEST);
    }

    if (optionalNextButton.isPresent()) {
      JButton nextButton = optionalNextButton.get();
      nextButton.setPreferredSize(
          new Dimension(52, 29));

      JPanel nextButtonWrapper = createTransparentPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
      nextButtonWrapper.add(nextButton);
      buttonPanel.add(nextButtonWrapper, BorderLayout.EAST);
    }

    return buttonPanel;
  }

  public static JComponent alignRight(Component... components) {
    JPanel container = createTransparentPanel();
    container.setLayout(MigBoxLayout.createXAxisLayout());

    // A single leading flexible spacer takes all free space, so the fixed-width components end at
    // the right edge; with no components the row holds only the spacer.
    container.add(createHorizontalSpacer(), MigBoxLayout.FLEXIBLE);

    for (Component component : components) {
      container.add(component, MigBoxLayout.FIX_X);
    }

    return container;
  }

  public static Component centerHorizontally(Component... components) {
    JPanel container = createTransparentPanel();
    container.setLayout(MigBoxLayout.createXAxisLayout());

    // Flexible spacers on both sides share the free space, which centers the fixed-width
    // components between them.
    container.add(createHorizontalSpacer(), MigBoxLayout.FLEXIBLE);

    for (Component component : components) {
      container.add(component, MigBoxLayout.FIX_X);
    }
    container.add(createHorizontalSpacer(), MigBoxLayout.FLEXIBLE);

    return container;
  }

  public static Component centerVertically(Component... components) {
    JPanel container = createTransparentPanel();
    container.setLayout(MigBoxLayout.createYAxisLayout());

    // Same as centerHorizontally but on the Y axis, with spacers above and below and FIX_Y for the
    // components.
    container.add(createVerticalSpacer(), MigBoxLayout.FLEXIBLE);

    for (Component component : components) {
      container.add(component, MigBoxLayout.FIX_Y);
    }
    container.add(createVerticalSpacer(), MigBoxLayout.FLEXIBLE);

    return container;
  }

  /**
   * Filler that the row helpers add with MigBoxLayout.FLEXIBLE.
   */
  public static Component createHorizontalSpacer() {
    JPanel spacer = createTransparentPanel();
    spacer.setSize(new Dimension(Integer.MAX_VALUE, 1));
    return spacer;
  }

  public static Component createVerticalSpacer() {
    JPanel spacer = createTransparentPanel();
    spacer.setSize(new Dimension(1, Integer.MAX_VALUE));
    return spacer;
  }

  public static JPanel createTransparentPanel() {
    // A null layout manager; the helpers here call setLayout with a MigBoxLayout right after.
    return createTransparentPanel(null);
  }

  /** Creates a JPanel with a transparent background. */
  public static JPanel createTransparentPanel(LayoutManager layout) {
    JPanel transparentPanel = new JPanel(layout);
    transparentPanel.setOpaque(false);
    return transparentPanel;
  }

  public static JComponent createExpandingSquare(final Color color) {
    // Fills its whole current bounds with the given color. Its 1x1 preferred and minimum sizes let
    // the layout grow it to whatever space it is given.
    JPanel linePanel = new JPanel(null) {
      @Override protected void paintComponent(Graphics g) {
        g.setColor(color);
        g.fillRect(0, 0, getWidth(), getHeight());
      }
    };

    linePanel.setOpaque(true);
    linePanel.setPreferredSize(new Dimension(1, 1));
    linePanel.setMinimumSize(new Dimension(1, 1));

    return linePanel;
  }

  /**
   * A transparent column using MigBoxLayout with the given vertical gap between children.
   */
  public static JPanel createYAxisMigBoxPanel(int yGap) {
    JPanel jPanel = createTransparentPanel();
    jPanel.setLayout(MigBoxLayout.createYAxisLayout(yGap));
    return jPanel;
  }
}
