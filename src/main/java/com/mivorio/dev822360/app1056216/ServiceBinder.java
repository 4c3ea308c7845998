package com.mivorio.dev822360.app1056216;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a client bound in the same process the service itself. The reference is weak, so a
 * binder that a client still holds does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
