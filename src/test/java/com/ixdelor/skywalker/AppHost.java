package com.ixdelor.skywalker;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.ixdelor.skywalker.activities.KiwanoActivity;
import com.ixdelor.skywalker.bluetooth.LFBluetootService;
import com.ixdelor.skywalker.utils.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.IdentityHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as Android does it on a phone: a fresh process (the service's static instance
 * and threads from an earlier run gone), LFBluetootService created and bound to whoever binds it,
 * then the launcher screen.
 */
public final class AppHost {
    /** Where the update check's store page is served in a run; nothing listens unless a test does. */
    public static final int UPDATE_PORT = 18093;
    private static final Map<Activity, ActivityController<?>> screens = new IdentityHashMap<>();

    private AppHost() {
    }

    public static ActivityController<KiwanoActivity> launch() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(LFBluetootService.class.getName() + "$")) {
                thread.interrupt();
                thread.join(1000);
            }
        }
        Field instance = LFBluetootService.class.getDeclaredField("mbleService");
        instance.setAccessible(true);
        instance.set(null, null);
        // The dashboard's update check reads this store page: a setting points it at this machine.
        Constants.PREFERENCES_UPDATE_URL = "http://127.0.0.1:" + UPDATE_PORT + "/store?id=";
        Application app = RuntimeEnvironment.getApplication();
        LFBluetootService service = Robolectric.setupService(LFBluetootService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LFBluetootService.class), service.onBind(null));
        ActivityController<KiwanoActivity> controller = Robolectric.buildActivity(KiwanoActivity.class).setup();
        screens.clear();
        screens.put(controller.get(), controller);
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen the last one started, created and shown in front; the one it covers is paused. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        if (screens.containsKey(from)) {
            screens.get(from).pause();
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.put(controller.get(), controller);
        T activity = controller.get();
        idle();
        return activity;
    }

    /** The controller of a screen that launch or next opened, to take it through its lifecycle. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> controller(T screen) {
        return (ActivityController<T>) screens.get(screen);
    }
}
