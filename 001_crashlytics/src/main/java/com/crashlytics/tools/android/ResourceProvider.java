package com.crashlytics.tools.android;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the plugin's bundled resources (images, fonts, release notes, licences) by path.
 */
public interface ResourceProvider {
  InputStream getResourceStream(String path) throws IOException;
}
