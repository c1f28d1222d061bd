/*
 * Exposes to uni-app JavaScript three screen-capture features of the host activity: a one-off
 * capture through ImageUtil with an optional file save and Base64 result, blocking or allowing
 * system screenshots by setting or clearing FLAG_SECURE on the window, and a listener that
 * notifies JS on each screenshot. setCallback and removeCallback share one lazily created
 * ScreenShotListenManager, so removeCallback ends listening until setCallback is called again.
 */
package com.ixlevan.project.screenshot;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.ixlevan.project.screenshot.mgr.ScreenShotListenManager;
import com.ixlevan.project.screenshot.utils.ImageUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;

public class ScreenShotPlugin extends UniModule {
  private ScreenShotListenManager screenShotListenManager;

  @UniJSMethod(uiThread = false)
  public void screenShot(JSONObject options, UniJSCallback callback) {
    // Boolean rather than boolean because the key may be absent, giving null; the check below
    // treats null as false.
    Boolean needBase64 = options.getBoolean("needBase64Image");
    String saveImageFilePath = options.getString("saveImageFilePath");
    Bitmap screenBitmap = ImageUtil.takeScreenShot(getActivity());
    // When no bitmap is captured the callback is never invoked, so JS gets no reply at all.
    if(screenBitmap != null) {
      if(saveImageFilePath != null) {
        ImageUtil.saveFile(screenBitmap, saveImageFilePath);
      }
      if (callback != null) {
        HashMap<String, Object> valueMap = new HashMap<>();
        if(needBase64 != null && needBase64) {
          valueMap.put("base64Image", ImageUtil.bitmapToBase64(screenBitmap));
        }
        // The map is empty unless Base64 was requested.
        callback.invoke(valueMap);
      }
    }
  }

  @UniJSMethod(uiThread = true)
  public void disableScreenShot() {
    // 设置FLAG_SECURE，禁止截屏
    getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
  }

  @UniJSMethod(uiThread = true)
  public void enableScreenShot() {
    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
  }

  @UniJSMethod(uiThread = true)
  public void setCallback(UniJSCallback uniJSCallback) {
    // 开始监听
    if (screenShotListenManager == null) {
      screenShotListenManager = ScreenShotListenManager.newInstance(getContext());
    }
    // Each call replaces the previous listener; the data passed to onShot is not forwarded, so JS
    // only learns that a screenshot happened.
    screenShotListenManager.setListener(new ScreenShotListenManager.OnScreenShotListener() {
      @Override
      public void onShot(String data) {
        // 截屏时通知JS端
        HashMap<String, Object> valueMap = new HashMap<>();
        if (uniJSCallback != null) {
          // invokeAndKeepAlive keeps the JS callback usable for every later screenshot.
          uniJSCallback.invokeAndKeepAlive(valueMap);
        }
      }
    });
    screenShotListenManager.startListen();
  }

  @UniJSMethod(uiThread = true)
  public void removeCallback() {
    // 结束监听
    if (screenShotListenManager != null) {
      screenShotListenManager.stopListen();
      screenShotListenManager.setListener(null);
      // Dropping the manager makes the next setCallback build a new one.
      screenShotListenManager = null;
    }
  }

  @UniJSMethod(uiThread = false)
  public void releaseResources() {
  }

  Context getContext() {
    return mUniSDKInstance.getContext();
  }

  Activity getActivity() {
    Context context = getContext();
    if(context instanceof Activity) {
      return (Activity)context;
    }
    return null;
  }
}
