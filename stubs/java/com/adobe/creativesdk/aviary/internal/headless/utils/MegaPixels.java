// Stand-in for the Adobe Creative SDK's MegaPixels (not served anywhere): the output sizes the callers name.
package com.adobe.creativesdk.aviary.internal.headless.utils;

public enum MegaPixels {
    Mp3(3), Mp5(5), Mp15(15);

    private final int mMegaPixels;

    MegaPixels(int megaPixels) {
        mMegaPixels = megaPixels;
    }

    public long pixels() {
        return mMegaPixels * 1000000L;
    }
}
