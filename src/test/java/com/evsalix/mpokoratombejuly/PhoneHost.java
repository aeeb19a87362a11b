/*
 * A per-test harness that stands in for the system. Its constructor resets the app's static state
 * and binds the two bound services, service() creates each service once and keeps it by class
 * name, and pumpUntil alternates idling the main looper with handing recorded startService intents
 * to their services until a condition holds or activity stops. A new PhoneHost must be built
 * before any service is touched, since the constructor clears what an earlier test left behind.
 */
package com.evsalix.mpokoratombejuly;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part under Robolectric, which only records startService and bindService: it binds
 * the app's bound services, hands each started intent to its service, lets the media player accept
 * the app's media and runs the main looper while background work finishes.
 */
final class PhoneHost {
    /**
     * The length in milliseconds that every media source reports; tests advance the looper by this
     * much to finish a track.
     */
    static final int TRACK_MILLIS = 30000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, so repeated starts and binds reach the same instance,
     * as they would on a device.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The intents used for binding are kept so that delivery can tell a recorded bind apart from a
     * real start.
     */
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * The action of every intent handed to a service, in order.
     */
    final List<String> delivered = new ArrayList<>();
    /**
     * This counter increases with every delivered start, giving each startCommand a new start id.
     */
    private int startId;

    PhoneHost() {
        // A new process of the app: Robolectric keeps the app's static fields from one test to the
        // next, so the local receivers, cache maps and lists of an earlier one are dropped.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
        Audio547778_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source is reported as TRACK_MILLIS long with no preparation delay, so any URI
        // can be played.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The screen and the player bind the cache with its class alone; the screen binds the
        // player with the START action.
        bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        bind(AudioService.class, new Intent("com.evsalix.mpokoratombejuly.audio.action.START", null, app, AudioService.class));
    }

    private void bind(Class<? extends Service> type, Intent intent) {
        bindIntents.add(intent);
        // Robolectric answers any bindService whose intent equals this one with the service's
        // binder, so the service is created here, before any binding happens.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type.getName()).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        // Services are created lazily and only once per class name. An unknown class name is
        // treated as a test error.
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<T>) Class.forName(className)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
        }
        return (T) controller.get();
    }

    /**
     * Hands every recorded startService intent to its service; true when there was one.
     */
    boolean deliverStartedServices() {
        boolean handed = false;
        Intent intent;
        // Drains the whole queue, so intents started while a service handles an earlier one are
        // handed over in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (bindIntents.stream().anyMatch(intent::filterEquals)) {
                continue; // a bind with BIND_AUTO_CREATE is recorded too, but starts nothing
            }
            delivered.add(intent.getAction());
            // Makes sure the service exists before its controller is looked up on the next line.
            service(intent.getComponent().getClassName());
            services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            handed = true;
        }
        return handed;
    }

    /**
     * Runs the main looper and delivers started services until nothing has happened for a while,
     * so that work on the services' own threads has come back.
     */
    void pump() {
        // With a condition that never holds, pumpUntil runs until 200 ms pass with no looper work,
        // no delivered start and no busy worker.
        pumpUntil(() -> false, 200);
    }

    /**
     * True while a service's worker thread or an AsyncTask is running rather than waiting for work.
     */
    private static boolean workerRunning() {
        // Worker threads are recognised by the name prefixes IntentService and AsyncTask give
        // them. A worker that is blocked waiting for work is not RUNNABLE, so it counts as idle.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if ((name.startsWith("IntentService[") || name.startsWith("AsyncTask #"))
                    && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like pump, but returns as soon as done is true; false when it never was.
     */
    boolean pumpUntil(BooleanSupplier done, long quietMillis) {
        // This hard limit of 15 s applies whatever quietMillis is.
        long deadline = System.currentTimeMillis() + 15000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            // Busyness is sampled before idle, because idle empties the queue that isIdle checks.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || workerRunning();
            shadowOf(Looper.getMainLooper()).idle();
            // Any delivery or busy sample restarts the quiet period, so quietMillis counts only
            // time in which nothing happens. For example, with a value of 200, a worker running
            // for 1 s keeps the pump going until 200 ms after it finishes.
            if (deliverStartedServices() || busy) {
                quietSince = System.currentTimeMillis();
            }
            // done is checked after each round of work, so a condition that becomes true during
            // the quiet period still returns true.
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() - quietSince > quietMillis) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the caller can still see the interruption.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
