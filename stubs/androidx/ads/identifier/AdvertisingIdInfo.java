// Stand-in for androidx.ads:ads-identifier's AdvertisingIdInfo, an ad service that the registries
// here do not serve: the id, the provider's package and its limit-ad-tracking flag.
package androidx.ads.identifier;

public abstract class AdvertisingIdInfo {
    public abstract String getId();

    public abstract String getProviderPackageName();

    public abstract boolean isLimitAdTrackingEnabled();
}
