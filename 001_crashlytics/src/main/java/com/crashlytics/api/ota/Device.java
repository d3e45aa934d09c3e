package com.crashlytics.api.ota;

import org.json.simple.JSONObject;

/**
 * A tester's device, as the release JSON lists it. uiIdiom is "phone" or "tablet".
 */
public class Device {

  public final String uiIdiom;
  public final String name;
  public final String manufacturer;
  public final String model;
  public final String osVersion;

  public Device(final JSONObject jsonObject) {
    uiIdiom = (String) jsonObject.get("ui_idiom");
    name = (String) jsonObject.get("name");
    manufacturer = (String) jsonObject.get("manufacturer");
    model = (String) jsonObject.get("model");
    osVersion = (String) jsonObject.get("os_version");
  }
}
