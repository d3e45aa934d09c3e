package com.crashlytics.tools.ide.android;

import com.crashlytics.api.App;
import com.crashlytics.tools.utils.Callback;

import java.awt.Image;
import java.net.URL;
import java.util.List;

public interface DataService {

  void getIcon(App app, Callback<Image> callback);

  /**
   * Loads the image at the URL off the calling thread; the callback gets null when it can't be read.
   */
  void getIcon(URL iconUrl, Callback<Image> callback);

  void getApps(Callback<List<App>> appsCallback);

}
