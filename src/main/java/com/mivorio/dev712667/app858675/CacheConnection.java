package com.mivorio.dev712667.app858675;

/**
 * A screen's pending link to the cache service.
 */
interface CacheConnection {
}
