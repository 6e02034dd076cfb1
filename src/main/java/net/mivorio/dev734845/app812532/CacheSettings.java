package net.mivorio.dev734845.app812532;

/**
 * Whether new tracks are cached; on unless turned off.
 */
final class CacheSettings
{
	/**
	 * volatile, so a change made on one thread is seen by the others.
	 */
	static volatile boolean enabled = true;

	private CacheSettings()
	{
	}

	static boolean isEnabled()
	{
		return enabled;
	}
}
