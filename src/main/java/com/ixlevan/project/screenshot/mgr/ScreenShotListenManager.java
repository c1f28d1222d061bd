/*
 * Reports new screenshots to a listener by watching the MediaStore images table. startListen
 * stores the start time and registers one main-looper observer on the images URI and its
 * descendants. Each change makes handleChange query the newest image and pass its path on only
 * when three things hold: it was added since listening began, a folder or file name holds a
 * keyword, and it differs from the path last reported. stopListen unregisters; a later startListen
 * registers again with a new start time, and the last path is kept.
 */
package com.ixlevan.project.screenshot.mgr;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.util.Locale;

/**
 * Watches the device's MediaStore for new screenshot images while listening.
 */
public class ScreenShotListenManager {
  /**
   * Keywords are matched as substrings of the lower-cased "folder/file" names. For example,
   * "Screenshots/Screenshot_1.png" becomes "screenshots/screenshot_1.png", which holds
   * "screenshot".
   */
  private static final String[] KEYWORDS = {
      "screenshot", "screen_shot", "screen-shot", "screencapture", "screen_capture", "screencap"
  };

  private final Context context;
  private OnScreenShotListener listener;
  private ContentObserver observer;
  /** When listening began, in seconds, as MediaStore's date_added is. */
  private long startSeconds;
  /** The last path reported: a device's media provider notifies more than once for one shot. */
  private String lastShotPath;

  private ScreenShotListenManager(Context context) {
    this.context = context;
  }

  public static ScreenShotListenManager newInstance(Context context) {
    return new ScreenShotListenManager(context);
  }

  public void setListener(OnScreenShotListener listener) {
    this.listener = listener;
  }

  public void startListen() {
    // Reset on every call, even while already listening, so a second call also drops images added
    // before it.
    startSeconds = System.currentTimeMillis() / 1000;
    if (observer == null) {
      // The main-looper Handler makes onChange, and so the listener, run on the main thread.
      observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
          handleChange();
        }
      };
      // true also takes in changes to single image URIs under the images URI.
      context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
    }
  }

  public void stopListen() {
    if (observer != null) {
      context.getContentResolver().unregisterContentObserver(observer);
      observer = null;
    }
  }

  private void handleChange() {
    String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED};
    // Only the newest row counts: latest date_added, with ties broken by the highest _ID. A change
    // to an older image shows the newest row again, and the last-path check stops that from being
    // reported twice.
    try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        columns, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC, " + MediaStore.Images.Media._ID + " DESC")) {
      if (cursor == null || !cursor.moveToFirst()) {
        return;
      }
      String path = cursor.getString(0);
      // date_added is in whole seconds, so an image added in the start second counts: started at
      // 1000, an image added at 1000 passes and one at 999 doesn't.
      if (cursor.getLong(1) >= startSeconds && isScreenShot(path) && !path.equals(lastShotPath)) {
        lastShotPath = path;
        if (listener != null) {
          listener.onShot(path);
        }
      }
    }
  }

  /** True when the image's file name or its folder's name names a screenshot. */
  private static boolean isScreenShot(String path) {
    if (path == null) {
      return false;
    }
    File file = new File(path);
    File folder = file.getParentFile();
    // A path with no folder, such as "shot.png", is checked as "/shot.png".
    String names = ((folder == null ? "" : folder.getName()) + "/" + file.getName()).toLowerCase(Locale.ROOT);
    for (String keyword : KEYWORDS) {
      if (names.contains(keyword)) {
        return true;
      }
    }
    return false;
  }

  public interface OnScreenShotListener {
    void onShot(String data);
  }
}
