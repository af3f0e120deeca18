/*
 * Clients get the service through serviceRef.get(), which returns null once the service has been
 * garbage-collected, so every use has to check for null.
 */
package com.garlabex.alrimapourmonex;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to a bound client. It holds the service only weakly, so a client that keeps the
 * binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S extends Service> extends Binder {

	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		serviceRef = new WeakReference<>(service);
	}
}
