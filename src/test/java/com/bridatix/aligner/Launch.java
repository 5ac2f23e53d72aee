package com.bridatix.aligner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start in its host: launches MainActivity under Robolectric against the stand-in server
 * and writes what the window shows to target/start.png. Run by the README's start command; not a test.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends AppCase {
    @Test public void start() throws Exception {
        launch();
        View root = roots().get(roots().size() - 1);
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started; the screen is in target/start.png");
    }
}
