/*
 * Wires the app to a locally started ServerStandIn, brings up LauncherActivity as the launcher
 * would, and waits in real time for its delayed work. It then follows at most one started
 * activity, prints the visible text of whatever is on screen, and renders its decor view to a
 * bitmap. The main method runs the class through JUnitCore, so the Robolectric runner, native
 * graphics mode and the fixed 411x731 dp xhdpi screen all still apply. The print helper walks the
 * view tree depth first.
 */
package com.TelbeRa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.TelbeRa.Certification.LauncherActivity;
import com.TelbeRa.common.server.CAServerInterface;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.ServerStandIn;

/**
 * The start command (scripts/start.sh): Robolectric is the app's host here. It starts the server stand-in on
 * this machine and points the server setting at it, starts the app as the launcher does, lets the 3-second
 * splash pass, then prints what the screen shows and writes it as a PNG picture (target/screen.png).
 * Not a test: its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppStart {

    public static void main(String[] args) {
        // Failure traces go to stderr, and the exit code is 0 only when every test in the class
        // passed, so a calling script can branch on it.
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ServerStandIn server = new ServerStandIn();
        Application app = RuntimeEnvironment.getApplication();
        // The URL that start() returns is stored before any activity is built, so the app's server
        // calls from then on reach this server.
        CAServerInterface.setServerUrl(app, server.start());

        Activity shown = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // This is a real sleep, not looper time: 3.5 s outlasts the splash delay, and the idle()
        // that follows runs the main-looper work that became due.
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        // Only one hop is followed; if the splash started nothing, the launcher itself is printed
        // and drawn.
        if (next != null) {
            // The started intent names its target only as a class name string, so the class is
            // loaded by reflection and narrowed to Activity before being built with that same
            // intent.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(type, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }

        View root = shown.getWindow().getDecorView();
        System.out.println("Screen: " + shown.getClass().getName());
        print(root);
        // The bitmap matches the laid-out decor view pixel for pixel; if layout left either size
        // at zero, createBitmap throws and no picture is written.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
        server.stop();
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Button extends TextView, so buttons pass the same text check and only get an extra
        // marker; views with empty text print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof Button ? "  [button] " : "  ") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
