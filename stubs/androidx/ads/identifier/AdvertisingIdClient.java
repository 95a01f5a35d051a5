// Stand-in for androidx.ads:ads-identifier's AdvertisingIdClient, an ad service that the
// registries here do not serve. A provider is available only when the package manager resolves a
// service for GET_AD_ID_ACTION. The stand-in does not bind to providers, so the future it gives
// always fails, saying why.
package androidx.ads.identifier;

import android.content.Context;
import android.content.Intent;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public class AdvertisingIdClient {
    static final String GET_AD_ID_ACTION = "androidx.ads.identifier.provider.GET_AD_ID";

    public static boolean isAdvertisingIdProviderAvailable(Context context) {
        return !context.getPackageManager().queryIntentServices(new Intent(GET_AD_ID_ACTION), 0).isEmpty();
    }

    public static ListenableFuture<AdvertisingIdInfo> getAdvertisingIdInfo(Context context) {
        String reason = isAdvertisingIdProviderAvailable(context)
                ? "This stand-in does not bind to Advertising ID providers."
                : "No compatible AndroidX Advertising ID Provider available.";
        return Futures.immediateFailedFuture(new IllegalStateException(reason));
    }
}
