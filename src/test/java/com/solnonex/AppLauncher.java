package com.solnonex;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: launches the app from its launcher intent in Robolectric, starts the
 * services it asks for, prints the texts on the screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(app);
        Activity activity = AppHost.start(launcher);
        AppHost.startServices();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        AppHost.texts(activity.getWindow().getDecorView()).forEach(System.out::println);
        AppHost.screenshot(activity, "target/screen.png");
        System.out.println("== screenshot: target/screen.png ==");
    }
}
