package com.obmerel.ranatbasem;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's local services. Clients in the same process take the service
 * from serviceReference; the reference is weak so a held binder does not keep the service alive.
 *
 * @param <T> The service class
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public LocalBinder( T service ) {
        serviceReference = new WeakReference<T>( service );
    }
}
