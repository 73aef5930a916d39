/*
 * Checks that BitmapUtil.resizeImageFile rewrites a large ".jpg" file in place at a power-of-two
 * reduction, and that it leaves a ".jpeg" file untouched and returns false for it.
 */
package com.syrevel.gtracegoiot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void resizeImageFileShrinksByAPowerOfTwo() throws Exception {
        File file = folder.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // The limit is 1024 by 768. Halving 4000 by 3000 gives 2000 by 1500, still too big;
        // quartering gives 1000 by 750, which fits, so a factor of 4 is expected.
        assertTrue(BitmapUtil.resizeImageFile(file.getPath(), 1024, 768, 90));

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        assertEquals(1000, bounds.outWidth);
        assertEquals(750, bounds.outHeight);
    }

    @Test
    public void anImageWithAnotherSuffixIsLeftWholeAndNotReportedRewritten() throws Exception {
        File file = folder.newFile("photo.jpeg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // An unchanged byte length after the call shows the file was not rewritten.
        long size = file.length();

        assertFalse(BitmapUtil.resizeImageFile(file.getPath(), 1024, 768, 90));
        assertEquals(size, file.length());
    }
}
