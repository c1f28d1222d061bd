// Stand-in for the uni-app runtime's callback to a page's JavaScript function.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Answers once; the runtime then drops the JavaScript function. */
    void invoke(Object data);

    /** Answers and keeps the JavaScript function for later answers. */
    void invokeAndKeepAlive(Object data);
}
