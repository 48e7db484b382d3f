/*
 * Sends calls into a page's omidBridge object by building a JavaScript snippet and evaluating it
 * on the web view's thread. The call is wrapped in a check so pages without omidBridge ignore it.
 */
package app.tracking;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import scripts.WebViewScriptRunner;

public final class WebViewJsBridge {
    public static final WebViewJsBridge INSTANCE = new WebViewJsBridge();

    /**
     * Skips null views and empty scripts; where evaluateJavascript throws IllegalStateException
     * the script is loaded as a javascript: URL instead.
     */
    public static void evaluateJs(WebView webView, String str) {
        if (webView != null && !TextUtils.isEmpty(str)) {
            try {
                webView.evaluateJavascript(str, null);
            } catch (IllegalStateException e) {
                webView.loadUrl("javascript: " + str);
            }
        }
    }

    public final void callBridge(WebView webView, String str, Object... args) {
        if (webView != null) {
            StringBuilder sb = new StringBuilder(128);
            sb.append("if(window.omidBridge!==undefined){omidBridge.");
            sb.append(str);
            sb.append("(");
            // Each argument is followed by a comma and the last one is trimmed. For example, name
            // setState with "backgrounded" and 5 gives omidBridge.setState("backgrounded",5).
            if (args.length > 0) {
                for (Object obj : args) {
                    if (obj == null) {
                        sb.append("null");
                    } else if (!(obj instanceof String)) {
                        sb.append(obj);
                    } else {
                        // Strings starting with '{' are passed as JSON, others are quoted
                        String text = obj.toString();
                        if (text.startsWith("{")) {
                            sb.append(text);
                        } else {
                            sb.append('\"');
                            sb.append(text);
                            sb.append('\"');
                        }
                    }
                    sb.append(",");
                }
                sb.setLength(sb.length() - 1);
            }
            sb.append(")}");
            String script = sb.toString();
            Handler handler = webView.getHandler();
            // Runs inline when the web view has no handler or the caller is already on its looper;
            // otherwise posts the script to that handler's thread.
            if (handler == null || Looper.myLooper() == handler.getLooper()) {
                evaluateJs(webView, script);
            } else {
                handler.post(new WebViewScriptRunner(this, webView, script));
            }
        }
    }
}
