/*
 * Fetches the feature list for one version of a kit in the background and hands it to registered
 * listeners on the Swing event thread. doInBackground queries the feature API with the kit's
 * service id and version, and turns a missing result or an I/O failure into an empty array. done
 * passes that array to every listener, unless the worker was cancelled or the fetch threw.
 * Listeners added after done has run are never notified.
 */
package com.crashlytics.tools.ide.controller;

import com.crashlytics.api.KitFeatureApi;
import com.crashlytics.api.KitFeaturesDetail;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.Kit;
import com.google.common.base.Function;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class KitFeaturesWorker extends SwingWorker<KitFeaturesDetail.Feature[], Void> {

    /**
     * A shared empty result, so listeners get an empty array rather than null when no details come
     * back.
     */
    private static final KitFeaturesDetail.Feature[] NO_FEATURES = new KitFeaturesDetail.Feature[0];

    /**
     * The copy-on-write list lets listeners be added or removed while done is iterating over it.
     */
    private final List<KitFeaturesWorkerListener> _listeners = new CopyOnWriteArrayList<KitFeaturesWorkerListener>();
    private final KitFeatureApi _kitFeatureApi;
    private final Kit _kit;

    public KitFeaturesWorker(KitFeatureApi kitFeatureApi, Kit kit) {
        _kitFeatureApi = kitFeatureApi;
        _kit = kit;
    }

    public void addKitFeaturesWorkerListener(KitFeaturesWorkerListener listener) {
        if (listener != null) {
            _listeners.add(listener);
        }
    }

    public void removeKitFeaturesWorkerListener(KitFeaturesWorkerListener listener) {
        if (listener != null) {
            _listeners.remove(listener);
        }
    }

    @Override
    protected KitFeaturesDetail.Feature[] doInBackground() throws Exception {
        Optional<KitFeaturesDetail> kitFeatureDetail = Optional.absent();
        try {
            // A kit without a version throws here. Only IOException is caught below, so done logs
            // this as an ExecutionException and notifies no listener.
            if (!_kit.getVersion().isPresent()) {
                throw new IllegalStateException("Unexpectedly, this kit does not have a version");
            }

            kitFeatureDetail = _kitFeatureApi.getAvailableFeaturesForKit(_kit.getKitServiceId(), _kit.getVersion().get());
        } catch (IOException e) {
            DeveloperTools.logE("IO Exception while retrieving Kit features for " + _kit, e);
        }

        return kitFeatureDetail.transform(new Function<KitFeaturesDetail, KitFeaturesDetail.Feature[]>() {
            @Override
            public KitFeaturesDetail.Feature[] apply(KitFeaturesDetail kitFeaturesDetail) {
                return kitFeaturesDetail.features;
            }
        }).or(NO_FEATURES);
    }

    @Override
    protected void done() {
        // A cancelled worker notifies no one.
        if (!isCancelled()) {
            try {
                KitFeaturesDetail.Feature[] kitFeatures = get();
                fireKitFeaturesRetrieved(kitFeatures);
            } catch (InterruptedException e) {
                DeveloperTools.logE("Interrupted while retrieving Kit features for " + _kit, e);
            } catch (ExecutionException e) {
                DeveloperTools.logE("Failed to retrieve Kit features for " + _kit, e);
            }
        }
    }

    private void fireKitFeaturesRetrieved(final KitFeaturesDetail.Feature[] features) {
        for (KitFeaturesWorkerListener listener : _listeners) {
            listener.onKitFeaturesRetrieved(features);
        }
    }

    public static interface KitFeaturesWorkerListener {
        void onKitFeaturesRetrieved(KitFeaturesDetail.Feature[] features);
    }

}
