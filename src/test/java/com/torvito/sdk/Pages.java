package com.torvito.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.List;

import androidx.appcompat.app.AppCompatActivity;

import com.torvito.util.PrefsStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the SDK's screens the way a host and a person do, and waits for their pages. */
final class Pages {

    /** Fresh prefs, as a new install has. */
    static void reset() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("torvito_offer_wall", 0).edit().clear().commit();
        new PrefsStore(app);
        // A WebView allows this on a device; Robolectric's stand-in asks for the call.
        CookieSyncManager.createInstance(app);
    }

    static AppCompatActivity host() {
        reset();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Offerwall.initApp(host, "key", "user");
        return host;
    }

    /** The offer list opened by Offerwall.show(). */
    static ActivityController<Activity> offerList() throws Exception {
        Activity host = host();
        Offerwall.show();
        return open(host);
    }

    /** A page's call on the bridge the fragment registered under that name. */
    static Object call(WebView web, String bridge, String name, Object... args) throws Exception {
        Object result = method(web, bridge, name, args).invoke(shadowOf(web).getJavascriptInterface(bridge), args);
        idle();
        return result;
    }

    /** The same call from the WebView's own bridge thread, as a page's script makes it. */
    static Object callFromScript(WebView web, String bridge, String name, Object... args) throws Exception {
        Method method = method(web, bridge, name, args);
        Object target = shadowOf(web).getJavascriptInterface(bridge);
        Object[] result = new Object[2];
        Thread thread = new Thread(() -> {
            try {
                result[0] = method.invoke(target, args);
            } catch (Exception e) {
                result[1] = e;
            }
        }, "JavaBridge");
        thread.start();
        thread.join();
        if (result[1] != null) {
            throw (Exception) result[1];
        }
        idle();
        return result[0];
    }

    private static Method method(WebView web, String bridge, String name, Object... args) throws Exception {
        for (Method method : shadowOf(web).getJavascriptInterface(bridge).getClass().getMethods()) {
            List<Class<?>> types = MethodType.methodType(void.class, method.getParameterTypes()).wrap().parameterList();
            boolean fits = method.getName().equals(name) && types.size() == args.length;
            for (int i = 0; fits && i < args.length; i++) {
                fits = args[i] == null ? types.get(i) == String.class : types.get(i).isInstance(args[i]);
            }
            if (fits) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The activity last started from this one, created and resumed. */
    static ActivityController<Activity> open(Activity from) throws Exception {
        return open(shadowOf(from).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    static ActivityController<Activity> open(Intent started) throws Exception {
        Class<Activity> type = (Class<Activity>) Class.forName(started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup();
    }

    /** The activity's WebView once its page is loaded. */
    static WebView web(Activity activity) throws InterruptedException {
        WebView web = activity.findViewById(R.id.web);
        for (int i = 0; i < 500 && shadowOf(web).getLastLoadedUrl() == null; i++) {
            idle();
        }
        return web;
    }

    static String url(Activity activity) throws InterruptedException {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    static void idle() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
