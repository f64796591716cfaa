/*
 * Holds the service only weakly, so a binder kept by a client does not pin it; callers must check
 * get() for null.
 */
package com.Torravel.DjLaguDayakHaning;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What the app's services return from onBind: a reference to the bound service itself.
 */
public class ServiceBinder extends Binder {
    public final WeakReference<Service> serviceReference;

    public ServiceBinder(Service service) {
        serviceReference = new WeakReference<Service>(service);
    }
}
