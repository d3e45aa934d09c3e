package com.crashlytics.tools.android;

import com.google.common.base.Optional;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;

/**
 * Downloads, keeps and shows the plugin's release notes and those of kit updates, under
 * "&lt;data dir&gt;/releaseNotes". Whether the user has an unseen update is kept by the subclass.
 */
public abstract class ReleaseNotesManager {
  private static final String RELEASE_NOTES_DIR = "releaseNotes";
  private static final String CURRENT_NOTES = "pluginReleaseNotes.html";
  private static final String DOWNLOADED_NOTES = "pluginReleaseNotes.download";
  private static final String KIT_NOTES_DIR = "kits";
  private static final int TIMEOUT_MS = 10000;

  private final File _releaseNotesDir;
  private final List<ReleaseNotesListener> _listeners = new CopyOnWriteArrayList<ReleaseNotesListener>();

  public ReleaseNotesManager(File dataDir) {
    _releaseNotesDir = new File(dataDir, RELEASE_NOTES_DIR);
    _releaseNotesDir.mkdirs();
  }

  public abstract String getReleaseNotesUrl();

  /**
   * The class-path resource shown when no notes were downloaded.
   */
  public abstract String getBuiltInReleaseNotesPath();

  public abstract boolean hasReleaseNotesUpdate();

  public abstract void setHasReleaseNotesUpdate(boolean hasUpdate);

  public File getReleaseNotesDir() {
    return _releaseNotesDir;
  }

  public void addReleaseNotesListener(ReleaseNotesListener listener) {
    _listeners.add(listener);
  }

  /**
   * Downloads the plugin's release notes; they are taken in on commit.
   *
   * @return the staged notes, or absent when the download failed.
   */
  public Optional<StageableReleaseNotes> downloadPluginReleaseNotes() {
    File downloaded = new File(_releaseNotesDir, DOWNLOADED_NOTES);
    if (!download(getReleaseNotesUrl(), downloaded)) {
      return Optional.absent();
    }
    return Optional.of(new StageableReleaseNotes(this, Optional.of(downloaded)));
  }

  /**
   * Downloads the notes of a kit version, shown after the plugin's notes. They sit beside the
   * plugin's notes on the download host: "kits/&lt;kit&gt;/&lt;version&gt;.html".
   */
  public boolean downloadKitReleaseNotes(String kitServiceId, String version) {
    String url = getReleaseNotesUrl();
    url = url.substring(0, url.lastIndexOf('/') + 1) + KIT_NOTES_DIR + "/" + kitServiceId + "/" + version + ".html";
    File kitNotes = new File(new File(_releaseNotesDir, KIT_NOTES_DIR), kitServiceId + "-" + version + ".html");
    return kitNotes.exists() || download(url, kitNotes);
  }

  private boolean download(String url, File target) {
    try {
      FileUtils.copyURLToFile(new URL(url), target, TIMEOUT_MS, TIMEOUT_MS);
      return true;
    } catch (IOException e) {
      DeveloperTools.logW("Crashlytics could not download release notes from " + url, e);
      FileUtils.deleteQuietly(target);
      return false;
    }
  }

  /**
   * Takes in plugin notes downloaded earlier, if any.
   *
   * @return true when they differ from the current notes (an update is then marked).
   */
  public boolean commitDownloadedReleaseNotes() throws IOException {
    File downloaded = new File(_releaseNotesDir, DOWNLOADED_NOTES);
    return downloaded.exists() && commit(downloaded);
  }

  boolean commit(File downloaded) throws IOException {
    File current = new File(_releaseNotesDir, CURRENT_NOTES);
    if (current.exists() && FileUtils.contentEquals(current, downloaded)) {
      FileUtils.deleteQuietly(downloaded);
      return false;
    }
    FileUtils.copyFile(downloaded, current);
    FileUtils.deleteQuietly(downloaded);
    setHasReleaseNotesUpdate(true);
    StageableReleaseNotes notes = getKitAndPluginReleaseNotes();
    for (ReleaseNotesListener listener : _listeners) {
      listener.releaseNotesUpdated(notes);
    }
    return true;
  }

  /**
   * The current plugin notes followed by the downloaded kit notes.
   */
  public StageableReleaseNotes getKitAndPluginReleaseNotes() {
    return new StageableReleaseNotes(this, Optional.<File>absent());
  }

  /**
   * Tells the listeners of an update found in an earlier session.
   */
  public void notifyAboutInitialReleaseNotesAvailability() {
    if (hasReleaseNotesUpdate()) {
      StageableReleaseNotes notes = getKitAndPluginReleaseNotes();
      for (ReleaseNotesListener listener : _listeners) {
        listener.releaseNotesUpdated(notes);
      }
    }
  }

  InputStream openReleaseNotes(Optional<File> staged) throws IOException {
    if (staged.isPresent()) {
      return new FileInputStream(staged.get());
    }
    ByteArrayOutputStream html = new ByteArrayOutputStream();
    html.write(FileUtils.readFileToByteArray(new File(_releaseNotesDir, CURRENT_NOTES)));
    File[] kitNotes = new File(_releaseNotesDir, KIT_NOTES_DIR).listFiles();
    if (kitNotes != null) {
      Arrays.sort(kitNotes);
      for (File kitNote : kitNotes) {
        html.write(FileUtils.readFileToByteArray(kitNote));
      }
    }
    return new ByteArrayInputStream(html.toByteArray());
  }

  void clearUpdate(StageableReleaseNotes notes) {
    if (hasReleaseNotesUpdate()) {
      setHasReleaseNotesUpdate(false);
    }
    for (ReleaseNotesListener listener : _listeners) {
      listener.releaseNotesCleared(notes);
    }
  }
}
