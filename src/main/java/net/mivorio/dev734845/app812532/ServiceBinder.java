package net.mivorio.dev734845.app812532;

import android.os.Binder;

/**
 * Hands a local service to the component that binds to it.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	/**
	 * Works only within one process; getService returns this same object.
	 */
	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
