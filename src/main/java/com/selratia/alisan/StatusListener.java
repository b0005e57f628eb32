/*
 * Lets one listener follow many cache items, told apart by uri.
 */
package com.selratia.alisan;

/**
 * Told of every state an AudioCacheMap gives one of its items.
 */
public interface StatusListener
{
  void onStatusChanged(String uri, CacheItem.CacheState status);
}
