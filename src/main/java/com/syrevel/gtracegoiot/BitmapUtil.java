package com.syrevel.gtracegoiot;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/*
* Static functions for manipulating Bitmap
*
*/
public class BitmapUtil {
    private final static String TAG = BitmapUtil.class.getSimpleName();
    private final boolean enabled;

    public BitmapUtil() {
        enabled = false;
    }

    //Stack bitmaps into one bitmap
    public static Bitmap stackBitmaps(Bitmap[] bitmaps, int padding) {
        // All bitmaps are assumed to share the size of the first, and an empty array throws. With
        // 3 bitmaps of 100x50 and padding 4, the output is 108 x (3*50 + 4*4) = 108x166.
        int maxWidth = bitmaps[0].getWidth() + padding*2;
        int maxHeight = bitmaps[0].getHeight()*bitmaps.length + padding*(bitmaps.length+1);

        Bitmap output = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
        if (output != null) {
            Canvas canvas = new Canvas(output);
            canvas.drawColor(Color.DKGRAY);

            int w = bitmaps[0].getWidth();
            int h = bitmaps[0].getHeight();

            int i = 0;
            for (Bitmap bmp : bitmaps) {
                int left = padding;
                // Each tile is preceded by one padding band. Tile 2 with h=50 and padding 4 starts
                // at 4*3 + 50*2 = 112.
                int top = padding*(i+1) + h*i;

                canvas.drawBitmap(bmp, left, top, null);
                // The light line of the shadowed frame is one pixel outside the tile. It falls in
                // the padding when padding is at least 1.
                drawShadowedFrame(canvas, left, top, left + w - 1, top + h - 1);
                i++;
            }

            drawFrame(canvas, 0, 0, maxWidth - 1, maxHeight - 1);
        }
        return output;
    }

    @SuppressLint("NewApi")
    public static File getPublicDirectory(String directory) {
        final File folder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), directory);
        } else {
            folder = new File(Environment.getExternalStorageDirectory(), directory);
        }
        // Returns null when the folder neither exists nor can be created, so callers must check.
        return (folder.exists() || folder.mkdirs()) ? folder : null;
    }

    // draw a dark gray outline of a rectangle
    protected static void drawFrame(Canvas canvas, float l, float t, float r, float b) {
        Paint paint = new Paint();
        paint.setColor(Color.DKGRAY);
        drawRectOutline(canvas, l, t, r, b, paint);
    }

    /**
     * r and b are inclusive pixel coordinates; callers pass left + w - 1.
     */
    protected static void drawRectOutline(Canvas canvas, float l, float t, float r, float b, Paint paint) {
        // draw a rectangle outline using lines
        canvas.drawLine(l, t, r, t, paint);
        canvas.drawLine(r, t, r, b, paint);
        canvas.drawLine(r, b, l, b, paint);
        canvas.drawLine(l, b, l, t, paint);
    }

    public static boolean saveBitmap(Bitmap bitmap, final String path, int quality) {
        boolean result = false;

        if (bitmap != null) {
            OutputStream outputStream = null;
            try {
                File file = new File(path);
                
                // The format comes from the text after the last dot, so a name without a dot is
                // compared whole. Any suffix other than png or jpg writes nothing, returns false
                // and leaves the file as it was.
                final String fileName = path.substring(path.lastIndexOf("/") + 1);
                final String sfx = fileName.substring(fileName.lastIndexOf(".") + 1);
                if (sfx.equalsIgnoreCase("png") || sfx.equalsIgnoreCase("jpg"))
                  outputStream = new BufferedOutputStream(new FileOutputStream(file));
                if (sfx.equalsIgnoreCase("png")) {
                  result = bitmap.compress(Bitmap.CompressFormat.PNG, quality, outputStream);
                } else if (sfx.equalsIgnoreCase("jpg")) {
                  result = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                }
            } catch (Exception e) {
            } finally {
                try {
                    // A failed flush or close makes the result false; the stream is closed either
                    // way. If the stream was never opened, the null dereference also lands in the
                    // catch below.
                    try {
                        outputStream.flush();
                    } finally {
                        outputStream.close();
                    }
                } catch (Exception e) {
                    result = false;
                }
            }
        }
        return result;
    }

    /* Resize and rotate image file in place.
     * 
     * fileName
     * maxWidth
     * maxHeight
     * quality (for png and jpg)
     * 
     * If width or height exceeds max<dimension> constraint, scale the image down by a power of two.
     * If EXIF orientation flag set, rotate image accordingly.
     * 
     * Writes the file in place and returns true if it was rewritten.
     * 
     */
    public static boolean resizeImageFile(String fileName, int maxWidth, int maxHeight, int quality) {
      boolean bitmapOk = false;
      Matrix rotationMatrix = null;
      boolean doRotate = false;
      
      try {
          ExifInterface exif = new ExifInterface(fileName);
          
          rotationMatrix = new Matrix();
          // A missing tag reads as ORIENTATION_NORMAL, so such files are re-encoded as well. Other
          // values, such as flips, leave doRotate false. An EXIF read failure also leaves it
          // false, with rotationMatrix possibly null.
          int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
          switch (rotation) {  
          case ExifInterface.ORIENTATION_NORMAL:
              // a normal orientation is re-encoded as well
              doRotate = true;
              rotationMatrix.setRotate(0);
              break;
          case ExifInterface.ORIENTATION_ROTATE_90:  
              doRotate = true;
              rotationMatrix.setRotate(90);  
              break;  
          case ExifInterface.ORIENTATION_ROTATE_180:  
              doRotate = true;
              rotationMatrix.setRotate(180);  
              break;  
          case ExifInterface.ORIENTATION_ROTATE_270:  
              doRotate = true;
              rotationMatrix.setRotate(270);  
              break;  
          default:
              doRotate = false;
          }
      } catch (Exception ee) {
      }

      BitmapFactory.Options options  = null;
      Bitmap resizedImage = null;
      boolean resizeIt = false;
      try {
        // get the file bounds
        options = new BitmapFactory.Options();
        if (options != null) {
          options.inJustDecodeBounds = true;
          // With inJustDecodeBounds set, the decode only fills outWidth and outHeight. A failed
          // read leaves them at -1, so no resize happens.
          resizedImage = BitmapFactory.decodeFile(fileName, options);
            
          int boundsWidth = options.outWidth;
          int boundsHeight = options.outHeight;
          double factor = 1.0;
              
          // see if it needs to be resized
          if (boundsHeight > maxHeight || boundsWidth > maxWidth) {
            resizeIt = true;
            // shift is log2(largest side / larger limit) rounded up, so factor is a power of
            // two. For 4000x3000 with limits 1024x768: 4000/1024 = 3.9, shift 2, factor 4,
            // target 1000x750. For 1400x1000 against the same limits, shift is 1 and the target
            // 700x500.
            int shift = (int)Math.ceil(Math.log(Math.max(maxWidth, maxHeight)/ (double)Math.max(boundsHeight, boundsWidth))/Math.log(0.5));
            factor = Math.pow(2, shift);
            // maxWidth and maxHeight are reused to hold the exact target size for
            // createScaledBitmap.
            maxWidth = (int)Math.round(boundsWidth/factor);
            maxHeight = (int)Math.round(boundsHeight/factor);
          }

          // The decoder subsamples by the same power of two, so the scale step below only adjusts
          // for rounding.
          options.inSampleSize = (int)Math.round(factor);
          options.inJustDecodeBounds = false;
              
          if (resizedImage != null) {
              resizedImage.recycle();
              resizedImage = null;
          }
        }
      } catch (Exception ee) {
      }

      // When neither resize nor rotation applies, the file is left untouched and false is
      // returned.
      try {
        // resize and/or rotate if needed
        if (resizeIt || doRotate) {
          // create resized bitmap
          resizedImage = BitmapFactory.decodeFile(fileName, options);
          if (resizedImage != null) {
            if (resizeIt) {
              resizedImage = Bitmap.createScaledBitmap(resizedImage, maxWidth, maxHeight, false);
            }

            // A rotation of 90 or 270 swaps width and height in the saved file.
            if (doRotate) {
              // rotate it
              resizedImage = Bitmap.createBitmap(resizedImage, 0, 0, resizedImage.getWidth(), resizedImage.getHeight(), rotationMatrix, true);
            }

            // save file in place
            bitmapOk = saveBitmap(resizedImage, fileName, quality);
          }
        }
      } catch (Exception ee) {
        bitmapOk = false;
      } finally {
        // Recycled only after saving, since compress reads the pixels.
        if (resizedImage != null)
          resizedImage.recycle();
      }
      return bitmapOk;
    }

    /**
     * Dark outline on the given rectangle, with a light outline one pixel outside it on every
     * side.
     */
    protected static void drawShadowedFrame(Canvas canvas, float l, float t, float r, float b) {
        Paint paint = new Paint();

        paint.setColor(Color.DKGRAY);
        drawRectOutline(canvas, l, t, r, b, paint);
        paint.setColor(Color.LTGRAY);
        drawRectOutline(canvas, l - 1, t - 1, r + 1, b + 1, paint);
    }

}
