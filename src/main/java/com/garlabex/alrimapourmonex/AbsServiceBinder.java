/*
 * Adds nothing to ServiceBinder; the constructor only hands the service up to it.
 */
package com.garlabex.alrimapourmonex;

import android.app.Service;

/**
 * The binder AudioCacheService hands to its clients.
 */
public class AbsServiceBinder<S extends Service> extends ServiceBinder<S> {

	public AbsServiceBinder(S service) {
		super(service);
	}
}
