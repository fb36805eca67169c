package com.rennonor.lagureggae.terbaruoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the screens by the bound services; it holds its service weakly.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
