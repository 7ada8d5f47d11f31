/*
 * The launch intent that the package manager gives for this package goes to Screen.follow, and the
 * activity it returns feeds both the picture and the printed text, which opens with the activity's
 * simple class name between === marks.
 */
package com.vallavio.securemail;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The start command (README): launches the manifest's launcher activity, prints the screen and saves target/screen.png. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Activity screen = Screen.follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // A relative path, so the picture lands under the directory the test runs from.
        File png = new File("target/screen.png");
        Screen.png(screen, png);
        System.out.println("\n=== " + screen.getClass().getSimpleName() + " ===\n" + Screen.text(screen.getWindow().getDecorView()) + "(picture: " + png + ")");
    }
}
