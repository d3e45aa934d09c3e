package com.crashlytics.tools.ide.android;

import com.crashlytics.api.App;
import com.crashlytics.tools.utils.Callback;

import java.awt.Image;
import java.util.List;

public interface DataService {

  void getIcon(App app, Callback<Image> callback);

  void getApps(Callback<List<App>> appsCallback);

}
