package com.meltania.juz30quran;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of the app's bound services: it hands the service to the clients in the same process.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
