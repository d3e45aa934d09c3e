/*
 * Fetches a kit's feature details from a REST service. The kit's backend id and version fill the
 * URL template, which is appended to the base URL, and any JSON response is turned into a
 * KitFeaturesDetail. An AuthenticationException from the service is logged and rethrown as
 * IllegalStateException, while an IOException passes straight to the caller.
 */
package com.crashlytics.api;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.Kit;
import com.google.common.base.Function;
import com.google.common.base.Optional;

import java.io.IOException;

import org.json.simple.JSONObject;

public class RestfulFeatureApi implements FeatureApi, KitFeatureApi {
    static final String V3_SDK_KIT_FEATURES_URL_TEMPLATE = "/api/v3/sdk/kits/android/kit/%s/version/%s/features";

    private final RestfulService _restfulService;
    private final String _baseUrl;

    public RestfulFeatureApi(RestfulService webApi, String baseUrl) {
        _restfulService = webApi;
        _baseUrl = baseUrl;
    }

    @Override
    public Optional<KitFeaturesDetail> getAvailableFeaturesForKit(Kit kit) throws IOException {
        // An absent version becomes null, which String.format writes into the path as the text
        // "null".
        return getAvailableFeaturesForKit(kit.getBackendIdentifier(), kit.getVersion().orNull());
    }

    @Override
    public Optional<KitFeaturesDetail> getAvailableFeaturesForKit(String kitId, String version) throws IOException {
        try {
            // The path carries the kit's id and version; kit "x" at version "1.2"
            // gives /api/v3/sdk/kits/android/kit/x/version/1.2/features.
            Optional<JSONObject> responseJson = _restfulService.get(_baseUrl + String.format(V3_SDK_KIT_FEATURES_URL_TEMPLATE, kitId, version));

            // transform calls the parser only for a present response, so an absent response stays
            // absent.
            return responseJson.transform(new Function<JSONObject, KitFeaturesDetail>() {
                @Override
                public KitFeaturesDetail apply(JSONObject json) {
                    // The parsed object is serialized back to text because fromJson takes a
                    // string.
                    return KitFeaturesDetail.fromJson(json.toJSONString());
                }
            });
        } catch (AuthenticationException e) {
            DeveloperTools.logE("Kit Service is unauthenticated, so this error should never occur", e);
            throw new IllegalStateException("Kit Service is unauthenticated but it throws AuthenticationException", e);
        }
    }
}
