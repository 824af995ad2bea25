/*
 * Launches the screen through AppHost, prints the toolbar title, each row's title and description
 * and the player bar with its play or pause state, then draws the whole window into a bitmap saved
 * as a PNG. NATIVE graphics mode makes that drawing produce real pixels rather than an empty
 * image.
 */
package com.galribex.azanaudiomp3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does, prints what the screen shows and writes target/screen.png.
 * Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Audio75084 activity = new AppHost().launch(AppHost.launcherIntent()).get();
        View window = activity.getWindow().getDecorView();

        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + i + ": " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
        }
        System.out.println("Player: " + text(window, R.id.track_title) + " " + text(window, R.id.time_current)
                + " / " + text(window, R.id.time_total)
                + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? " [pause]" : " [play]"));

        // The bitmap takes the decor view's laid-out size, so layout must have finished during the
        // launch.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // PNG is lossless, so the quality of 100 has no effect; the stream is closed even if
        // compress fails, and opening fails when the target folder is missing.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    /**
     * Returns the text as it is; the string concatenation above turns it into a string.
     */
    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
