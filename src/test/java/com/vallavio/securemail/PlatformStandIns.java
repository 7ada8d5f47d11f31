package com.vallavio.securemail;

import android.graphics.*;
import android.graphics.pdf.PdfDocument;
import android.os.Handler;
import android.os.Looper;
import android.text.*;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's part: what the device's platform does and Robolectric does not (its WebView loads and
 * draws nothing; it has no PDF writer). Use with {@code @Config(shadows = {...})}. The pictures
 * show the page's text only under native graphics ({@code graphicsMode=NATIVE}); in the default
 * legacy mode they are blank. A test class with its own graphics mode runs in a sandbox of its
 * own, where the native library cannot be loaded a second time.
 */
public class PlatformStandIns {

    /**
     * The browser engine: each load finishes; "javascript:iface.method(expression)" gets the height
     * of the page's text (CSS px, laid out at the width its body declares) on a JavaBridge thread;
     * drawing draws that text.
     */
    @Implements(WebView.class)
    public static class Browser extends ShadowWebView {
        @RealObject WebView view;
        String html = "";

        @Implementation protected void loadData(String data, String mime, String enc) {
            super.loadData(data, mime, enc);
            // As in a data: URL, data not in base64 ends at its first '#' (the rest is the fragment).
            html = "base64".equals(enc) ? new String(Base64.decode(data, 0), StandardCharsets.UTF_8) : data.split("#", -1)[0];
            finish("data:" + mime + "," + data);
        }

        @Implementation protected void loadUrl(String url) {
            Matcher m = Pattern.compile("javascript:(\\w+)\\.(\\w+)\\((.*)\\)").matcher(url);
            if (!m.matches()) {
                super.loadUrl(url);
                finish(url);
                return;
            }
            Object target = getJavascriptInterface(m.group(1));
            String height = "" + (int) (page().getHeight() / view.getResources().getDisplayMetrics().density);
            new Thread(() -> {
                try {
                    Method f = target.getClass().getMethod(m.group(2), String.class);
                    f.setAccessible(true);
                    if (f.isAnnotationPresent(JavascriptInterface.class)) f.invoke(target, height);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }, "JavaBridge").start();
        }

        @Implementation protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.WHITE);
            page().draw(canvas);
        }

        void finish(String url) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (getWebViewClient() != null) getWebViewClient().onPageFinished(view, url);
            });
        }

        StaticLayout page() {
            Spanned s = Html.fromHtml(html, 0);
            float density = view.getResources().getDisplayMetrics().density;
            Matcher w = Pattern.compile("width: *([0-9]+)px").matcher(html);
            TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            p.setTextSize(12 * density);
            return StaticLayout.Builder.obtain(s, 0, s.length(), p, (int) ((w.find() ? Integer.parseInt(w.group(1)) : 553) * density)).build();
        }
    }

    /** The PDF writer: each page is drawn on a picture and written as a JPEG image page. */
    @Implements(PdfDocument.class)
    public static class Pdf {
        final List<Bitmap> pages = new ArrayList<>();

        @Implementation protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
            pages.add(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
            Constructor<PdfDocument.Page> c = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
            c.setAccessible(true);
            return c.newInstance(new Canvas(pages.get(pages.size() - 1)), info);
        }

        @Implementation protected void finishPage(PdfDocument.Page page) {}

        @Implementation protected void close() {}

        @Implementation protected void writeTo(OutputStream out) throws IOException {
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            List<Integer> at = new ArrayList<>();
            String kids = "";
            for (int k = 0; k < pages.size(); k++) kids += (3 + 3 * k) + " 0 R ";
            pdf.write("%PDF-1.4\n".getBytes());
            obj(pdf, at, "<< /Type /Catalog /Pages 2 0 R >>", null);
            obj(pdf, at, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>", null);
            for (int k = 0; k < pages.size(); k++) {
                Bitmap b = pages.get(k);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                String w = " " + b.getWidth(), h = " " + b.getHeight();
                obj(pdf, at, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0" + w + h + "] /Resources << /XObject << /P " + (5 + 3 * k) + " 0 R >> >> /Contents " + (4 + 3 * k) + " 0 R >>", null);
                obj(pdf, at, "<<", ("q" + w + " 0 0" + h + " 0 0 cm /P Do Q").getBytes());
                obj(pdf, at, "<< /Type /XObject /Subtype /Image /Width" + w + " /Height" + h + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode", jpeg.toByteArray());
            }
            int xref = pdf.size();
            pdf.write(("xref\n0 " + (at.size() + 1) + "\n0000000000 65535 f \n").getBytes());
            for (int o : at) pdf.write(String.format("%010d 00000 n \n", o).getBytes());
            pdf.write(("trailer\n<< /Size " + (at.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n").getBytes());
            pdf.writeTo(out);
        }

        static void obj(ByteArrayOutputStream pdf, List<Integer> at, String dict, byte[] stream) throws IOException {
            at.add(pdf.size());
            pdf.write((at.size() + " 0 obj\n" + dict + (stream == null ? "" : " /Length " + stream.length + " >>\nstream\n")).getBytes());
            if (stream != null) pdf.write(stream);
            pdf.write(((stream == null ? "" : "\nendstream") + "\nendobj\n").getBytes());
        }
    }
}
