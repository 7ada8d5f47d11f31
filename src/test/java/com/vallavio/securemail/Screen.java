package com.vallavio.securemail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/** The host's part of a run: follows the activities the app starts, prints and saves what shows. */
public class Screen {

    /** Starts the activity the intent names and every activity it starts in turn; returns the last. */
    public static Activity follow(Intent intent) throws Exception {
        Activity activity = null;
        while (intent != null) {
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(c, intent).setup().get();
            settle();
            intent = Shadows.shadowOf(activity).getNextStartedActivity();
            if (intent != null && intent.getComponent() == null) intent = null; // a system screen, e.g. a permission request
        }
        return activity;
    }

    /** Runs the main looper until the condition holds (the app's worker threads and the server answer meanwhile). */
    public static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Links the device from the login screen with a password account; returns the screen that follows. */
    public static Activity link(String email, String password) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        final Activity login = follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        ((TextView) login.findViewById(R.id.emailField)).setText(email);
        login.findViewById(R.id.nextBtn).performClick();
        waitFor(() -> login.findViewById(R.id.passwordField) != null);
        ((TextView) login.findViewById(R.id.passwordField)).setText(password);
        login.findViewById(R.id.connectBtn).performClick();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = Shadows.shadowOf(login).getNextStartedActivity()) != null);
        return follow(next[0]);
    }

    /** Lets the main looper and the app's worker threads finish what they started. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The visible views with text, one a line. */
    public static String text(View v) {
        StringBuilder sb = new StringBuilder();
        dump(v, sb);
        return sb.toString();
    }

    private static void dump(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String kind = v instanceof EditText ? "field" : v instanceof Checkable ? "choice" : v.isClickable() ? "button" : "text";
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0)
                sb.append('[').append(kind).append(v instanceof Checkable && ((Checkable) v).isChecked() ? " on" : "").append("] ").append(s).append('\n');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Draws the activity's window into a PNG file. */
    public static void png(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
