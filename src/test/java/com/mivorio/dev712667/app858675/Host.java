package com.mivorio.dev712667.app858675;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's part that Robolectric leaves to the caller: creates the services the app binds,
 * and runs the services it starts, each started intent in turn.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, reused by binds and started commands.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();
    /** Robolectric lists a bind among the started services; these are not run. */
    private final List<Intent> binds = new ArrayList<>();

    /**
     * The one running instance of a service, created on first use; the app can bind to it with an
     * intent for its class and, if given, one of the actions.
     */
    <T extends Service> T service(Class<T> type, String... actions) {
        Service service = running.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            running.put(type, service);
            // One binder from a plain intent answers every bind intent for the class.
            IBinder binder = service.onBind(new Intent(app, type));
            binds.add(new Intent(app, type));
            for (String action : actions) {
                binds.add(new Intent(action, null, app, type));
            }
            // Only this type's bind intents are registered here; those of earlier types already
            // were.
            for (Intent bind : binds) {
                if (bind.getComponent().getClassName().equals(type.getName())) {
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), binder);
                }
            }
        }
        return type.cast(service);
    }

    /** Lets the app bind to the player and the cache, as every screen does in onStart. */
    Host bindable() {
        // Screens bind the player with the START action, so that intent must resolve to it too.
        service(AudioService.class, Harness.P + "audio.action.START");
        service(AudioCacheService.class);
        return this;
    }

    /**
     * Runs what the app started, and what that starts, until nothing is left; an IntentService
     * handles its intent on this thread. Returns the intents run.
     */
    List<Intent> run() throws Exception {
        List<Intent> done = new ArrayList<>();
        idle();
        // Idling after each intent lets what it posted run and queue what it starts.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; idle()) {
            if (isBind(next)) {
                continue;
            }
            done.add(next);
            Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            // An IntentService gets a fresh instance per intent and is handled here, not on a
            // worker thread.
            if (IntentService.class.isAssignableFrom(type)) {
                Service service = Robolectric.buildService(type, next).create().get();
                // getDeclaredMethod finds onHandleIntent only if the class itself declares it, not
                // a superclass.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, next);
            } else {
                // Other services keep their one instance; the start id counts the intents run so
                // far.
                service(type).onStartCommand(next, 0, done.size());
            }
        }
        return done;
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : binds) {
            // filterEquals compares action, data, type, class and categories, not extras.
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
