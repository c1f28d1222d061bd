/*
 * Empty subclass inheriting all Weixin payment callback handling from AbsWXPayCallbackActivity.
 */
package ralrenor.covermk.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
