/*
 * Builds the activity with native graphics so the decor view draws real pixels into an ARGB
 * bitmap. The screen size and density come from the Config qualifiers.
 */
package com.mycompany.gobool;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** The start here (mvn test -Dtest=Start): opens MainActivity as the launcher does and saves the screen as target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        View screen = Robolectric.buildActivity(MainActivity.class, launcher).setup().get().getWindow().getDecorView();
        // Runs work still queued on the main looper, so it is done before the view is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        // xhdpi is 2 px per dp, so 360x640 dp gives a 720x1280 bitmap when the decor view fills
        // the screen.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
