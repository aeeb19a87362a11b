/*
 * Lets clients bound in the same process reach the local service object directly, through the
 * binder.
 */
package com.evsalix.mpokoratombejuly;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients: they read the service itself from serviceRef. The
 * reference is weak, so a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Clients must check serviceRef.get() for null, because the service may already have been
        // collected.
        serviceRef = new WeakReference<T>(service);
    }
}
