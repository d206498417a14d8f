/*
 * Checks the saved-pictures collection against real files in the "Blur Image Pro" folder under
 * external storage. FavoritesActivity lists that folder on a worker thread behind a progress
 * dialog. The results reach the grid only when the main looper runs, so awaitScan must follow
 * every open and every rescan. The grid is then measured and laid out by hand at 480x800 so its
 * cells exist as children. Tapping a cell starts FxActivity with the file's path, and Back starts
 * MasterActivity; both finish the collection.
 */
package com.lorsato.mangabey.blur.image.pro.display;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.jordan.iraq.blur.image.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavoritesActivityTest {

    /**
     * The tests assume this folder does not exist at the start, because they assert that mkdirs
     * creates it.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "Blur Image Pro");

    /** Opens the collection and waits for its scan (1 s and more) and the grid's layout. */
    private static FavoritesActivity openLoaded() throws InterruptedException {
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        // The scan must finish before layout, or the grid would be laid out with an empty list.
        awaitScan();
        GridView grid = favorites.findViewById(R.id.gridView);
        // The grid has child cells only after it is measured and laid out, and getChildCount and
        // getChildAt depend on them.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        return favorites;
    }

    /**
     * This needs a dialog to be showing on entry. It polls for up to 5 s, sleeping 50 ms and then
     * draining the main looper so the posted results can close the dialog, and fails if the dialog
     * is still up after that.
     */
    private static void awaitScan() throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        long end = System.currentTimeMillis() + 5000;
        while (dialog.isShowing() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("scan never finished", dialog.isShowing());
    }

    private void save(String name, int w, int h) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void collectionShowsSavedPicturesAndOpensTheTappedOne() throws Exception {
        assertTrue(folder.mkdirs());
        save("a.png", 100, 50);
        save("b.png", 60, 120);
        save("c.png", 90, 90);
        // The folder order is read before opening. Grid cell i is expected to show listed[length -
        // 1 - i], the reverse of this listing.
        File[] listed = folder.listFiles();

        FavoritesActivity favorites = openLoaded();
        GridView grid = favorites.findViewById(R.id.gridView);
        assertEquals(3, grid.getChildCount());
        assertNotEquals(View.VISIBLE, favorites.findViewById(R.id.no_image).getVisibility());
        for (int i = 0; i < 3; i++) {
            ImageView cell = (ImageView) grid.getChildAt(i);
            assertNotNull(cell.getDrawable());
            cell.performClick();
            // Each tap's started intent is taken off the queue here, so the next pass sees only
            // the next tap's intent.
            Intent next = shadowOf(favorites).getNextStartedActivity();
            assertEquals(FxActivity.class.getName(), next.getComponent().getClassName());
            File file = listed[listed.length - 1 - i];
            assertEquals(file.getAbsolutePath(), next.getStringExtra("imageSaveLocation"));

            // Building FxActivity from the same intent shows the picture at the decoded file's
            // full size.
            FxActivity fx = Robolectric.buildActivity(FxActivity.class, next).setup().get();
            Bitmap shown = ((BitmapDrawable) ((ImageView) fx.findViewById(R.id.image)).getDrawable()).getBitmap();
            Bitmap decoded = BitmapFactory.decodeFile(file.getPath());
            assertEquals(decoded.getWidth(), shown.getWidth());
            assertEquals(decoded.getHeight(), shown.getHeight());
        }
        assertTrue(favorites.isFinishing());
    }

    @Test
    public void rescanHandsTheGridItsNewListsOnlyOnTheMainThread() throws Exception {
        assertTrue(folder.mkdirs());
        save("a.png", 100, 50);
        FavoritesActivity favorites = openLoaded();
        GridView grid = favorites.findViewById(R.id.gridView);
        save("b.png", 60, 120);
        // Request 1001 with RESULT_OK makes the collection list the folder again, which now holds
        // b.png as well.
        favorites.onActivityResult(1001, FavoritesActivity.RESULT_OK, null);
        Thread.sleep(500); // the worker has listed the folder; the main looper has not run
        // The worker has already seen two files, but the count is still 1, so the new list reaches
        // the adapter only through the main looper.
        assertEquals(1, grid.getAdapter().getCount());
        awaitScan();
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void missingOrEmptyFolderShowsNoImageAndBackGoesHome() throws Exception {
        // Round 0 has no folder at all; round 1 has an empty folder. Both must show no_image and
        // an empty grid.
        for (int round = 0; round < 2; round++) {
            if (round == 1) assertTrue(folder.mkdirs());
            FavoritesActivity favorites = openLoaded();
            assertEquals(0, ((GridView) favorites.findViewById(R.id.gridView)).getChildCount());
            assertEquals(View.VISIBLE, favorites.findViewById(R.id.no_image).getVisibility());

            favorites.findViewById(R.id.back).performClick();
            Intent next = shadowOf(favorites).getNextStartedActivity();
            assertEquals(MasterActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(favorites.isFinishing());
        }
    }
}
