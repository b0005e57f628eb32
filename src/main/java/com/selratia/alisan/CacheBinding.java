package com.selratia.alisan;

/**
 * Marks the cache service a screen holds while it is bound (AudioCacheService implements it).
 */
public interface CacheBinding
{
}
