// Stand-in for the uni-app runtime's module base class: the runtime sets mUniSDKInstance on each module it creates.
package io.dcloud.feature.uniapp.common;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
