/*
 * Checks the screen after the automatic sign-in, then renders the whole window into a bitmap.
 * GraphicsMode NATIVE makes Robolectric draw real pixels for that picture.
 */
package com.talmetec.tapclicks;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.talmetec.tapclicks.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app's start (see README): the stored settings point it at the stand-in server, LoginActivity
 * signs in by itself, and MainActivity opens on the Leads tab, whose texts are printed and whose
 * picture is written to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends AppTest {

    @Test
    public void autoLoginOpensLeadsTab() throws Exception {
        final MainActivity main = signIn();
        final RecyclerView leads = main.findViewById(R.id.services_recycler);
        // The adapter stays null until the list is bound, so it is checked before its item count.
        waitFor("the first page of leads", () -> leads.getAdapter() != null && leads.getAdapter().getItemCount() > 1);

        View screen = main.getWindow().getDecorView();
        System.out.println("Screen texts: " + texts(screen));
        assertEquals(main.getString(R.string.title_leads), main.getSupportActionBar().getTitle().toString());
        assertTrue(texts(screen).contains("Alice Stone"));

        // The bitmap takes the decor view's laid-out size, and drawing the view onto its canvas
        // fills it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, otherwise FileOutputStream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
            // PNG is lossless, so the quality of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
