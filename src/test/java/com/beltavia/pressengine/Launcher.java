/*
 * Starts the app the way a device launcher would. It asks the package manager for the launch
 * intent and builds whichever activity that intent names. It then waits for the list to fill and
 * the splash to go, prints each row, and draws the window into target/home.png. Native graphics
 * mode makes drawing produce real pixels rather than an empty bitmap.
 */
package com.beltavia.pressengine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belrivel.conmiokit.model.Article;
import com.belrivel.conmiokit.model.Section;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host (README): the manifest's launcher intent against the stand-in server,
 * then prints the home list and writes target/home.png. Run with mvn -B test -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        TestSupport.startServer();
        // The activity is taken from the manifest's launcher entry rather than named in code. If
        // that entry is missing, the intent is null and getComponent below throws
        // NullPointerException.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.beltavia.pressengine");
        Activity home = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        ListView list = (ListView) home.findViewById(R.id.home_activity_listview);
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
        // Rows can be present while the splash still covers them, so waiting for GONE keeps the
        // splash out of the screenshot.
        TestSupport.waitFor(() -> home.findViewById(R.id.home_splash_layout).getVisibility() == View.GONE);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            // Sections print with a "== " prefix and articles are indented by three spaces, which
            // gives a readable outline of the list.
            System.out.println(row instanceof Section ? "== " + ((Section) row).getName() : "   " + ((Article) row).getHeadline());
        }
        View screen = home.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. A width or height of zero makes
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/home.png");
    }
}
