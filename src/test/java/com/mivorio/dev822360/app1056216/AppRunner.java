package com.mivorio.dev822360.app1056216;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the app under Robolectric as a device would: a screen starts from its launcher entry, the services it starts
 * run, the services it binds are the real ones, and every audio source plays for a minute.
 */
final class AppRunner {
    static final String P = "com.mivorio.dev822360.app1056216.";
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    AppRunner() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        bindable(AudioService.class, P + "audio.action.START", P + "audio.action.PLAY");
        bindable(AudioCacheService.class, AudioCacheService.ACTION_START);
    }

    /** The screens the launcher lists, by class name. */
    List<String> launcherScreens() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<String> names = new ArrayList<>();
        app.getPackageManager().queryIntentActivities(launcher, 0).forEach(info -> names.add(info.activityInfo.name));
        return names;
    }

    /** Starts a screen from its launcher entry and lets the app settle. */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> launch(String className) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(className);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, type);
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        settle();
        return screen;
    }

    /** The running instance of a service, created when first asked for or started. */
    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        return (S) controller(type).get();
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> type) {
        ServiceController<? extends Service> c = running.get(type.getName());
        if (c == null) {
            c = Robolectric.buildService(type).create();
            running.put(type.getName(), c);
        }
        return c;
    }

    /**
     * Ends the screens it launched and the services still running, as when the app goes away, so that none of them
     * hears the broadcasts of the next test.
     */
    void close() {
        for (ActivityController<? extends Activity> screen : screens)
            if (!screen.get().isDestroyed())
                screen.pause().stop().destroy();
        screens.clear();
        for (ServiceController<? extends Service> c : running.values())
            c.destroy();
        running.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void bindable(Class<? extends Service> type, String... actions) {
        ComponentName name = new ComponentName(app, type);
        for (String action : actions) {
            Intent intent = new Intent(action).setClass(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, controller(type).get().onBind(intent));
        }
    }

    /** Runs what the app has started and delivers what it has posted, until nothing is left. */
    @SuppressWarnings("unchecked")
    void settle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null)
                return;
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(type))
                    Robolectric.buildIntentService((Class<? extends IntentService>) type, started).create().handleIntent().destroy();
                else
                    controller(type).withIntent(started).startCommand(0, round);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of each row of the screen's list, a row's texts joined by " | ". */
    static List<String> rows(Activity screen) {
        RecyclerView list = find(screen.getWindow().getDecorView(), RecyclerView.class);
        List<String> rows = new ArrayList<>();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(list.getChildAt(i), texts);
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
