package com.callalin.core.android;

import android.app.Application;

import com.callalin.platform.NXPFinalizer;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tells the registered callbacks when the application is created and runs the registered
 * finalizers when it is torn down. Both sets are copied on write, so a callback may remove itself
 * while it is being told.
 */
public class NXPApplicationLifeCycleManager {
    public interface ApplicationLifecycleCallbacks {
        void onCreateApplication(Application application);
    }

    private static final NXPApplicationLifeCycleManager instance = new NXPApplicationLifeCycleManager();

    private final Set<ApplicationLifecycleCallbacks> callbacks = new CopyOnWriteArraySet<>();
    private final Set<NXPFinalizer> finalizers = new CopyOnWriteArraySet<>();

    public static NXPApplicationLifeCycleManager getInstance() {
        return instance;
    }

    public void addApplicationLifecycleCallbacks(ApplicationLifecycleCallbacks callback) {
        callbacks.add(callback);
    }

    public void removeApplicationLifeCycleCallbacks(ApplicationLifecycleCallbacks callback) {
        callbacks.remove(callback);
    }

    public void addFinalizer(NXPFinalizer finalizer) {
        finalizers.add(finalizer);
    }

    void onCreateApplication(Application application) {
        for (ApplicationLifecycleCallbacks callback : callbacks) {
            callback.onCreateApplication(application);
        }
    }

    void onTerminateApplication() {
        for (NXPFinalizer finalizer : finalizers) {
            finalizer.onFinalize();
        }
    }
}
