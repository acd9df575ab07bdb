// Stand-in for the ad service the screens load their ads from: this build shows no ads, so
// loading and resuming do nothing.
package com.mivorio.dev712667.app858675;

final class AdManager {
    private AdManager() {
    }

    static void loadAd() {
    }

    static void resume() {
    }
}
