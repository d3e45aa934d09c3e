/*
 * Lays out a vertical stack of feature rows, 10 pixels apart. Each row holds an image, a title, a
 * description and a Select button. Clicking Select calls the FeatureSelectionAction with that
 * row's feature. Rows are built in the order the collection gives them, and only the first gets
 * extra top padding.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.FlatButton;
import com.crashlytics.swing.JideBoxLayout;
import com.crashlytics.swing.LayoutUtil;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.tools.android.onboard.Feature;
import com.google.common.base.Optional;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class FeatureSelectionView extends JPanel {
  public static final int ROW_HEIGHT = 88;

  private static final int IMAGE_WIDTH = 90;
  private static final int IMAGE_BORDER_THICKNESS = 1;
  private static final int IMAGE_HEIGHT = 86;

  private final FeatureSelectionAction _action;

  public FeatureSelectionView(Collection<Feature> features, FeatureSelectionAction action) {
    super();
    setOpaque(false);
    setBorder(new EmptyBorder(0, 10, 0, 10));

    setLayout(new JideBoxLayout(this, JideBoxLayout.Y_AXIS, 10));

    int i = 0;
    for (Feature feature : features) {
      add(makeRow(i, feature), JideBoxLayout.FIX);
      ++i;
    }

    // The Select listeners read _action only when a button is clicked, so setting it after the
    // rows are built still reaches every row.
    _action = action;
  }

  private class Row extends JPanel {
    public Row(String imageFilename, String title, String description, final Feature feature) {
      super();

      JLabel titleLabel = new JLabel(title);
      titleLabel.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
      titleLabel.setFont(UiConstants.KIT_NAME_FONT);

      BrowserPane descriptionLabel = BrowserPane.buildWithLink(description, "Learn more...", Optional.<String>absent());
      // The description starts with the title's preferred size. The text panel's VARY slot in the
      // row then gives it the remaining width.
      descriptionLabel.setPreferredSize(titleLabel.getPreferredSize());
      descriptionLabel.setEditable(false);
      descriptionLabel.setOpaque(false);
      descriptionLabel.setCursor(Cursor.getDefaultCursor());

      JPanel textPanel = LayoutUtil.createTransparentPanel();
      textPanel.setLayout(new BorderLayout(0, 4));
      textPanel.add(titleLabel, BorderLayout.NORTH);
      textPanel.add(descriptionLabel, BorderLayout.CENTER);

      // Clicking goes through the enclosing view's _action, which is why Row is an inner class and
      // not a static one.
      JButton selectButton = createButton("Select");
      selectButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          _action.onSelected(feature);
        }
      });

      JPanel buttonPanel = LayoutUtil.createTransparentPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
      buttonPanel.add(selectButton);

      // Optional.of throws if the feature has no image name. Unlike the kit rows, the path is used
      // as given, with no switch to large images.
      Optional<JComponent> optionalImage = FeatureSelectionView.createImage(Optional.of(imageFilename));

      setOpaque(false);
      setLayout(new JideBoxLayout(this, JideBoxLayout.X_AXIS, 10));
      add(createImageWrapper(optionalImage), JideBoxLayout.FIX);
      add(textPanel, JideBoxLayout.VARY);
      add(buttonPanel, JideBoxLayout.FIX);
    }
  }

  public interface FeatureSelectionAction {
    void onSelected(Feature feature);
  }

  private static Optional<JComponent> createImage(Optional<String> filename) {
    if (!filename.isPresent()) {
      return Optional.absent();
    } else {
      JLabel image = new JLabel();
      ImageIcon imageIcon = Resources.createIcon(filename.get());
      image.setIcon(imageIcon);
      image.setDisabledIcon(imageIcon);

      return Optional.<JComponent>of(image);
    }
  }

  private JPanel makeRow(int index, Feature feature) {
    Row row = new Row(feature.getImage(), feature.getTitle(), feature.getDescription(), feature);

    // Hack: The first row has extra padding at the top
    if (index == 0) {
      row
          .setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
    }

    return row;
  }

  public static Component createImageWrapper(Optional<JComponent> image) {
    JPanel imageHolder = LayoutUtil.createTransparentPanel(new BorderLayout());
    // Only the preferred size is fixed, at 90x86, with a 1-pixel white line border drawn around
    // the image.
    imageHolder.setPreferredSize(new Dimension(IMAGE_WIDTH, IMAGE_HEIGHT));
    imageHolder.setBorder(BorderFactory.createLineBorder(Color.WHITE, IMAGE_BORDER_THICKNESS));
    if (image.isPresent()) {
      imageHolder.add(image.get(), BorderLayout.CENTER);
    }
    return imageHolder;
  }

  public static JButton createButton(String text) {
    FlatButton button = new FlatButton();
    button.setFont(UiConstants.KIT_STATUS_BUTTON_FONT);
    button.setText(text);
    // The button keeps the width its text needs, but its height is forced to 29, the same as the
    // kit row buttons.
    button.setPreferredSize(new Dimension(button.getPreferredSize().width, 29));
    return button;
  }
}
