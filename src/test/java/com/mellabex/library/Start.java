package com.mellabex.library;

import android.content.Intent;

import com.mellabex.library.publisherSelection.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start of the program (README): the launcher opens SplashScreenActivity with the stand-in server up and a
 * location fix; the app runs to the first screen a user acts on. Each screen shown is drawn to target/screens/.
 * Not a test: run it with `mvn test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() {
        Host host = new Host();
        host.screens = new File("target/screens");
        host.launch(SplashScreenActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        host.runUntil("the first screen a user acts on",
                () -> !(host.top() instanceof SplashScreenActivity || host.top() instanceof WelcomeActivity), 120000);
        host.run(5000);
        Host.draw(host.top(), new File(host.screens, "last-" + host.top().getClass().getSimpleName() + ".png"));
        System.out.println("Started: " + host.top().getClass().getName() + "; screens in " + host.screens);
    }
}
