package com.crashlytics.tools.android;

import com.crashlytics.tools.bootstrap.UpdateFinder;

/**
 * Which plugin build to look for updates of: the host platform and the release channel.
 */
public class UpdateId {

  public enum Platform {
    AS(UpdateFinder.PLATFORM_AS),
    IJ(UpdateFinder.PLATFORM_IJ);

    /** The platform name the update service knows. */
    public final String id;

    Platform(String id) {
      this.id = id;
    }
  }

  public enum Channel {
    RELEASE(""),
    LABS(UpdateFinder.LABS_ID);

    /** Appended to the product id to name the channel's builds. */
    public final String suffix;

    Channel(String suffix) {
      this.suffix = suffix;
    }

    public static Channel get(boolean labsEnabled) {
      return labsEnabled ? LABS : RELEASE;
    }
  }

  public final Channel channel;
  public final Platform platform;

  private UpdateId(Channel channel, Platform platform) {
    this.channel = channel;
    this.platform = platform;
  }

  public static UpdateId create(Channel channel, Platform platform) {
    return new UpdateId(channel, platform);
  }
}
