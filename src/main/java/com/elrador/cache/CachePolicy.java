package com.elrador.cache;

/**
 * How long the files of a category stay in the local cache. The value is what CacheSettings
 * stores, so constants keep their values.
 */
public enum CachePolicy {
    NeverKeep(0),
    Automatic(1),
    AlwaysKeep(2);

    private final int value;

    private CachePolicy(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * A value no constant holds gives Automatic.
     */
    public static CachePolicy getPolicy(int value) {
        for (CachePolicy policy : CachePolicy.values()) {
            if (policy.getValue() == value) {
                return policy;
            }
        }
        return Automatic;
    }
}
