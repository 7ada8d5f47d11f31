/*
 * Picks a view by the file name's extension and fills the content area below a one-line title. The
 * fields uri and fileName come from ExportActivity. setUI uses titleText and contentLayout, so
 * setContent must run before it. Images are decoded at a reduced size first. Every other file is
 * read whole as UTF-8 text and then either rendered as HTML or shown as scrolling text. Any
 * failure shows a short message in the same area instead.
 */
package com.vallavio.securemail.Ui.Export;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Shows a file inside the app: an image as an image, an .html file as a web page (no network
 * loads, no scripts), anything else (.txt, .log, .php) as plain text. Started with the file's Uri
 * in EXTRA_STREAM and its name in FILENAME, both read by ExportActivity. The views are built here,
 * without a layout resource.
 */
public class InternalViewerActivity extends ExportActivity {
    /**
     * Both views are created in setContent and filled in setUI.
     */
    private TextView titleText;
    private FrameLayout contentLayout;

    @Override
    protected void setContent() {
        // 12 dp converted to pixels for the current screen density, so the padding looks the same
        // on every device.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());

        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        titleText = new TextView(this);
        titleText.setPadding(padding, padding, padding, padding);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleText.setSingleLine(true);
        // Cutting the middle keeps both the start of the name and its extension visible.
        titleText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        rootLayout.addView(titleText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        contentLayout = new FrameLayout(this);
        // A height of 0 with weight 1 makes the content area take all the height left below the
        // title.
        rootLayout.addView(contentLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(rootLayout);
    }

    @Override
    protected void setUI() {
        // Without a path there is nothing to read, so the screen closes at once.
        if (uri == null || uri.getPath() == null) {
            finish();
            return;
        }

        // The Uri's path is used directly as a file path, so the Uri must name a file on local
        // storage.
        File file = new File(uri.getPath());
        String name = TextUtils.isEmpty(fileName) ? file.getName() : fileName;
        titleText.setText(name);

        // Locale.US keeps the extension test independent of the device language.
        String lowerName = name.toLowerCase(Locale.US);
        if (lowerName.endsWith(".jpeg") ||
                lowerName.endsWith(".png") ||
                lowerName.endsWith(".bmp") ||
                lowerName.endsWith(".jpg") ||
                lowerName.endsWith(".tiff") ||
                lowerName.endsWith(".gif")) {
            Bitmap bitmap = decodeImage(file);
            // decodeFile returns null when the data cannot be decoded.
            if (bitmap == null) {
                showText("This image cannot be shown.");
                return;
            }
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageBitmap(bitmap);
            contentLayout.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return;
        }

        String text;
        try {
            text = readText(file);
        } catch (IOException e) {
            e.printStackTrace();
            showText("This file cannot be read.");
            return;
        }

        if (lowerName.endsWith(".html")) {
            WebView webView = new WebView(this);
            // The HTML is shown with scripts off and network loads blocked, so it displays only
            // what the file itself contains.
            webView.getSettings().setJavaScriptEnabled(false);
            webView.getSettings().setBlockNetworkLoads(true);
            webView.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
            contentLayout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            showText(text);
        }
    }

    private void showText(String text) {
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());

        TextView textView = new TextView(this);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(text);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentLayout.addView(scrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Decodes the image at most 2048 pixels on a side, so a large photo does not run out of memory.
     */
    private static Bitmap decodeImage(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);

        int sampleSize = 1;
        // Doubles the sample size until both sides fit within 2048. For example, a 5000x3000 image
        // goes 1 to 2 (2500 is still over 2048) to 4, and is decoded at about 1250x750.
        while (bounds.outWidth / sampleSize > 2048 || bounds.outHeight / sampleSize > 2048) {
            sampleSize *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    private static String readText(File file) throws IOException {
        InputStream inputStream = new FileInputStream(file);
        try {
            // The buffer is sized from the file length, so the whole file is held in memory at
            // once.
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = inputStream.read(bytes, read, bytes.length - read);
                // If the file turns out shorter than its reported length, reading stops at the end
                // and only the bytes read are used.
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(bytes, 0, read, "UTF-8");
        } finally {
            inputStream.close();
        }
    }
}
