/*
 * Wraps a service object in a Binder so that a bound client can call the service's methods
 * directly.
 */
package com.Milevan.Abdullah;

import android.os.Binder;

/**
 * Handed to a client that binds a service, so that it can reach the service itself.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
