package com.SoldeDex.andapps17;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Delivers the intents of started services to one instance per service class, as the system does,
 * and runs the main looper, until a condition holds.
 */
final class ServiceRunner {

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Increased before each delivered intent, so start ids begin at 1 and never repeat within a
     * test.
     */
    private int startId;

    /**
     * Each test runs in a new application, so the process-wide state that earlier tests left is
     * dropped: the local broadcast bus and the cache registry.
     */
    ServiceRunner() {
        try {
            // Clears the support library's singleton so receivers registered in an earlier test's
            // application get no broadcasts; this depends on the private field name.
            Field bus = LocalBroadcastManager.class.getDeclaredField("mInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            // Sets AudioCacheService's static cache registry back to null; this depends on its
            // field name.
            Field caches = AudioCacheService.class.getDeclaredField("caches");
            caches.setAccessible(true);
            caches.set(null, null);
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S get(Class<S> serviceClass) {
        return (S) controller(serviceClass.getName()).get();
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                // Only created, never started here; it is made on first use and kept, so every
                // start and bind in the test reaches this one instance.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            }
            catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
        }
        return controller;
    }

    /**
     * Makes bindService with any of these actions connect to the one instance of the service
     * class, as the system does
     */
    void bindable(Class<? extends Service> serviceClass, String... actions) {
        Application application = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(application, serviceClass);
        for (String action : actions) {
            Intent intent = new Intent(action, null, application, serviceClass);
            // onBind is called once per action when registering, which also creates the service if
            // it does not exist yet.
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, component,
                get(serviceClass).onBind(intent));
        }
    }

    void runUntil(BooleanSupplier condition) {
        Application application = RuntimeEnvironment.getApplication();
        // Wall-clock limit of 30 seconds, after which the wait fails with "Timed out".
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            Intent intent;
            // Drains the queue, including any starts that earlier commands in this loop queued.
            while ((intent = shadowOf(application).getNextStartedService()) != null) {
                controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            }
            // The condition is checked only after the work posted by the delivered commands has
            // run.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            try {
                // Gives background threads, such as downloads and HTTP requests, time to run
                // between passes.
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
