/*
 * Blocks onboarding until the SDK manager reports an SDK for the API key. updateBuildSystem starts
 * a background check thread and waits on a one-shot latch. That thread either releases the latch
 * or asks the manager to update its cached SDK, sleeps one second and starts a fresh thread to
 * check again.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.SDKManager;

import java.util.concurrent.CountDownLatch;

public class SdkOnboarder {

	private final SDKManager _manager;
	private final String _apiKey;
	private final CountDownLatch _sdkAvailableLatch = new CountDownLatch(1);
	
	public SdkOnboarder(String apiKey, SDKManager manager) {
		_apiKey = apiKey;
		_manager = manager;
	}

	public SDKManager getSdkManager() {
		return _manager;
	}

	private final Runnable ensureSdkAvailableRunnable = new Runnable() {
		public void run() {
			try {
				SDKManager sdkManager = getSdkManager();
				String apiKey = _apiKey;

				if (sdkManager.isSdkAvailable(apiKey)) {
					DeveloperTools.logD("An SDK is available for API key " + apiKey + ". Proceeding with onboarding.");
					_sdkAvailableLatch.countDown();
				} else {
					DeveloperTools.logD("An SDK is not available for API key " + apiKey + ". Requesting a download and retrying.");
					sdkManager.updateCachedSDK(DeveloperTools.getWebApi(), apiKey);
					Thread.sleep(1000);
					ensureSdkAvailable();
				}
			} catch (Exception e) {
				DeveloperTools.logE("Encountered an error while ensuring an SDK is present.", e);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					// An interruption during this pause ends the retries without releasing the
					// latch.
					return;
				}
				ensureSdkAvailable();
			}
		}
	};

	private void ensureSdkAvailable() {
		new Thread(ensureSdkAvailableRunnable, "Crashlytics Ensure SDK Present").start();
	}
	
	public void updateBuildSystem() throws OnboardException {
		ensureSdkAvailable();
		try {
			// Returns once some check thread finds an SDK. On interruption it restores the
			// interrupt flag and returns without throwing.
			_sdkAvailableLatch.await();
		} catch (InterruptedException e) {
			DeveloperTools.logE("Crashlytics was interrupted while waiting for an SDK to be available.", e);
			Thread.currentThread().interrupt();
		}
	}
	
}
