/*
 * Carries a bound local service back to its client without owning it.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the activities that bind a local service; they read the service from
 * serviceReference. The reference is weak so a binder kept by a client does not keep a destroyed
 * service alive.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        // Once the service is collected, serviceReference.get() returns null, so clients must
        // check it before use.
        serviceReference = new WeakReference<T>(service);
    }
}
