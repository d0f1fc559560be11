/*
 * Clients reach the service through serviceReference.get(), which returns null once the service
 * has been collected.
 */
package com.ixtato.naywamitegovuanguosept;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's bound services; it only holds a weak reference to the service.
 */
public class LocalBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public LocalBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
