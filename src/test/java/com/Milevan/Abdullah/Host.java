/*
 * Keeps one instance per service class, created through Robolectric, and calls onStartCommand
 * directly with a rising start id. Every service start the code requests is read back from the
 * shadow application and passed to start() in turn, recursively. One received list is shared by
 * all listeners, so tests filter it by action. idle() loops until a whole pass finds nothing to
 * do. Each pass joins stopped workers, drains each IntentService looper, flushes AsyncTask's
 * serial executor and drains the main looper. It then starts pending services and destroys
 * self-stopped ones, since each of these steps can create work for the others.
 */
package com.Milevan.Abdullah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does Android's part for the project's services, which no activity starts; Robolectric stands in
 * for Android. `mvn -q test -Dtest=Host -Dintents=FILE` reads FILE a line at a time:
 * <pre>
 *   listen ACTION                     print each local broadcast of ACTION, with its extras
 *   SERVICE ACTION [EXTRA=VALUE]...   deliver that intent to the service SERVICE
 * </pre>
 * A VALUE true or false is a boolean, digits are a long, @array/NAME is that resource's id, and
 * anything else is a string. Blank lines and lines starting with # are passed over. Each service is
 * created once and given onStartCommand; the services that the code starts are run the same way,
 * and each line waits until the main looper, every worker and background task are done. Tests
 * deliver their intents through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    final Application context = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast any listener received, in order of arrival. received(action) filters it.
     */
    final List<Intent> received = new ArrayList<>();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Worker threads of IntentServices destroyed by stop(). idle() joins them first, so the
     * broadcasts they send while finishing are recorded.
     */
    private final List<Thread> stopping = new ArrayList<>();
    /**
     * Set only by run(), so tests record broadcasts without printing them.
     */
    private boolean print;
    /**
     * Increased once per start, so each onStartCommand gets a distinct id.
     */
    private int startId;

    public Host() {
        // LocalBroadcastManager is one for the whole process: a new start must not reach the
        // receivers of the services that an earlier one left behind.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Test
    public void run() throws Exception {
        print = true;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("intents")))) {
            String[] words = line.trim().split("\\s+");
            // A blank line splits into a single empty word, which is skipped here.
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            if ("listen".equals(words[0])) {
                listen(words[1]);
                continue;
            }
            // words[0] is a simple class name in this package, and words[1] is the action.
            Intent intent = new Intent(words[1]).setClassName(context, getClass().getPackage().getName() + "." + words[0]);
            for (int i = 2; i < words.length; i++) {
                String name = words[i].substring(0, words[i].indexOf('='));
                // Everything after the first '=' is the value, so a value may itself contain '='.
                String value = words[i].substring(name.length() + 1);
                // Booleans are tested before digits, and digits before @array/. So "0" becomes the
                // long 0, never a string.
                if ("true".equals(value) || "false".equals(value)) {
                    intent.putExtra(name, Boolean.parseBoolean(value));
                } else if (value.matches("\\d+")) {
                    intent.putExtra(name, Long.parseLong(value));
                } else if (value.startsWith("@array/")) {
                    // substring(7) drops the "@array/" prefix. An unknown resource name yields id
                    // 0.
                    intent.putExtra(name, context.getResources().getIdentifier(value.substring(7), "array", context.getPackageName()));
                } else {
                    intent.putExtra(name, value);
                }
            }
            deliver(intent);
        }
    }

    /** Records, and in a run prints, each local broadcast of action from now on. */
    void listen(String action) {
        IntentFilter filter = new IntentFilter(action);
        // Adding CATEGORY_DEFAULT lets broadcasts that carry that category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
                if (print) {
                    StringBuilder line = new StringBuilder(intent.getAction());
                    Bundle extras = intent.getExtras();
                    // A TreeSet sorts the keys, so each printed line lists extras in a fixed
                    // order. An intent without extras prints its action alone.
                    for (String key : null == extras ? new TreeSet<String>() : new TreeSet<>(extras.keySet())) {
                        line.append(' ').append(key).append('=').append(extras.get(key));
                    }
                    System.out.println(line);
                }
            }
        }, filter);
    }

    /** The broadcasts of action received so far. */
    List<Intent> received(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                list.add(intent);
            }
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (null == service) {
            // create() runs onCreate once. Later calls return the same instance, so tests and
            // delivered intents share it.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    IBinder bind(Intent intent) throws Exception {
        // The service is found from the intent's component, so the intent must name an explicit
        // class.
        return service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onBind(intent);
    }

    /** Hands the intent to its service, and runs the services that this starts, without waiting. */
    void start(Intent intent) throws Exception {
        service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
        Intent next;
        // Services this call started are taken from the shadow application and started in turn,
        // depth first, still without waiting.
        while (null != (next = shadowOf(context).getNextStartedService())) {
            start(next);
        }
    }

    /** As stopService: the service is destroyed, and idle() waits for the work it still does. */
    void stop(Class<? extends Service> type) {
        Service service = services.remove(type);
        // onDestroy quits the worker looper. The thread may still be handling an intent, so the
        // next idle() joins it.
        if (service instanceof IntentService) {
            stopping.add(looper(service).getThread());
        }
        service.onDestroy();
    }

    void deliver(Intent intent) throws Exception {
        start(intent);
        idle();
    }

    /**
     * Waits until the main looper, every service's worker and background task are done and no
     * service is left to start, then destroys the services that stopped themselves, as Android
     * would, and goes on while that starts anything.
     */
    void idle() throws Exception {
        boolean busy = true;
        while (busy) {
            busy = false;
            for (Thread thread : stopping) {
                thread.join();
            }
            stopping.clear();
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    // Waits for each worker looper to handle the intents queued on it.
                    shadowOf(looper(service)).idle();
                }
            }
            // An empty task queued on AsyncTask's serial executor completes only after every
            // earlier task, so get() waits for all of them.
            FutureTask<Void> tasks = new FutureTask<>(() -> { }, null);
            AsyncTask.SERIAL_EXECUTOR.execute(tasks);
            tasks.get();
            // Runs what the workers and background tasks posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while (null != (next = shadowOf(context).getNextStartedService())) {
                start(next);
                busy = true;
            }
            // The iterator lets self-stopped services leave the map during the loop. Destroying
            // one can start or post more work, which is why busy forces another pass.
            for (Iterator<Service> i = services.values().iterator(); i.hasNext(); ) {
                Service service = i.next();
                if (shadowOf(service).isStoppedBySelf()) {
                    i.remove();
                    service.onDestroy();
                    busy = true;
                }
            }
        }
    }

    private static Looper looper(Service service) {
        // Reads IntentService's private worker looper field by reflection.
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }
}
