/*
 * Opens each of the four screens in turn, prints the visible texts of the whole window and saves a
 * PNG of it. Robolectric runs with native graphics here, so drawing the decor view into a bitmap
 * produces real pixels.
 */
package com.smart.mobileapps.fbdownloader;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric, its host here: {@code mvn -B test -Dtest=StartApp}. Presses each
 * button, prints the texts of each screen and writes a picture of it to target/screen-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        int[] buttons = {R.id.home_button, R.id.downloads_button, R.id.gallery_button, R.id.help_button};
        for (int button : buttons) {
            activity.findViewById(button).performClick();
            shadowOf(getMainLooper()).idle();
            // For example, home_button becomes home, which gives target/screen-home.png.
            String name = activity.getResources().getResourceEntryName(button).replace("_button", "");
            View root = activity.getWindow().getDecorView();
            StringBuilder texts = new StringBuilder();
            collectTexts(root, texts);
            System.out.println("== " + name + ":" + texts);
            // Sized from the decor view after the looper has been idled; the bitmap is then drawn
            // into from that view.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            // The target folder must already exist, and the Maven build creates it.
            try (OutputStream out = new FileOutputStream("target/screen-" + name + ".png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // Only views that are shown are included, so texts of views that are not visible are left
        // out.
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            // An empty TextView prints its hint instead, and a null hint is appended as the text
            // null.
            texts.append(" [").append(text.getText().length() > 0 ? text.getText() : text.getHint()).append(']');
        }
        // Depth-first in child order, so the texts come out in layout order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
