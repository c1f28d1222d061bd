/*
 * Tests the ScreenShot module the way the runtime would drive it, through ExampleHost. Each test
 * starts a fresh host and sends call lines, then checks the answers kept by the returned Callback
 * together with the window and MediaStore. The cases are the saved and Base64 screenshot, the
 * FLAG_SECURE switch, releaseResources running off the main thread, and screenshot reports that
 * stop once the callback is removed.
 */
package com.ixlevan.project.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ralrenor.covermk.example.ExampleHost;

@RunWith(RobolectricTestRunner.class)
public class ScreenShotPluginTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  /**
   * JUnit makes a new test object for each test, so each test gets its own host and Activity.
   */
  private final ExampleHost host = new ExampleHost();

  @Before
  public void start() throws Exception {
    host.start();
  }

  /**
   * The expected size is the decor view's, the same view that the screenshot draws.
   */
  private void assertWindowSize(Bitmap bitmap) {
    View window = host.activity.getWindow().getDecorView();
    assertEquals(window.getWidth(), bitmap.getWidth());
    assertEquals(window.getHeight(), bitmap.getHeight());
  }

  @Test
  public void screenShotSavesTheWindowAndAnswersWithBase64OnlyWhenAsked() throws Exception {
    // The "new" folder doesn't exist yet, so saving must create it.
    File file = new File(folder.getRoot(), "new/shot.png");
    Object[] answer = host.call("ScreenShot screenShot {\"needBase64Image\":true,\"saveImageFilePath\":\"" + file + "\"}").next();
    assertWindowSize(BitmapFactory.decodeFile(file.getPath()));
    assertEquals("invoke", answer[0]);
    // Decoding with Base64.DEFAULT also accepts the unwrapped text the module sends.
    byte[] png = Base64.decode((String) ((Map<?, ?>) answer[1]).get("base64Image"), Base64.DEFAULT);
    assertWindowSize(BitmapFactory.decodeByteArray(png, 0, png.length));

    // With no options the answer is an empty object: no file is saved and no Base64 is sent.
    assertEquals("{}", JSONObject.toJSONString(host.call("ScreenShot screenShot {}").next()[1]));

    // Called directly, not through the host, with the Application as the instance's context. With
    // no Activity there must be neither an answer nor a file.
    ScreenShotPlugin noActivity = new ScreenShotPlugin();
    noActivity.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
    ExampleHost.Callback callback = new ExampleHost.Callback();
    File none = new File(folder.getRoot(), "none.png");
    noActivity.screenShot(JSONObject.parseObject("{\"needBase64Image\":true,\"saveImageFilePath\":\"" + none + "\"}"), callback);
    assertTrue(callback.got.isEmpty());
    assertFalse(none.exists());
  }

  @Test
  public void disableAndEnableScreenShotSetAndClearFlagSecure() throws Exception {
    host.call("ScreenShot disableScreenShot");
    assertNotEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    host.call("ScreenShot enableScreenShot");
    assertEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
  }

  @Test
  public void releaseResourcesIsAPageMethodThatAnswersNothing() throws Exception {
    // uiThread false makes the host run the method on a new thread and wait for that thread to
    // end.
    assertFalse(ScreenShotPlugin.class.getMethod("releaseResources").getAnnotation(UniJSMethod.class).uiThread());
    assertTrue(host.call("ScreenShot releaseResources").got.isEmpty());
  }

  @Test
  public void setCallbackReportsEachNewScreenShotOnceUntilRemoved() throws Exception {
    ExampleHost.Callback callback = host.call("ScreenShot setCallback");
    Uri shot = host.addImage("Pictures/Screenshots", "Screenshot_1.png");
    // A second notice for the same shot, as a device's provider gives. The empty-queue check below
    // also shows that it brought no second answer.
    host.activity.getContentResolver().notifyChange(shot, null);
    assertEquals("keep-alive", callback.next()[0]);
    // A camera image becomes the newest row, but its names hold no keyword, so nothing is
    // reported.
    host.addImage("DCIM/Camera", "IMG_1.jpg");
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(callback.got.isEmpty());

    host.call("ScreenShot removeCallback");
    // "shot" adds another screenshot through the host after the callback was removed.
    host.call("shot Screenshot_2.png");
    assertTrue(callback.got.isEmpty());
  }
}
