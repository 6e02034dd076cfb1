package net.mivorio.dev734845.app812532;

public final class Singleton {
    private Singleton() {}

    // Holds the lazily created single instance
    static final class Holder {
        /**
         * Built when Holder is first used, and class initialization runs only once.
         */
        public static final Singleton INSTANCE = new Singleton();
    }
}
