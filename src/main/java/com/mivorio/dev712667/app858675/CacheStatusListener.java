/*
 * Told when the cache entry under key moves to status.
 */
package com.mivorio.dev712667.app858675;

public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
