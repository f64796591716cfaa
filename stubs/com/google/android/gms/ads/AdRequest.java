// Stand-in for the Google Mobile Ads SDK, which is not served and is not rebuilt: only the members
// AdMobInterstitial calls. It requests nothing.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
    private AdRequest() {}

    public static final class Builder {
        /**
         * Both builder methods ignore their arguments, while the SDK's builder keeps them in the
         * request.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
