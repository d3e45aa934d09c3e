/*
 * Computes a status for each available kit in one IDE project and organization, using a chain of
 * SwingWorkers, and pushes the results to registered listeners. restart cancels any running
 * workers and then fetches the available kit list. When that fetch finishes on the event thread,
 * it notifies listeners, publishes first statuses and starts two more workers: an
 * onboarding-change check and an installed-kit lookup against the web API. Each of these stores
 * its result in a shared field and rebuilds the combined status map from all three fields, so
 * statuses sharpen as results arrive.
 */
package com.crashlytics.tools.ide.controller;

import com.crashlytics.api.App;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.KitAccount;
import com.crashlytics.api.Organization;
import com.crashlytics.api.WebApi;
import com.crashlytics.swing.ProgressUpdater;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.HasChange;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.Onboarder;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.android.onboard.RequiresChanges;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.crashlytics.tools.ide.app.KitStatus;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

public class KitStatusFetcher {

  private final AndroidIde<IdeProject> _ide;
  private final IdeProject _project;
  private final Organization _organization;
  /**
   * Onboarding result per kit; a kit absent from this map is reported as CHECKING by getKitStatus,
   * so it starts empty until the onboarding worker finishes.
   */
  private Map<Kit, RequiresChanges> _kitOnboardingStatus = new HashMap<>();
  /**
   * Also serves as a cache: when non-empty, FetchAvailableKitsWorker returns it instead of asking
   * the kit provider again, and its done() may replace this reference with a new list.
   */
  private List<Kit> _availableKits = new LinkedList<>();

  /**
   * Backend identifiers of kits installed on the organization's apps matching this project, as
   * filled in by fetchInstalledKits.
   */
  private Set<String> _installedKitBackendIdentifiers = new HashSet<>();

  private FetchAvailableKitsWorker _availableKitsWorker = null;
  private FetchOnboardingWorker _onboardingWorker = null;
  private FetchInstalledWorker _installedWorker = null;
  /**
   * Assigned only by notifyKitStatusesUpdated, which replaces the whole map rather than mutating
   * it.
   */
  private Map<Kit, KitStatus> _kitStatuses;

  /**
   * A copy-on-write list lets listeners be added or removed while a notify loop is iterating,
   * without a ConcurrentModificationException.
   */
  private final CopyOnWriteArrayList<KitStatusListener> _listeners = new CopyOnWriteArrayList<>();

  public KitStatusFetcher(final AndroidIde<IdeProject> ide, final IdeProject project,
      final Organization organization) {
    _ide = ide;
    _project = project;
    _organization = organization;
  }

  /**
   * Returns absent when the last status computation did not include this kit.
   */
  public Optional<KitStatus> getStatusForKit(final Kit kit) {
    return Optional.<KitStatus>fromNullable(_kitStatuses.get(kit));
  }

  public boolean addListener(final KitStatusListener listener) {
    return _listeners.add(listener);
  }

  public boolean removeListener(final KitStatusListener listener) {
    return _listeners.remove(listener);
  }

  public void dispose() {
    cancelWorkers();
  }

  public void restart() {
    // A cancelled SwingWorker reports isDone() as true, so after cancelWorkers the check below
    // passes and a fresh available-kits fetch starts.
    cancelWorkers();

    if (_availableKitsWorker == null || _availableKitsWorker.isDone()) {
      _availableKitsWorker = new FetchAvailableKitsWorker(_availableKits);
      _availableKitsWorker.execute();
    }
  }

  /*
   * Note: This uses a synchronous call to kickoff the Onboarder.
   */
  private RequiresChanges fetchKitRequiresChanges(final Kit kit) {
    // Runs synchronously and is called from FetchOnboardingWorker's background thread, so it
    // blocks only that worker and not the event thread.
    final Optional<Onboarder> onboarder = _ide.getOnboarder(_project, _organization, kit,
        Optional.<KitAccount>absent(), ProgressUpdater.createEmptyProgressCallback());

    if (!onboarder.isPresent()) {
      DeveloperTools
          .logD("Could not create onboarder for " + kit.getPrettyName() + " kit");
      return RequiresChanges.UNKNOWN;
    }

    /*
     * If this is the latest Crashlytics version we need to check if the legacy kit is installed.
     * If it is, then we require an upgrade.
     */
    if (kit.isSameArtifact(OnboardingConstants.CRASHLYTICS_KIT)) {
      // For example, a legacy version "1.4.0" or "0.9" returns UPGRADE before any code changes are
      // checked, while "2.0.0" or an absent version falls through.
      final Optional<String> version =
          _project.installedKitVersion(OnboardingConstants.LEGACY_CRASHLYTICS_KIT);
      if (version.isPresent() && (version.get().startsWith("1.")
          || version.get().startsWith("0."))) {
        return RequiresChanges.UPGRADE;
      }
    }

    List<CodeChange> changes;
    try {
      changes = onboarder.get().getCodeChanges();
    } catch (final OnboardException e) {
      DeveloperTools.logE("Crashlytics could not onboard this kit.", e);
      return RequiresChanges.UNKNOWN;
    }
    DeveloperTools.logD("Changes for " + kit.getPrettyName() + ":");
    for (final CodeChange codeChange : changes) {
      DeveloperTools.logD(codeChange.toString());
    }
    // Worry about the worst first!
    switch (HasChange.ChangePriority.getMax(changes)) {
      case FORCED_UPGRADE:
        return RequiresChanges.UPGRADE;

      case UPDATE:
        return RequiresChanges.UPDATE;

      case NEW:
        return RequiresChanges.YES;

      default:
        return RequiresChanges.NO;
    }
  }

  /**
   * cancel(false) does not interrupt a running doInBackground; instead each worker's done() checks
   * isCancelled and returns early, so stale results never reach the shared fields.
   */
  private void cancelWorkers() {

    if (_availableKitsWorker != null) {
      _availableKitsWorker.cancel(false);
    }
    if (_onboardingWorker != null) {
      _onboardingWorker.cancel(false);
    }
    if (_installedWorker != null) {
      _installedWorker.cancel(false);
    }
  }

  private void startOnboardingStatusWorker(final List<Kit> possibleKits) {
    // A second onboarding check is not started while one is still running, so a call made during a
    // run is dropped rather than queued.
    if (_onboardingWorker == null || _onboardingWorker.isDone()) {
      _onboardingWorker = new FetchOnboardingWorker(possibleKits);
      _onboardingWorker.execute();
    }
  }

  private void startInstalledWorker() {
    if (_installedWorker == null || _installedWorker.isDone()) {
      _installedWorker = new FetchInstalledWorker();
      _installedWorker.execute();
    }
  }

  /**
   * Retrieve the kits installed for the currently selected project.
   */
  private Set<String> fetchInstalledKits()
      throws AuthenticationException, IOException {
    // Authentication and I/O failures propagate out to FetchInstalledWorker, where they arrive
    // wrapped in an ExecutionException.
    final WebApi api = DeveloperTools.getWebApi();

    final List<App> apps = api.getApps(_organization, true);
    final List<App> matchingApps = App.getMatchingApps(_project.getId(), apps);
    final Set<String> installedKits = new HashSet<>();
    for (final App app : matchingApps) {
      for (final String kitIdentifier : app.getKitBackendIdentifiers()) {
        installedKits.add(kitIdentifier);
        /**
         * If twitter is installed then digits is also installed.
         */
        if (kitIdentifier.equals(OnboardingConstants.TWITTER_KIT.getBackendIdentifier())) {
          installedKits.add(OnboardingConstants.DIGITS_KIT.getBackendIdentifier());
        }
      }
    }

    return installedKits;
  }

  private void notifyAvailableKitsUpdated(final LinkedList<Kit> kits) {
    for (final KitStatusListener listener : _listeners) {
      listener.onAvailableKitsUpdated(kits);
    }
  }

  private void notifyKitStatusesUpdated() {
    // The first upgrading kit follows _availableKits order: with kits [A, B, C] where B and C need
    // an upgrade, B is reported.
    final Map<Kit, KitStatus> kitStatuses = new HashMap<>();
    Optional<Kit> firstUpgradingKit = Optional.absent();
    for (final Kit k : _availableKits) {
      final KitStatus status = getKitStatus(k, _kitOnboardingStatus, _installedKitBackendIdentifiers);
      kitStatuses.put(k, status);
      if (!firstUpgradingKit.isPresent() && status.equals(KitStatus.REQUIRES_UPGRADE)) {
        firstUpgradingKit = Optional.of(k);
      }
    }
    // The field is replaced before listeners run, so getStatusForKit called from a callback sees
    // the new statuses.
    _kitStatuses = kitStatuses;

    for (final KitStatusListener listener : _listeners) {
      listener.onKitStatusesUpdated(firstUpgradingKit, kitStatuses);
    }
  }

  private void notifyStatusFetchError(final ExecutionException e) {
    for (final KitStatusListener listener : _listeners) {
      listener.onStatusFetchError(e);
    }
  }

  public interface KitStatusListener {

    public void onAvailableKitsUpdated(final List<Kit> kits);

    public void onKitStatusesUpdated(final Optional<Kit> mostPriorityUpgradingKit, final Map<Kit, KitStatus> kitStatuses);

    public void onStatusFetchError(final Exception e);

  }

  private class FetchAvailableKitsWorker extends SwingWorker<List<Kit>, Void> {

    private final List<Kit> _currentlyAvailableKits;

    public FetchAvailableKitsWorker(final List<Kit> availableKits) {
      _currentlyAvailableKits = availableKits;
    }

    @Override
    protected List<Kit> doInBackground() throws InterruptedException, ExecutionException {
      // An empty list means nothing is cached yet, so the provider is asked and this background
      // thread blocks on its Future.
      if (_currentlyAvailableKits.isEmpty()) {
        final Future<List<Kit>> worker = _ide.getKitProvider().fetchAvailableKits();
        return worker.get();
      } else {
        return _currentlyAvailableKits;
      }
    }

    @Override
    protected void done() {
      if (isCancelled()) {
        return;
      }

      try {
        final LinkedList<Kit> newAvailableKits = new LinkedList<>(get());
        // Listeners are notified when the list changed, and also whenever it is empty, even if it
        // was empty before.
        if (!Iterables.elementsEqual(newAvailableKits, _availableKits) ||
            newAvailableKits.isEmpty()) {
          _availableKits = newAvailableKits;
          notifyAvailableKitsUpdated(newAvailableKits);
        }
      } catch (InterruptedException e) {
        DeveloperTools.logW("Crashlytics encountered an Interruption.", e);
      } catch (ExecutionException e) {
        DeveloperTools.logW(
            "Crashlytics encountered an exception while retrieving available kits.", e);
      }

      // Statuses are published even when the fetch failed, using the previous kit list and
      // whatever onboarding and install data is already held.
      notifyKitStatusesUpdated();

      // Both follow-up workers start only after the kit list is settled, because the onboarding
      // check iterates it and statuses are keyed by it.
      startOnboardingStatusWorker(_availableKits);
      startInstalledWorker();
    }
  }

  private class FetchInstalledWorker extends SwingWorker<Set<String>, Void> {

    private FetchInstalledWorker() {
    }

    @Override
    protected Set<String> doInBackground() throws Exception {
      return fetchInstalledKits();
    }

    @Override
    protected void done() {
      if (isCancelled()) {
        return;
      }

      try {
        // Of the failures caught here, only an authentication failure reaches listeners through
        // onStatusFetchError; the others are just logged.
        _installedKitBackendIdentifiers = get();
        notifyKitStatusesUpdated();
      } catch (final IllegalArgumentException e) {
        DeveloperTools.logW(
            "Crashlytics couldn't find " + _project + " in the current workspace", e);
      } catch (InterruptedException e) {
        DeveloperTools.logW("Crashlytics encountered an Interruption.", e);
      } catch (ExecutionException e) {
        if (e.getCause() instanceof AuthenticationException) {
          DeveloperTools.logW("Crashlytics was unable to authenticate.", e);
          notifyStatusFetchError(e);
        } else {
          DeveloperTools
              .logW("Crashlytics encountered an exception while retrieving twitter apps.", e);
        }
      }
    }

  }

  /**
   * Use the Onboarder to determine which Kits need to be updated or resolved.
   * It runs on a background thread.
   */
  private class FetchOnboardingWorker extends SwingWorker<Map<Kit, RequiresChanges>, Void> {

    private List<Kit> _possibleKits;

    private FetchOnboardingWorker(final List<Kit> possibleKits) {
      _possibleKits = possibleKits;
    }

    @Override
    protected Map<Kit, RequiresChanges> doInBackground() throws Exception {
      final Map<Kit, RequiresChanges> kitOnboardingStatus = new HashMap<>();

      for (final Kit kit : _possibleKits) {
        RequiresChanges requiresChanges = fetchKitRequiresChanges(kit);
        kitOnboardingStatus.put(kit, requiresChanges);

        // If the kit requires an update we'll eagerly download the
        // release notes in a background thread
        if (requiresChanges == RequiresChanges.UPDATE) {
          // The matching entry in _availableKits is looked up via indexOf (equals) to get its
          // version; -1 or an absent version skips the release-notes download.
          final int latestKitIndex = _availableKits.indexOf(kit);
          if (latestKitIndex != -1 && _availableKits.get(latestKitIndex).getVersion().isPresent()) {
            _ide.getReleaseNotesManager().downloadKitReleaseNotes(kit.getKitServiceId(),
                _availableKits.get(latestKitIndex).getVersion().get());
          }
        }
      }
      return kitOnboardingStatus;
    }

    @Override
    protected void done() {
      if (isCancelled()) {
        return;
      }

      try {
        // Update the displayed status for each kit
        _kitOnboardingStatus = get();
        notifyKitStatusesUpdated();
      } catch (InterruptedException e) {
        DeveloperTools.logW("Crashlytics encountered an Interruption.", e);
      } catch (ExecutionException e) {
        // Unlike FetchInstalledWorker, any failure in the onboarding check is reported to
        // listeners, not only authentication errors.
        notifyStatusFetchError(e);
      }
    }

  }

  /**
   * Combines the installed flag with the onboarding result; for example, a kit with no onboarding
   * entry yet is passed to KitStatus.getStatus as CHECKING.
   */
  private static KitStatus getKitStatus(final Kit kit, final Map<Kit, RequiresChanges> kitOnboardingStatus, final Set<String> installedBackendIdentifiers) {
    final RequiresChanges requiresChanges = Optional.fromNullable(
        kitOnboardingStatus.get(kit)).or(RequiresChanges.CHECKING);

    return KitStatus.getStatus(
        installedBackendIdentifiers.contains(kit.getBackendIdentifier()),
        requiresChanges);
  }

}
