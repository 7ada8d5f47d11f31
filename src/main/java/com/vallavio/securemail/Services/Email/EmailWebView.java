/*
 * Renders an HTML message body in a WebView sized in code, reports its content height in pixels
 * and can save the page as a PNG. loadBody blanks the view and loads the body; when that page
 * finishes, onPageFinished runs JavaScript that passes a height to the heightOut bridge, which
 * stores it in htmlPageHeight. Without saveImage, onFinish is then posted to the UI thread; with
 * it, Background makes a bitmap, draws the view into it and writes MessageBody.png to the
 * request's decrypted folder. saveImage, htmlWidthPx, emailRequestObj and the callback are read
 * only after the page loads, so set them before loadBody.
 */
package com.vallavio.securemail.Services.Email;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.vallavio.securemail.Services.Email.OBj.EmailRequestObj;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class EmailWebView {
    public Context context;
    public WebView webView;
    public int htmlPageHeight;
    private String TAG = "EmailWebView";
    private EmailWebViewCallback callback;
    public EmailRequestObj emailRequestObj;
    public int htmlWidthDp;
    /**
     * Bitmap width in pixels for the PNG; it must be positive when saveImage is on, otherwise
     * Bitmap.createBitmap throws and the save ends in onError.
     */
    public int htmlWidthPx;
    /**
     * Chooses both which height is measured (the #container element or the whole body) and whether
     * a PNG is written after measuring.
     */
    public boolean saveImage;
    public EmailWebView(Context context, int widthPx, int heightPx){
        this.context = context;
        this.saveImage = false;
        webView = new WebView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 0);
        webView.setLayoutParams(params);
        webView.setDrawingCacheEnabled(true);

        // Measured and laid out at the given pixel size so the view has bounds to render and draw
        // at.
        webView.measure(widthPx, heightPx);
        webView.layout(0, 0, widthPx, heightPx);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // loadBody first loads about:blank to clear the old page; skipping it here keeps
                // that blank page from triggering a height report and an early callback.
                if(!url.equals("about:blank")) {
                    if(saveImage) {
                        webView.loadUrl("javascript:heightOut.getContentHeight(document.getElementById('container').clientHeight)");
                    }else{
                        webView.loadUrl("javascript:heightOut.getContentHeight(document.body.offsetHeight)");
                    }
                }
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JSGetHeightInterface(), "heightOut");
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        // enables plugins
        webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

        // A fixed 100% text zoom stops the system font size setting from scaling the page, so the
        // measured height matches the layout at this width.
        if (Build.VERSION.SDK_INT > 14) webView.getSettings().setTextZoom(100);

        webView.getSettings().setTextSize(WebSettings.TextSize.SMALLEST);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAppCacheEnabled(false);
    }
    public void  setCallback(EmailWebViewCallback callback){
        this.callback = callback;
    }
    public void  loadBody(String body){
        if (Build.VERSION.SDK_INT < 18) {
            webView.clearView();
        } else {
            webView.loadUrl("about:blank");
        }
        // Base64, because an encoded data URL ends its data at the first '#', and the pages hold
        // colours such as #FFFFFF.
        webView.loadData(Base64.encodeToString(body.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/html; charset=utf-8", "base64");
    }
    class JSGetHeightInterface            {
        @JavascriptInterface
        public void getContentHeight(String value){
            // A null or "undefined" value is ignored, and then no callback fires for this load.
            if(value!=null&&!value.equals("undefined")){
                htmlPageHeight = Integer.parseInt(value);
                Log.d(TAG, "result from js"+htmlPageHeight);
                htmlPageHeight = htmlPageHeight+20;

                // convert the reported height from dp to px
                Resources resources = context.getResources();
                DisplayMetrics metrics = resources.getDisplayMetrics();
                // Example: a reported 500 becomes 520, and at densityDpi 320 the factor is 2.0,
                // giving 1040 px.
                htmlPageHeight = (int)(htmlPageHeight * (metrics.densityDpi / 160f));
                if(saveImage){
                    Background bg = new Background();
                    bg.execute();
                }else{
                    // onFinish draws the web view, which may only be used on the UI thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onFinish();
                            }
                        }
                    });
                }
            }
        }
    }
    class Background extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... unused) {
            Bitmap screenshot;
            try {

                // The two-second wait runs off the UI thread; the page is drawn into the bitmap
                // only after it.
                Thread.sleep(2000);

                screenshot = Bitmap.createBitmap(htmlWidthPx, htmlPageHeight, Bitmap.Config.ARGB_8888);
                return screenshot;
            } catch (InterruptedException e) {
            } catch (Exception e) {}
            // Null after an interruption or a failed createBitmap, for example with a zero width
            // or height, which onPostExecute reports as an error.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Requires emailRequestObj to be set; an existing MessageBody.png is reused and
            // reported as finished without redrawing.
            File decryptedImage = new File(emailRequestObj.decryptedFolder, "MessageBody.png");
            if (!decryptedImage.exists()) {
                if (bitmap == null) {
                    if (callback != null) {
                        callback.onError("Can not convert html to png");
                    }
                    return;
                }
                try {
                    // Drawn here, on the UI thread, the only thread the web view may be used on.
                    Canvas canvas = new Canvas(bitmap);
                    webView.draw(canvas);

                    //Save bitmap
                    FileOutputStream out = new FileOutputStream(decryptedImage);
                    boolean isSave = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                    if (isSave) {
                        if (callback != null) {
                            callback.onFinish();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError("Can not convert html to png");
                        }
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(e.getMessage());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(e.getMessage());
                    }
                }
            } else {
                if (callback != null) {
                    callback.onFinish();
                }
            }
        }
    }
    /**
     * Both methods are called on the UI thread; onError receives either a fixed message or an
     * exception message, which may be null.
     */
    public interface EmailWebViewCallback{
        public void onFinish();
        public void onError(String error);
    }
}
