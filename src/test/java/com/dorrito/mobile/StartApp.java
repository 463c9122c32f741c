package com.dorrito.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host (see README): Robolectric launches the manifest's launcher activity
 * as a device would, against the route server stand-in, follows the screen it opens and leaves a
 * PNG of the screen in front in target/screen.png. With -Dstart.user and -Dstart.pin it logs in
 * on the login screen first, so the PNG shows Main.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        String user = System.getProperty("start.user");
        Activity front;
        if (user == null) {
            MainActivity main = launch();
            front = open(main, LoginActivity.class);
        } else {
            front = login(user, System.getProperty("start.pin", ""));
            waitUntil(() -> app().mSesion.mSesionActiva || front.isFinishing());
        }
        View screen = front.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen in front: " + front.getClass().getSimpleName() + " -> " + png.getAbsolutePath());
    }
}
