package com.RaldaRa.FaisalAbdulKarim;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

/**
 * The app's start, as `am startservice` would give it: starts the service named by -Dservice
 * with the action -Daction and the extras -Dextra.NAME=VALUE ("true" and "false" as booleans).
 * A name without a dot is the service's constant of that name, so ACTION_DOWNLOAD and
 * EXTRA_FROM_URI do. Android's part is played by AndroidHost; every local broadcast is printed.
 * Files the app puts on external storage stay in target/external-storage. The test command does
 * not run it: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AndroidHost host = new AndroidHost();
        // External storage outlives the run, so the cached files can be looked at afterwards.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target", "external-storage").toAbsolutePath());
        Class<?> service = ReflectionHelpers.loadClass(getClass().getClassLoader(),
                getClass().getPackage().getName() + "." + System.getProperty("service", "AudioCacheService"));

        Intent intent = new Intent(host.app, service)
                .setAction(constant(service, System.getProperty("action", "ACTION_START")));
        for (String property : System.getProperties().stringPropertyNames()) {
            if (!property.startsWith("extra."))
                continue;
            String name = constant(service, property.substring("extra.".length()));
            String value = System.getProperty(property);
            if (value.equals("true") || value.equals("false"))
                intent.putExtra(name, Boolean.parseBoolean(value));
            else
                intent.putExtra(name, value);
        }

        host.start(intent);
        host.runUntilIdle();

        for (Intent broadcast : host.broadcasts) {
            Map<String, Object> extras = new TreeMap<>();
            if (broadcast.getExtras() != null)
                for (String key : broadcast.getExtras().keySet())
                    extras.put(key, broadcast.getExtras().get(key));
            System.out.println(broadcast.getAction() + " " + extras);
        }
    }

    private static String constant(Class<?> type, String name) {
        return name.contains(".") ? name : ReflectionHelpers.getStaticField(type, name);
    }
}
