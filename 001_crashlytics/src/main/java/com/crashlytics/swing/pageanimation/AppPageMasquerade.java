/*
 * Supplies an image that a page paints instead of its content.
 */
package com.crashlytics.swing.pageanimation;

import java.awt.image.BufferedImage;

public interface AppPageMasquerade {
    boolean getTransformChildrenOnly();
    BufferedImage computeTransformedImage();
}
