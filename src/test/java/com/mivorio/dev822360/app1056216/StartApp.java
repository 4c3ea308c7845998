/*
 * Launches every screen the runner lists as a launcher entry, prints its title and the row texts
 * AppRunner reads, and draws the whole window into a PNG named after the activity class. NATIVE
 * graphics mode makes the drawing produce real pixels.
 */
package com.mivorio.dev822360.app1056216;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app: launches each screen from its launcher entry, prints its title and rows, and saves a picture of it
 * under target/screens/. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void launchEachScreen() throws Exception {
        AppRunner runner = new AppRunner();
        File folder = new File("target/screens");
        folder.mkdirs();
        for (String name : runner.launcherScreens()) {
            Activity screen = runner.launch(name).get();
            Toolbar toolbar = AppRunner.find(screen.getWindow().getDecorView(), Toolbar.class);
            // The toolbar title is preferred; a screen without a Toolbar prints the activity title
            // instead.
            System.out.println(name + ": " + (toolbar != null ? toolbar.getTitle() : screen.getTitle()));
            for (String row : AppRunner.rows(screen))
                System.out.println("  " + row);
            View window = screen.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, and ARGB_8888 keeps full colour and
            // alpha.
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream(new File(folder, screen.getClass().getSimpleName() + ".png"))) {
                // PNG is lossless, so the quality value 100 has no effect on the output.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        runner.close();
    }
}
