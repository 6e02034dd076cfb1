/*
 * Receives a URI's new status from AudioCacheMap.setItemStatus, only when it changes.
 */
package net.mivorio.dev734845.app812532;

import net.mivorio.dev734845.app812532.CacheItem.CacheState;

public interface CacheListener
{
	void onStatusChanged(String from_uri, CacheState status);
}
