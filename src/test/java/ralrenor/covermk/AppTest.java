/*
 * Checks the app's own wiring under Robolectric. Starting ExampleHost from the app's registration
 * must create the WebViewToImage and ScreenShot module classes, and the hook must call WebView's
 * enableSlowWholeDocumentDraw exactly once. The two WeChat entry activities must be exported in
 * the manifest and finish as soon as they start, the pay one with a cancelled result.
 */
package ralrenor.covermk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.webkit.WebViewFactoryProvider;

import com.ixlevan.project.screenshot.ScreenShotPlugin;
import com.kj.kjwebviewtoimage.WebViewToImageModule;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import ralrenor.covermk.example.ExampleHost;
import ralrenor.covermk.wxapi.WXEntryActivity;
import ralrenor.covermk.wxapi.WXPayEntryActivity;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  @Test
  public void registrationLoadsTheModulesAndTheHookEnablesWholeDocumentDraw() throws Exception {
    List<String> staticsCalls = new ArrayList<>();
    // Robolectric's WebView factory provider is wrapped in a proxy that hands out a recording
    // Statics and passes every other call to the real factory. That way, static WebView calls made
    // during start are captured by name.
    Object factory = ReflectionHelpers.callStaticMethod(ShadowWebView.class, "getFactory");
    ClassLoader loader = WebViewFactoryProvider.class.getClassLoader();
    Object statics = Proxy.newProxyInstance(loader, new Class<?>[] {WebViewFactoryProvider.Statics.class},
        (proxy, method, args) -> {
          staticsCalls.add(method.getName());
          // Null is returned for every Statics method, which fits the void ones.
          return null;
        });
    ReflectionHelpers.setStaticField(ShadowWebView.class, "webViewFactoryProvider",
        Proxy.newProxyInstance(loader, new Class<?>[] {WebViewFactoryProvider.class},
            (proxy, method, args) -> method.getName().equals("getStatics") ? statics : method.invoke(factory, args)));

    ExampleHost host = new ExampleHost();
    host.start();
    // Exactly one Statics call, and no other, is made during start.
    assertEquals(List.of("enableSlowWholeDocumentDraw"), staticsCalls);
    assertTrue(host.modules.get("WebViewToImage") instanceof WebViewToImageModule);
    assertTrue(host.modules.get("ScreenShot") instanceof ScreenShotPlugin);
  }

  @Test
  public void weChatActivitiesAreExportedByNameAndFinishWhenStarted() throws Exception {
    for (Class<? extends Activity> type : List.of(WXEntryActivity.class, WXPayEntryActivity.class)) {
      ComponentName name = new ComponentName("ralrenor.covermk", type.getName());
      // Read from the manifest by package name and class; an undeclared activity throws.
      assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(name, 0).exported);
      // setup runs create through resume, so the activity must already be finishing by then.
      Activity activity = Robolectric.buildActivity(type).setup().get();
      assertTrue(activity.isFinishing());
      if (type == WXPayEntryActivity.class) {
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
      }
    }
  }
}
