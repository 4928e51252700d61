/*
 * Boots MainActivity under Robolectric on a fixed phone-sized screen, with the backend pointed at
 * the stub server, and advances the main looper by one second. It then dumps the visible text and
 * web view addresses of the window's view tree to standard output. A custom runner turns on native
 * graphics when the JVM reports amd64. The test writes a PNG of the window only in that mode, and
 * it prints and swallows any drawing failure.
 */
package com.elsatia.justinbieber;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: the launcher activity under Robolectric, with the stand-in server
 * running; prints what the screen shows and saves target/screenshot.png where native graphics load.
 */
@RunWith(AppStart.Runner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class AppStart {

    /** Native graphics, which draw the screenshot, load on x86_64 only; elsewhere the start goes on without. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            // The helper runs as the argument to the super constructor, so the property is set
            // before the Robolectric runner is built.
            super(nativeGraphicsOnX86(testClass));
        }

        private static Class<?> nativeGraphicsOnX86(Class<?> testClass) {
            if (System.getProperty("os.arch").equals("amd64")) {
                System.setProperty("robolectric.graphicsMode", GraphicsMode.Mode.NATIVE.name());
            }
            return testClass;
        }
    }

    @Test
    public void start() throws Exception {
        System.out.println("stub server at " + Helpers.useStubServer());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Lets the first second of posted and delayed work run, so the pages have started loading
        // before the dump.
        Helpers.idleFor(1000);
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        print(root, "  ");
        if (!GraphicsMode.Mode.NATIVE.name().equals(System.getProperty("robolectric.graphicsMode"))) {
            System.out.println("no screenshot: native graphics load on x86_64 only");
            return;
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/screenshot.png");
        } catch (Throwable e) {
            // Catching Throwable lets native drawing errors end the run with a message instead of
            // a failure.
            System.out.println("no screenshot here: " + e);
        }
    }

    private static void print(View view, String indent) {
        // Checked before visibility, so even a hidden web view reports the address it last loaded.
        if (view instanceof WebView) {
            System.out.println(indent + "web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        // A hidden view hides its whole subtree. Children print at the same indent, so the output
        // is one flat list.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
