package com.mivorio.dev712667.app858675;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host: opens a screen (-Dscreen=Audio432704 chooses another than
 * Audio432850), runs the services it starts, and writes a picture of its window to
 * target/screenshot-<screen>.png. Not part of the test run; see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Native graphics mode is needed for draw to put real pixels into the bitmap.
     */
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio432850");
        Host host = new Host().bindable();
        Activity activity = Robolectric.buildActivity(
                Class.forName(Harness.P + screen).asSubclass(Activity.class)).setup().get();
        host.run();

        View window = activity.getWindow().getDecorView();
        // The window is measured and laid out at exactly 480 x 800 so it fills the bitmap made
        // below.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target must already exist there.
        try (FileOutputStream out = new FileOutputStream("target/screenshot-" + screen + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
