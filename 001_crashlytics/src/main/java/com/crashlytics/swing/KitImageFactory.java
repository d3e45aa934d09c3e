/*
 * Builds a header label that shows the kit's full image, or returns absent when the kit has no
 * image path. The same icon is set as the disabled icon, so the label looks the same when it is
 * disabled.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.ide.app.Resources;
import com.google.common.base.Optional;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class KitImageFactory {

  public static Optional<JLabel> getKitImageHeader(Kit selectedKit) {
    JLabel kitTitleLabel;

    if (!selectedKit.getFullImagePath().isPresent()) {
      return Optional.absent();
    } else {
      ImageIcon kitImage =  Resources.createIcon(selectedKit.getFullImagePath().get());
      kitTitleLabel = new JLabel();
      kitTitleLabel.setIcon(kitImage);
      kitTitleLabel.setDisabledIcon(kitImage);
    }

    return Optional.of(kitTitleLabel);
  }
}
