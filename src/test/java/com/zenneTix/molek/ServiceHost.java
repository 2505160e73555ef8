/*
 * Acts out Android's service lifecycle under Robolectric. Services are built on demand and cached
 * per class, and the binds are wired to their binders when the host is made. run repeats rounds of
 * worker-looper work, self-stop checks, main-looper work, captured AsyncTask work and started
 * intents until two rounds in a row do nothing. restart and restartApp destroy services, clear
 * static state where needed and wire the binds again, so later binds reach the new instances.
 * Tests make the host before the screen, so the executor override and the binds are already in
 * place when the screen uses them.
 */
package com.zenneTix.molek;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the services that a test's screen starts and binds: each started
 * intent reaches its service, binds reach the real services' binders, and the services' worker
 * threads, the AsyncTasks and the main thread run until nothing is left to do.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * The id of each service's latest onStartCommand, compared with a stopSelf id to apply
     * Android's rule that only the last start's id stops a service.
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    /**
     * AsyncTask work handed over by the overridden executor. It runs only inside run, so the test
     * decides when background work happens.
     */
    private final List<Runnable> backgroundTasks = new ArrayList<>();
    /** Robolectric lists binds among the started services; these are only ever bound */
    private final List<Intent> bindOnly = new ArrayList<>();
    /**
     * Shared by all services and restarts, so ids stay unique for the host's life. It starts at 0,
     * and the first start gets 1.
     */
    private int startId;

    ServiceHost() {
        // The executor override must be in place before any AsyncTask is executed, or that task
        // would bypass backgroundTasks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(backgroundTasks::add);
        // Clearing comes before bindAll, which creates the services, so whatever they register
        // lands in fresh state.
        clearStaticState();
        bindAll();
    }

    /**
     * The app's static state outlives a test, as it outlives its screens: earlier screens would
     * still hear the broadcasts, and earlier cache maps would still be registered.
     */
    private static void clearStaticState() {
        // With the singleton field null, the next LocalBroadcastManager.getInstance builds a new
        // instance with no receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
    }

    private void bindAll() {
        bindOnly.clear();
        // AudioService's START intent and the cache service's intent are bind-only, so deliver
        // skips them when Robolectric lists them among the started services. The PLAY intent is
        // bound but not marked bind-only, so a started PLAY intent still reaches onStartCommand.
        bindOnly.add(bindable(AudioService.class, "com.zenneTix.molek.audio.action.START"));
        bindable(AudioService.class, "com.zenneTix.molek.audio.action.PLAY");
        bindOnly.add(bindable(AudioCacheService.class, null));
    }

    /**
     * Destroys a service and makes a new one, as when Android kills it and later starts it again.
     */
    void restart(Class<? extends Service> type) {
        // The type must already have an instance; otherwise remove gives null and the call throws.
        // bindAll then creates a fresh instance and points the binds at its binder.
        services.remove(type).onDestroy();
        bindAll();
    }

    /**
     * Destroys every service and the app's static state, as when Android kills the app's process.
     */
    void restartApp() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
        // Dropping the queued start intents keeps intents sent before the kill from reaching the
        // new services.
        shadowOf(app).clearStartedServices();
        clearStaticState();
        bindAll();
    }

    /**
     * Binds with an intent of this action reach the service's own binder.
     */
    private Intent bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        // onBind is called on the instance that get returns, creating it first if needed, and
        // binds made with this intent receive that binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, type), get(type).onBind(intent));
        return intent;
    }

    private boolean isBindOnly(Intent intent) {
        for (Intent bind : bindOnly) {
            // filterEquals compares action, data, type, class, package and categories but not
            // extras, so a matching intent counts as bind-only whatever extras it carries.
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // The controller runs onCreate before the instance is cached, so every service handed
            // out has been created exactly once.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * Delivers the started intents and runs the work they lead to, until none is left.
     */
    void run() {
        int quietRounds = 0;
        // A cap of 200 rounds: work that keeps producing more work fails the test instead of
        // looping forever.
        for (int round = 0; round < 200; round++) {
            // The loopers are copied because idling can create new ones. Only non-main loopers are
            // idled in this step.
            for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            stopSelfStopped();
            shadowOf(Looper.getMainLooper()).idle();
            boolean worked = false;
            // The list is checked again after each task, so tasks queued by other tasks run in the
            // same round.
            while (!backgroundTasks.isEmpty()) {
                backgroundTasks.remove(0).run();
                worked = true;
            }
            worked |= deliver();
            // Idling a looper does not count as work, and a looper can get new messages after it
            // was idled in the same round, so a second quiet round confirms that nothing is left.
            // Example: tasks run in round 1, nothing happens in rounds 2 and 3, and run returns
            // after round 3.
            quietRounds = worked ? 0 : quietRounds + 1;
            if (quietRounds == 2) {
                return;
            }
        }
        throw new AssertionError("the services kept on working");
    }

    /**
     * Hands each started intent to its service's onStartCommand on this, the main, thread, and
     * returns whether there was any. The services' worker threads run on by themselves.
     */
    boolean deliver() {
        boolean delivered = false;
        Intent intent;
        // getNextStartedService takes each intent off Robolectric's list, so no intent is
        // delivered twice.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (isBindOnly(intent)) {
                continue;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Service service = get(type);
                // The id is recorded before onStartCommand, so a stopSelf(id) made during that
                // call is compared with this start.
                lastStartIds.put(service, ++startId);
                service.onStartCommand(intent, 0, startId);
                delivered = true;
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Checking after each delivery destroys a service that stopped itself in
            // onStartCommand, so the next intent for it creates a new instance.
            stopSelfStopped();
        }
        return delivered;
    }

    /**
     * A service that is not bound and stopped itself, with no id or with its last start's id, is
     * destroyed, as Android does; the next start creates a new one.
     */
    private void stopSelfStopped() {
        // Iterates over a copy because services is changed inside the loop.
        for (Service service : new ArrayList<>(services.values())) {
            ShadowService shadow = shadowOf(service);
            Integer last = lastStartIds.get(service);
            // AudioService and AudioCacheService are exempt because they are bound. Example:
            // starts 4 and 5 reach a service; stopSelf(4) keeps it, since 4 is not the last start,
            // and stopSelf(5) destroys it.
            if (!(service instanceof AudioService || service instanceof AudioCacheService)
                    && shadow.isStoppedBySelf()
                    && (shadow.getStopSelfId() == 0 || last != null && shadow.getStopSelfId() == last)) {
                // Removing the entry by class makes the next get build a new instance.
                services.remove(service.getClass());
                service.onDestroy();
            }
        }
    }
}
