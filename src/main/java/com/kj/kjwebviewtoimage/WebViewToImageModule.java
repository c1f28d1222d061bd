/*
 * Renders a WebView of the current activity into an RGB_565 bitmap and writes it as a timestamped
 * PNG on a background thread, replying to JS with result, filePath or error. WebViews are found by
 * walking the decor view tree with getAllChildViews. takeSnapshot picks the one whose private
 * mPageTitle field, read by reflection, equals pagePath, and sizes it by content height. search
 * records WebViews whose URL holds no excluded keyword in mWebViews and tags them 1..n;
 * takeSnapshotV2 picks one by that tag and sizes it by document.body.scrollHeight, so search must
 * run first.
 */
package com.kj.kjwebviewtoimage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WebViewToImageModule extends UniModule {
    /**
     * Filled by search and read by getWebViewByTag; null until search has run and replaced by each
     * search.
     */
    List<WebView> mWebViews = null;

    /**
     * 获取路由的pagePath （从H5+内核获取内部私有对象mPageTitle的值得来）
     *
     * @param rootView 要读取mPageTitle的View
     * @return WebView插件所在的路由
     */
    private String getPagePath(View rootView) {
        // 得到所有的 fields
        Class<?> clazz = rootView.getClass();
        // getDeclaredFields covers only the runtime class itself, not its superclasses, so an
        // mPageTitle declared higher up is not found and null is returned.
        Field[] allFields = clazz.getDeclaredFields();
        String value = null;
        for (Field field : allFields) {
            try {
                if (field.getName().equals("mPageTitle")) {
                    field.setAccessible(true);
                    value = (String) field.get(rootView);
                    break;
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Removes every span from start through the next end after it, repeating until no start or no
     * closing end remains; e.g. "pages/a[1]/b[x]" with "[" and "]" becomes "pages/a/b[x]" and then
     * "pages/a/b".
     */
    private String subRangeString(String src, String start, String end) {
        int startIndex, endIndex;
        while (true) {
            startIndex = src.indexOf(start);
            if (startIndex == -1) {
                return src;
            }
            // The end is searched from startIndex, so an end before the first start is ignored.
            endIndex = src.indexOf(end, startIndex);
            if (endIndex == -1) {
                return src;
            }
            src = src.substring(0, startIndex) + src.substring(endIndex + end.length(), src.length());
        }
    }

    @UniJSMethod(uiThread = true)
    public void takeSnapshot(JSONObject options, UniJSCallback callback) {
        String savePath = null;
        if (options.containsKey("path")) {
            savePath = (String) options.get("path");
        }
        String pagePath = null;
        if (options.containsKey("pagePath")) {
            pagePath = (String) options.get("pagePath");
        }

        int maxHeight = 0;
        if (options.containsKey("maxHeight")) {
            // The option must be a JSON integer for this cast; 0, the default, means no height
            // cap.
            maxHeight = (Integer) options.get("maxHeight");
        }
        //异常处理设计
        try {
            // With no path option savePath is null, new File throws NullPointerException and the
            // catch below reports it.
            File file = new File(savePath);
            if (!file.exists()) {
                file.mkdirs();
            }
            //创建一个日期格式作为文件名
            Date nowDate = new Date();
            // The name is the current time down to milliseconds plus .png; filePath, built next,
            // is what JS receives and matches the file saveBitmap writes.
            final String fileName = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(nowDate) + ".png";
            final String filePath = savePath + "/" + fileName;
            WebView webView = null;
            // Assumes the uni-app context is an Activity; the list holds every descendant of the
            // decor view.
            List<View> views = getAllChildViews(((Activity) mUniSDKInstance.getContext()).getWindow().getDecorView());
            // Only the first WebView whose page path matches pagePath is used, after bracketed
            // spans are removed. If none matches, webView stays null and the exception that
            // follows is reported by the catch below.
            for (View item : views) {
                if (item instanceof WebView) {
                    String tmpPagePath = getPagePath(item);
                    if (tmpPagePath == null) {
                        continue;
                    }
                    tmpPagePath = subRangeString(tmpPagePath, "[", "]");
                    if (tmpPagePath.equals(pagePath)) {
                        webView = (WebView) item;
                        break;
                    }
                }
            }
            //从WebView获取指定路由的截屏
            float scale = webView.getScale();
            int width = webView.getWidth();
            // getContentHeight is in CSS pixels; multiplying by the scale and adding 0.5 before
            // truncation rounds to device pixels, e.g. 1001 × 1.5 = 1501.5 becomes 1502.
            int height = (int) (webView.getContentHeight() * scale + 0.5);
            if (maxHeight > 0 && height > maxHeight) {
                height = maxHeight;
            }
            // RGB_565 uses two bytes per pixel and no alpha, so a 1080 × 2000 capture needs
            // 4,320,000 bytes; maxHeight bounds this.
            final Bitmap snapshot = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            // Drawing happens here on the UI thread; drawing the whole document beyond the visible
            // area depends on enableSlowWholeDocumentDraw having been called at startup.
            webView.draw(new Canvas(snapshot));
            final String finalsavePath = savePath;
            // Compression and disk writes run off the UI thread, so the callback is invoked from
            // this worker thread after takeSnapshot has returned.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean isSave = saveBitmap(snapshot, finalsavePath, fileName, "png", 100);
                    if (callback != null) {
                        JSONObject result = new JSONObject();
                        // result is true only if compress reported success and no IOException
                        // followed.
                        result.put("result", isSave);
                        result.put("filePath", filePath);
                        callback.invokeAndKeepAlive(result);
                    }
                }
            }).start();
        } catch (Exception ex) {
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("result", false);
                result.put("error", ex.getLocalizedMessage());
                callback.invokeAndKeepAlive(result);
            }
        }
    }

    /**
     * Creates the directory if needed and writes the bitmap to path/fileName; any format other
     * than "png" is written as JPEG. Returns false if the file can't be opened or compression or
     * writing fails.
     */
    public boolean saveBitmap(Bitmap bitmap, String path
            , String fileName, String format, int quality) {
        boolean isSave = false;
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(
                    new File(path, fileName)));
            try {
                if ("png".equals(format)) {
                    isSave = bitmap.compress(Bitmap.CompressFormat.PNG, quality, bos);
                } else {
                    isSave = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
                }
                // flush sits inside the try so the close in finally still releases the file even
                // if compress or flush throws.
                bos.flush();
            } finally {
                bos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // An IOException from flush or close overrides a successful compress, so a partly
            // written file is reported as failed.
            isSave = false;
            e.printStackTrace();
        }
        return isSave;

    }

    /**
     * 遍历ViewGroup所有子View
     */
    private List<View> getAllChildViews(View viewGroup) {
        // 将子view、子view的子view添加到此数组中
        List<View> views = new ArrayList<>();
        // Collects descendants depth first, each parent before its children; the argument itself
        // is not included, and a non-ViewGroup yields an empty list.
        if (viewGroup instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) viewGroup;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                views.add(child);
                views.addAll(getAllChildViews(child));
            }
        }
        return views;
    }

    @UniJSMethod(uiThread = true)
    public void search(JSONObject options, UniJSCallback callback) {
        JSONArray noKeywords = null;
        if (options.containsKey("noKeywords")) {
            noKeywords = (JSONArray) options.get("noKeywords");
        }
        try {
            // A fresh list each time means WebViews from an earlier search no longer resolve
            // through getWebViewByTag unless found again.
            mWebViews = new ArrayList<>();
            List<View> views = getAllChildViews(((Activity) mUniSDKInstance.getContext()).getWindow().getDecorView());
            for (View item : views) {
                if (item instanceof WebView) {
                    WebView webView = (WebView) item;
                    //判断是否存在
                    boolean isCunZai = isCunZai(webView.getUrl(), noKeywords);
                    // WebViews whose URL contains any excluded keyword are left out; a null URL
                    // never matches, so it is kept.
                    if (!isCunZai) {
                        mWebViews.add(webView);
                    }
                }
            }
            JSONArray arry = new JSONArray();
            // Tags start at 1 in tree order; setTag overwrites any tag the WebView already had,
            // and each entry sent to JS pairs the tag with the URL.
            for (int i = 1; i <= mWebViews.size(); i++) {
                WebView webView = mWebViews.get(i - 1);
                webView.setTag(i);
                JSONObject json = new JSONObject();
                json.put("tag", i);
                json.put("url", webView.getUrl());
                arry.add(json);
            }
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("result", arry);
                callback.invokeAndKeepAlive(result);
            }
        } catch (Exception ex) {
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("error", ex.getLocalizedMessage());
                callback.invokeAndKeepAlive(result);
            }
        }
    }

    private boolean isCunZai(String str, JSONArray noKeywords) {
        boolean isCunZai = false;
        // The raw double cast lets the JSONArray be iterated as Strings; each element must be a
        // String or the loop throws ClassCastException.
        for (String item : (Iterable<String>) (Iterable) noKeywords) {
            if (str != null && str.indexOf(item) != -1) {
                isCunZai = true;
                break;
            }
        }
        return isCunZai;
    }

    private WebView getWebViewByTag(int tag) {
        WebView result = null;
        for (WebView item : mWebViews) {
            // The tag is unboxed, so each WebView in the list needs an Integer tag, which search
            // sets.
            if ((Integer) item.getTag() == tag) {
                result = item;
                break;
            }
        }
        return result;
    }

    @UniJSMethod(uiThread = true)
    public void takeSnapshotV2(JSONObject options, UniJSCallback callback) {
        String path = null;
        if (options.containsKey("path")) {
            path = (String) options.get("path");
        }
        int tag = 0;
        if (options.containsKey("tag")) {
            // Default tag 0 matches no WebView, since search numbers from 1, so getWebViewByTag
            // returns null and the catch below reports the failure.
            tag = (Integer) options.get("tag");
        }
        int maxHeight = 0;
        if (options.containsKey("maxHeight")) {
            maxHeight = (Integer) options.get("maxHeight");
        }
        //异常处理设计
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            //创建一个日期格式作为文件名
            Date nowDate = new Date();
            final String fileName = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(nowDate) + ".png";
            final String filePath = path + "/" + fileName;
            final int finalMaxHeight = maxHeight;
            final String finalsavePath = path;
            // Resolves against the list from the latest search.
            final WebView webViewByTag = getWebViewByTag(tag);
            // evaluateJavascript is asynchronous: the callback runs later on the UI thread with
            // the JSON-encoded result, such as "2400", which parseInt reads as a number.
            webViewByTag.evaluateJavascript(
                    "document.body.scrollHeight",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            // Exceptions thrown here happen after takeSnapshotV2 has returned, so
                            // they are reported here as the catch below does.
                            try {
                                int width = webViewByTag.getWidth();
                                // scrollHeight is in CSS pixels and, as in takeSnapshot, is multiplied
                                // by the WebView scale to get device pixels.
                                int height = (int) (Integer.parseInt(value) * webViewByTag.getScale() + 0.5);
                                if (finalMaxHeight > 0 && height > finalMaxHeight) {
                                    height = finalMaxHeight;
                                }
                                final Bitmap snapshot = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                                // Drawing runs on the UI thread here, and the PNG is written on a
                                // worker thread as in takeSnapshot.
                                webViewByTag.draw(new Canvas(snapshot));
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean isSave = saveBitmap(snapshot, finalsavePath, fileName, "png", 100);
                                        if (callback != null) {
                                            JSONObject result = new JSONObject();
                                            result.put("result", isSave);
                                            result.put("filePath", filePath);
                                            callback.invokeAndKeepAlive(result);
                                        }
                                    }
                                }).start();
                            } catch (Exception ex) {
                                if (callback != null) {
                                    JSONObject result = new JSONObject();
                                    result.put("result", false);
                                    result.put("error", ex.getLocalizedMessage());
                                    callback.invokeAndKeepAlive(result);
                                }
                            }
                        }
                    });
        } catch (Exception ex) {
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("result", false);
                result.put("error", ex.getLocalizedMessage());
                callback.invokeAndKeepAlive(result);
            }
        }
    }
}
