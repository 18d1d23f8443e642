package com.quasarel.android.localwifispeedtesterpro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): runs the launcher under Robolectric and writes its screen to
 * target/main-screen.png.  mvn -q test -Dtest=StartMainScreen
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp", shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class StartMainScreen {
    @Test
    public void start() throws Exception {
        View screen = Robolectric.buildActivity(MainFragmentActivity.class).setup().get().getWindow().getDecorView();
        // setup() has laid out the decor view, so its size comes from the w360dp-h720dp
        // qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The return value is ignored; if the folder still cannot be made, the stream below
        // throws.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
