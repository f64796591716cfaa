package com.Torravel.DjLaguDayakHaning;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What AudioService and AudioCacheService hand to a screen that binds them: the service itself.
 */
class ServiceBinder extends Binder {
    final WeakReference<Service> serviceReference;

    ServiceBinder(Service service) {
        serviceReference = new WeakReference<Service>(service);
    }
}
