/*
 * Resolves the launcher activity by reflection from the launch intent, so it opens whichever
 * activity the manifest marks, and starts it with that same intent. It then walks the bound rows,
 * the now-playing texts and the visible controls, printing them through text, which turns any
 * hidden view into an empty string. Native graphics mode makes drawing the decor view give real
 * pixels for the PNG.
 */
package com.evsalix.mpokoratombejuly;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: opens the app the way a phone does, from the manifest's launcher entry, prints what
 * the screen shows and saves it as target/screen.png. Not part of the test suite; run it with
 * `mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        PhoneHost host = new PhoneHost();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // The cast is unchecked, so the class is not tested against Activity at this point.
        Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // Passing the launch intent gives the activity the same intent a phone's launcher would.
        AppCompatActivity screen = (AppCompatActivity) Robolectric.buildActivity(screenClass, launch).setup().get();
        host.pump();

        System.out.println("Action bar: " + screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // " > " marks the activated row.
            System.out.println((row.isActivated() ? " > " : "   ") + text(row, R.id.track_row_title)
                    + " | " + text(row, R.id.track_row_description));
        }
        System.out.println("Now playing: " + text(screen.getWindow().getDecorView(), R.id.track_title)
                + "  [" + text(screen.getWindow().getDecorView(), R.id.time_current) + " / "
                + text(screen.getWindow().getDecorView(), R.id.time_total) + "]");
        StringBuilder controls = new StringBuilder("Controls shown:");
        // Controls are listed by content description, and only the visible ones, so the output
        // shows whether play or pause is offered.
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
            View control = screen.findViewById(id);
            if (control.getVisibility() == View.VISIBLE) {
                controls.append(' ').append(control.getContentDescription());
            }
        }
        System.out.println(controls);

        View root = screen.getWindow().getDecorView();
        // The decor view's size comes from the layout done during setup; createBitmap rejects a
        // zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory, which under Maven is the project root, where target
        // exists.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as " + png.getAbsolutePath());
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // INVISIBLE and GONE views both give an empty string.
        return view.getVisibility() == View.VISIBLE ? String.valueOf(view.getText()) : "";
    }
}
