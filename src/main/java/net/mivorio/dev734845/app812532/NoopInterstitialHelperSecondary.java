/*
 * A second interstitial helper with the same behaviour: every availability, show and loading check
 * returns false, and its ad type is AdType.NONE.
 */
package net.mivorio.dev734845.app812532;

import android.app.Activity;

public final class NoopInterstitialHelperSecondary extends InterstitialHelperBase {
    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    protected final boolean canShowOn(final Activity activity) {
        return false;
    }

    /**
     * The class holds no fields, so there is nothing to release here.
     */
    @Override
    protected final void onDestroy() {}

    @Override
    protected final int getAdType() {
        return AdType.NONE;
    }

    @Override
    protected final boolean shouldShow(final Activity activity) {
        return false;
    }

    @Override
    protected final boolean isLoading() {
        return false;
    }
}
