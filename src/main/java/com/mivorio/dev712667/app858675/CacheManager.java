package com.mivorio.dev712667.app858675;

/**
 * Marks the audio cache service; nothing is called through this type.
 */
public interface CacheManager {
}
