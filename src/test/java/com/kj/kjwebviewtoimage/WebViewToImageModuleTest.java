/*
 * Tests the WebViewToImage module through ExampleHost at hdpi, where the density is 1.5. Each
 * answer is a JSON object: "result" true with "filePath", or false with "error". takeSnapshot
 * finds a WebView by page path and saves it at its content height times the scale. search tags the
 * WebViews whose URL holds none of the given keywords, and takeSnapshotV2 saves a tagged WebView
 * at its scrollHeight times the scale, so it needs a search first.
 */
package com.kj.kjwebviewtoimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import io.dcloud.common.PageWebView;

import ralrenor.covermk.example.ExampleHost;

/** The host's pages: pages/index/index, content height 1200, and pages/detail/detail (URL with "ad=1"), 300; a page with an empty body is added where needed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "hdpi")
public class WebViewToImageModuleTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private final ExampleHost host = new ExampleHost();
  private String path;

  @Before
  public void start() throws Exception {
    host.start();
    // Not created here; the module must make the folder.
    path = folder.getRoot() + "/images";
  }

  private JSONObject answer(String method, String options) throws Exception {
    // The answer's data. next gives null after the wait bound, so a missing answer ends the test
    // with a NullPointerException.
    return (JSONObject) host.call("WebViewToImage " + method + " " + options).next()[1];
  }

  /** Checks the saved image's size; a scale of 1.5 makes the WebViews 480 pixels wide. */
  private void assertSaved(JSONObject result, int height) {
    assertEquals(true, result.get("result"));
    // The saved file sits directly in path and is named by exactly 17 digits.
    assertTrue(result.getString("filePath"), result.getString("filePath").matches(path + "/\\d{17}\\.png"));
    Bitmap image = BitmapFactory.decodeFile(result.getString("filePath"));
    assertEquals(480, image.getWidth());
    assertEquals(height, image.getHeight());
  }

  private static void assertError(JSONObject result) {
    assertEquals(false, result.get("result"));
    assertTrue(result.containsKey("error"));
  }

  @Test
  public void takeSnapshotSavesThePageWebViewAtItsScaledContentHeight() throws Exception {
    // detail: 300 × 1.5 = 450. index: 1200 × 1.5 = 1800, cut to maxHeight 1000. Without a path the
    // call fails.
    assertSaved(answer("takeSnapshot", "{\"path\":\"" + path + "\",\"pagePath\":\"pages/detail/detail\"}"), 450);
    assertSaved(answer("takeSnapshot", "{\"path\":\"" + path + "\",\"pagePath\":\"pages/index/index\",\"maxHeight\":1000}"), 1000);
    assertError(answer("takeSnapshot", "{\"pagePath\":\"pages/index/index\"}"));
  }

  @Test
  public void searchListsAndTagsTheWebViewsWithoutKeywords() throws Exception {
    JSONObject result = answer("search", "{\"noKeywords\":[\"ad=1\"]}");
    // The detail WebView's URL holds "ad=1", so only index is listed, tagged 1.
    assertEquals("[{\"tag\":1,\"url\":\"https://app.example/index.html\"}]", result.getJSONArray("result").toJSONString());
  }

  @Test
  public void takeSnapshotV2SavesTheTaggedWebViewAtItsScaledScrollHeightAfterSearch() throws Exception {
    // No search has run yet, so no tag exists.
    assertError(answer("takeSnapshotV2", "{\"path\":\"" + path + "\",\"tag\":1}"));
    // A third page, with content height 0, added over the others.
    host.activity.addContentView(new PageWebView(host.activity, "pages/empty/empty[3]", 0), new ViewGroup.LayoutParams(-1, -1));
    // An empty keyword list tags all three: index 1, detail 2 and the empty page 3.
    answer("search", "{\"noKeywords\":[]}");
    assertSaved(answer("takeSnapshotV2", "{\"path\":\"" + path + "\",\"tag\":2}"), 450);
    assertSaved(answer("takeSnapshotV2", "{\"path\":\"" + path + "\",\"tag\":1,\"maxHeight\":1000}"), 1000);
    // The empty page, with scrollHeight 0, gives an error.
    assertError(answer("takeSnapshotV2", "{\"path\":\"" + path + "\",\"tag\":3}"));
  }
}
