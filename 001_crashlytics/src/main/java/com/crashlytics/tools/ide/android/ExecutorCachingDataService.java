/*
 * Serves app icons, icons from URLs and the app list asynchronously. Each request runs on a cached
 * thread pool and passes its result, possibly null, to the caller's callback on a pool thread.
 * Icons are memoized in concurrent maps, so repeat requests skip loading. Failed loads are not
 * cached and are tried again next time.
 */
package com.crashlytics.tools.ide.android;

import com.crashlytics.api.App;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.Callback;
import com.crashlytics.tools.utils.NamedThreadBuilder;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class ExecutorCachingDataService implements DataService {
  WebApi _api;

  /**
   * This cache is keyed by the App object itself, so hits depend on App's equals and hashCode.
   */
  Map<App, Image> _iconsPerApp = new ConcurrentHashMap<App, Image>();

  /**
   * Keyed by the URL's text: URL.equals would resolve host names.
   */
  Map<String, Image> _iconsPerUrl = new ConcurrentHashMap<String, Image>();

  ExecutorService _executor = Executors
      .newCachedThreadPool(new NamedThreadBuilder("Caching Service"));

  public ExecutorCachingDataService(WebApi api) {
    this._api = api;
  }

  public void getIcon(final App app, final Callback<Image> callback) {
    _executor.submit(new Runnable() {
      public void run() {
        // Two concurrent requests for the same uncached app may both load it; the later put just
        // replaces the entry.
        Image icon = _iconsPerApp.get(app);
        if (icon == null) {
          icon = app.getIconImageOrNull();
          // ConcurrentHashMap rejects null values
          if (icon != null) {
            _iconsPerApp.put(app, icon);
          }
        }
        callback.call(icon);
      }
    });
  }

  public void getIcon(final URL iconUrl, final Callback<Image> callback) {
    _executor.submit(new Runnable() {
      public void run() {
        Image icon = _iconsPerUrl.get(iconUrl.toString());
        if (icon == null) {
          try {
            icon = ImageIO.read(iconUrl);
          } catch (IOException e) {
            // A read failure is logged and leaves icon null, so the callback still runs, with
            // null. ImageIO.read also returns null when no reader recognises the data.
            DeveloperTools.logW("Crashlytics could not load the icon at " + iconUrl, e);
          }
          // ConcurrentHashMap rejects null values
          if (icon != null) {
            _iconsPerUrl.put(iconUrl.toString(), icon);
          }
        }
        callback.call(icon);
      }
    });
  }

  public void shutdown() {
    // Requests already submitted still run; only new submissions are refused.
    _executor.shutdown();
  }

  public void getApps(final Callback<List<App>> callback) {
    _executor.submit(new Runnable() {

      public void run() {
        try {
          // Both handled failures pass null to the callback, so callers must treat null as no app
          // list.
          List<App> apps = _api.getApps(false);
          callback.call(apps);
        } catch(IOException e) {
          DeveloperTools.logW("Crashlytics was unable to read apps", e);
          callback.call(null);
        } catch (AuthenticationException e) {
          DeveloperTools.logW("Crashlytics authentication failed.", e);
          callback.call(null);
        }
      }
    });
  }


}
