package com.RaldaRa.FaisalAbdulKarim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the app's services under Robolectric: it starts a service the way
 * startService does, starts in turn each service intent that the app itself starts, runs the
 * IntentServices' worker threads and the main looper until all is idle, destroys a service that
 * stopped itself, and records every local broadcast of the app.
 */
class AndroidHost {
    static final Class<?>[] SERVICES = {AudioCacheService.class, FileDownloader.class,
            AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class,
            AudioplayerPlaylistManager.class};

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();

    AndroidHost() {
        // Each host is a new process: the app's statics and the broadcast manager start afresh.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        // FileDeleteTask runs its work at once; its result still arrives through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Class<?> service : SERVICES)
            for (String value : constants(service))
                if (value.contains(".broadcast."))
                    filter.addAction(value);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The values of a class's static String fields, private ones too. */
    static List<String> constants(Class<?> type) {
        List<String> values = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && (field.getType() == String.class))
                values.add(ReflectionHelpers.getStaticField(field));
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return (T) controller.get();
    }

    /** As startService: a running service gets the intent, else a new one is created first. */
    void start(Intent intent) {
        Class<?> type = ReflectionHelpers.loadClass(getClass().getClassLoader(),
                intent.getComponent().getClassName());
        Service service = service(type.asSubclass(Service.class));
        int startId = lastStartIds.getOrDefault(type, 0) + 1;
        lastStartIds.put(type, startId);
        service.onStartCommand(intent, 0, startId);
    }

    /** As bindService with BIND_AUTO_CREATE, for a client of the app's own process. */
    void bind(Intent intent, ServiceConnection connection) {
        Service service = service(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                intent.getComponent().getClassName()).asSubclass(Service.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), service.onBind(intent));
        app.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // Robolectric also records the bind as a start, which Android does not make.
        shadowOf(app).getNextStartedService();
        runUntilIdle();
    }

    /** Binds and returns the service that the binder hands back. */
    @SuppressWarnings("unchecked")
    <T extends Service> T bind(Class<T> type) {
        final Object[] bound = new Object[1];
        bind(new Intent(app, type), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((ServiceBinder<T>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        });
        return (T) bound[0];
    }

    void runUntilIdle() {
        boolean busy = true;
        while (busy) {
            busy = false;
            shadowOf(Looper.getMainLooper()).idle();

            for (ServiceController<? extends Service> controller : new ArrayList<>(running.values())) {
                Service service = controller.get();
                if (service instanceof IntentService) {
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(looper).idle();
                }
                Integer lastStartId = lastStartIds.get(service.getClass());
                if (shadowOf(service).isStoppedBySelf()
                        || ((lastStartId != null)
                            && (shadowOf(service).getStopSelfId() == lastStartId))) {
                    controller.destroy();
                    running.remove(service.getClass());
                    lastStartIds.remove(service.getClass());
                    busy = true;
                }
            }

            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                start(next);
                busy = true;
            }
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }

    /** The recorded broadcasts' actions, each cut to its part after "broadcast.". */
    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts)
            actions.add(intent.getAction().replaceAll(".*\\.(\\w+)\\.broadcast\\.", "$1."));
        return actions;
    }
}
