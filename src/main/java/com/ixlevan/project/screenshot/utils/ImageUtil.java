/*
 * Turns an Activity's window into a bitmap and writes that bitmap as PNG, either to a file or as
 * Base64 text. takeScreenShot makes the bitmap that the other two take. Both writers pass quality
 * 100, which PNG, being lossless, ignores.
 */
package com.ixlevan.project.screenshot.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {
  /**
   * Draws the Activity's window into a bitmap of its size. Returns null when there is no Activity
   * or the window has no size yet.
   */
  public static Bitmap takeScreenShot(Activity activity) {
    if (activity == null) {
      return null;
    }
    // The decor view is the window's root, so the image covers the whole window, not only the
    // content view.
    View decorView = activity.getWindow().getDecorView();
    if (decorView.getWidth() <= 0 || decorView.getHeight() <= 0) {
      return null;
    }
    Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
    decorView.draw(new Canvas(bitmap));
    return bitmap;
  }

  /**
   * Writes the bitmap as PNG to path, making missing parent folders. A failure is printed, not thrown.
   */
  public static void saveFile(Bitmap bitmap, String path) {
    File file = new File(path);
    File parent = file.getParentFile();
    // The result of mkdirs is not checked; if it fails, opening the file throws and the error is
    // printed.
    if (parent != null && !parent.exists()) {
      parent.mkdirs();
    }
    // An existing file is overwritten.
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * The bitmap's PNG bytes in Base64, without line breaks.
   */
  public static String bitmapToBase64(Bitmap bitmap) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
  }
}
