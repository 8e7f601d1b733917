package com.SoldeDex.andapps17;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service. It holds only a weak reference, so get() gives
 * null once the service is gone.
 */
public class ServiceBinder<S extends Service> extends Binder {

    public final WeakReference<S> service;

    public ServiceBinder(S service) {
        // A weak reference lets the service be collected while clients still hold this binder.
        this.service = new WeakReference<>(service);
    }
}
