/*
 * Launches the app's launcher activity and holds for two rounds of two seconds, laying out the
 * window at a fixed 1080 by 1920 pixels after each round. It then walks the view tree, printing
 * each visible non-empty text, and draws the window into a bitmap of the same size. That bitmap is
 * saved as a full-quality PNG.
 */
package com.bradevex.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start here, with Robolectric as its host (backend/backend.sh app): the Application,
 * then the launcher screen; once its queries are done it prints the screen's visible texts and
 * writes target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppCase {

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        View root = activity.getWindow().getDecorView();
        // The second round lays out again any views that the queries added after the first layout.
        for (int i = 0; i < 2; i++) {
            long until = System.currentTimeMillis() + 2000;
            // await here acts as a timed pause: the condition only turns true once 2000 ms have
            // passed.
            await(() -> System.currentTimeMillis() > until);
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
        }
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png");
    }

    /**
     * Depth-first walk; a view that is not VISIBLE is skipped together with all its children, and
     * any TextView subclass, buttons included, prints its text.
     */
    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
