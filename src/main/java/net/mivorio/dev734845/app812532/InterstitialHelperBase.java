package net.mivorio.dev734845.app812532;

import android.app.Activity;

/**
 * Base of the interstitial ad helpers. Stand-in for an ad service: the app has no ad network, so
 * only the no-op helpers extend it.
 */
public abstract class InterstitialHelperBase {
    /**
     * Helpers report availability in general and suitability for a given activity.
     */
    protected abstract boolean isAvailable();

    protected abstract boolean canShowOn(Activity activity);

    protected abstract void onDestroy();

    protected abstract int getAdType();

    protected abstract boolean shouldShow(Activity activity);

    protected abstract boolean isLoading();
}
