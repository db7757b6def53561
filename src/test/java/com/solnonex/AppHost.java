package com.solnonex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of running the app under Robolectric, as Android would do it: start the
 * activities and services the app asks for, deliver activity results, run the main looper.
 */
public final class AppHost {
    private AppHost() {
    }

    private static final List<ActivityController<?>> running = new ArrayList<>();

    /** Runs the main looper, then destroys the activities that finished, as the system does. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (ActivityController<?> controller : new ArrayList<>(running)) {
            if (controller.get().isFinishing()) {
                running.remove(controller);
                controller.pause().stop().destroy();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    public static void reset() {
        running.clear();
    }

    /** Starts the activity an intent resolves to, through its whole start-up. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws Exception {
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name;
        Class<T> type = (Class<T>) Class.forName(name);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        running.add(controller);
        idle();
        return controller.get();
    }

    /** Hands a new intent to a running activity, as for a singleTop activity on top. */
    public static void newIntent(Activity activity, Intent intent) {
        for (ActivityController<?> controller : running) {
            if (controller.get() == activity) {
                controller.newIntent(intent);
            }
        }
        idle();
    }

    /** Starts the activity that `from` asked for last, or returns null if it asked for none. */
    public static <T extends Activity> T follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : start(next);
    }

    /**
     * Runs the activity that `from` started for a result, lets `act` work on it, and hands its
     * result back to `from`.
     */
    public static void forResult(Activity from, java.util.function.Consumer<Activity> act) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).getNextStartedActivity();
        Activity child = start(request.intent);
        act.accept(child);
        idle();
        shadowOf(from).receiveResult(request.intent, shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        idle();
    }

    /** Starts each service the app asked to start, as the system would. */
    @SuppressWarnings("unchecked")
    public static void startServices() throws Exception {
        idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>)
                    Class.forName(intent.getComponent().getClassName());
            // on a device the intent crosses to the service as a Parcel
            Parcel parcel = Parcel.obtain();
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent delivered = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            delivered.setExtrasClassLoader(type.getClassLoader());
            Robolectric.buildService(type, delivered).create().startCommand(0, 1);
            idle();
        }
    }

    /** The texts a person sees on the screen, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file (needs Robolectric's native graphics). */
    public static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
