/*
 * Lists Twitter features as clickable rows on a transparent panel, painting a dark background
 * image unless labs mode is on. Each row places its icon, title and description by absolute
 * coordinates. Hovering a row tints it, and a press followed by a release runs that feature's
 * selection action. getScrollableView wraps the panel in a CustomScrollPane on its first call and
 * returns the same pane afterwards.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.CustomScrollPane;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.TwitterFeature;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Collection;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class TwitterFeatureSelectionView extends JPanel {
  private static final BufferedImage BACKGROUND = Resources.createImage(
      "resources/Backgrounds/background.window.center.dark.png");
  private static final int ROW_WIDTH = 284;
  private static final int PADDING = 10;

  private static final int IMAGE_WIDTH = 55;
  private JScrollPane _scrollableView = null;

  /**
   * Plain data holder for one row; action is called with this same Feature when its row is
   * clicked.
   */
  public static class Feature {
    public TwitterFeature twitterFeature;
    public String image;
    public String title;
    public String description;
    public SelectionAction action;

    public Feature(TwitterFeature twitterFeature, String image, String title, String description, SelectionAction action) {
      this.twitterFeature = twitterFeature;
      this.image = image;
      this.title = title;
      this.description = description;
      this.action = action;
    }

    public interface SelectionAction {
      public void onSelected(Feature feature);
    }
  }

  public TwitterFeatureSelectionView(Collection<Feature> features) {
    // The panel's position and size are fixed here, so it relies on a parent without a layout
    // manager to keep these bounds.
    this.setBounds(19, 115, ROW_WIDTH, 324);
    this.setOpaque(false);
    // With two rows fixed, GridLayout derives the column count from the number of children: three
    // features give two rows of two columns, with one cell empty.
    this.setLayout(new GridLayout(2, 1));

    for (Feature feature : features){
      this.add(makeRow(feature));
    }
  }

  @Override
  public void paintComponent(Graphics g) {

    // The image is stretched to the panel's current size and drawn before the superclass paints,
    // so children appear over it; in labs mode nothing is drawn behind the rows.
    if (!DeveloperTools.isLabsEnabled()) {
      g.drawImage(BACKGROUND, 0, 0, getWidth(), getHeight(), null);
    }
    super.paintComponent(g);
  }

  public JScrollPane getScrollableView() {
    // Cached so repeated calls don't wrap the panel in a second scroll pane.
    if (_scrollableView != null) {
      return _scrollableView;
    }
    _scrollableView =  new CustomScrollPane(this);
    _scrollableView.setOpaque(false);
    return _scrollableView;
  }

  private static class Row extends JPanel {
    private static final float SELECTED_ALPHA = 0.5f;

    /**
     * Set while the pointer is inside the row and read by paintComponent to draw the hover tint.
     */
    private boolean _selected;

    public Row(String image, String title, String description, final Feature feature) {
      this.setLocation(0,0);

      setLayout(null);
      setOpaque(false);

      JLabel resized = makeImage(image);
      add(resized);

      // The title's x starts PADDING past the icon's right edge; for an icon 55 wide at x = 10
      // that is 75.
      JLabel titleLabel = makeFeatureTitle(title, resized.getX() + resized.getWidth() + PADDING, PADDING);
      this.add(titleLabel);

      // The description uses a fixed x of IMAGE_WIDTH + 20 = 75 and sits 5 pixels below the
      // title's bottom edge.
      JLabel descriptionLabel = makeFeatureDescription(description, IMAGE_WIDTH + 20, titleLabel.getY() + titleLabel.getHeight() + 5);
      this.add(descriptionLabel);

      addMouseListener(new MouseAdapter() {
        // Records that a press began on this row, so a release without a matching press is ignored
        // and each click fires the action once.
        private boolean _mouseDown = false;

        @Override
        public void mouseEntered(MouseEvent mouseEvent) {
          super.mouseEntered(mouseEvent);
          _selected = true;
          repaint();
        }

        @Override
        public void mouseExited(MouseEvent mouseEvent) {
          super.mouseExited(mouseEvent);
          _selected = false;
          repaint();
        }

        @Override
        public void mouseReleased(MouseEvent mouseEvent) {
          super.mouseReleased(mouseEvent);
          if (!_mouseDown) { return; }
          _mouseDown = false;

          feature.action.onSelected(feature);
        }

        @Override
        public void mousePressed(MouseEvent mouseEvent) {
          super.mousePressed(mouseEvent);
          _mouseDown = true;
        }
      });

      // The layout is null, so the row sizes itself: ROW_WIDTH wide and 20 pixels taller than the
      // icon.
      this.setSize(ROW_WIDTH, resized.getHeight() + 20);
    }

    @Override
    public void paintComponent(Graphics g) {
      // The fill uses the graphics' current colour at half opacity. The previous composite is
      // restored afterwards so later painting is not drawn translucent.
      if (_selected) {
        Graphics2D g2d = (Graphics2D) g;
        Composite oldComposite = g2d.getComposite();
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, SELECTED_ALPHA));
        g2d.fillRect(0, 0, getWidth(), getHeight());
        g2d.setComposite(oldComposite);
      }
    }
  }

  private static JPanel makeRow(Feature feature) {
    return new Row(feature.image, feature.title, feature.description, feature);
  }

  private static JLabel makeFeatureTitle(String prettyName, int xOffset, int yOffset) {
    return makeLabel(prettyName, xOffset, yOffset, UiConstants.COLOR_TEXT_ACTIVE.brighter(), UiConstants.TWITTER_TITLE_FONT);
  }

  private static JLabel makeFeatureDescription(String description, int xOffset, int yOffset) {
    return makeLabel(description, xOffset, yOffset, UiConstants.COLOR_TEXT_SECONDARY, UiConstants.TWITTER_DESCRIPTION_FONT);
  }

  /**
   * Labels are sized to their preferred size because the rows use no layout manager and would
   * otherwise give them zero size.
   */
  private static JLabel makeLabel(String caption, int xOffset, int yOffset,
                                  Color color,Font font) {
    final JLabel label = new JLabel(caption);
    label.setForeground(color);
    label.setFont(font);
    label.setLocation(xOffset, yOffset);
    label.setSize(label.getPreferredSize());
    label.setOpaque(false);
    label.setBounds(xOffset, yOffset, label.getWidth(), label.getHeight());

    return label;
  }

  private static JLabel makeImage(String image){
    final BufferedImage images = Resources.createImage(image);
    // The icon is placed at (PADDING, 5) and sized to its preferred size; the row uses its bounds
    // to place the title and to set its own height.
    final JLabel icon = new JLabel(new ImageIcon(UiUtils.getScaledImage(images, IMAGE_WIDTH, 0, 1.0f)));

    icon.setOpaque(false);
    icon.setLocation(PADDING, 5);
    icon.setSize(icon.getPreferredSize());

    return icon;
  }

}
