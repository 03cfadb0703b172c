/*
 * Launches MainActivity under Robolectric with native graphics and the test Backend. It runs the
 * looper for two seconds so replies fill the screen, draws the window's decor view into an ARGB
 * bitmap and writes it as a PNG under target, printing its path.
 */
package xyz.welrara.tibet;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.File;
import java.io.FileOutputStream;

import xyz.welrara.tibet.activity.MainActivity;

/**
 * The README's start command (not part of the test run): launches the launcher activity against the
 * backend replacement and writes a screenshot of the first screen.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends TestSupport {
    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two seconds of looper time let the first screen's requests be answered and drawn.
        settle(2000);
        View view = activity.getWindow().getDecorView();
        // The decor view has a size only after setup laid it out; Bitmap.createBitmap throws for a
        // zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screenshot-main.png").getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file);
    }
}
