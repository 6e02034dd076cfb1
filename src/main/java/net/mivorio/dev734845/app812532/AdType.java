package net.mivorio.dev734845.app812532;

/**
 * Ad types an interstitial helper reports. Part of the ad service stand-in.
 */
final class AdType {
    static final int NONE = 0;

    /**
     * Holds constants only and is never instantiated.
     */
    private AdType() {}
}
