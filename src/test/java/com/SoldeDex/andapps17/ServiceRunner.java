package com.SoldeDex.andapps17;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Delivers the intents of started services to one instance per service class, as the system does,
 * and runs the main looper, until a condition holds.
 */
final class ServiceRunner {

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    @SuppressWarnings("unchecked")
    <S extends Service> S get(Class<S> serviceClass) {
        return (S) controller(serviceClass.getName()).get();
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            }
            catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
        }
        return controller;
    }

    void runUntil(BooleanSupplier condition) {
        Application application = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            Intent intent;
            while ((intent = shadowOf(application).getNextStartedService()) != null) {
                controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
