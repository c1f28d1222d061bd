/*
 * Empty subclass whose Weixin login callback handling comes entirely from AbsWXCallbackActivity.
 */
package ralrenor.covermk.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
