package com.vallavio.securemail.Util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.Vector;

public class CookieCleaner {
    public static final String TAG = CookieCleaner.class.getSimpleName();

    private static CookieCleaner sCookieCleaner = null;
    private CookieManager sCookieManager;
    private CookieSyncManager sCookieSyncManager;

    private CookieCleaner(Context context) {
        CookieSyncManager.createInstance(context);
        sCookieManager = CookieManager.getInstance();
        sCookieSyncManager = CookieSyncManager.getInstance();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; the context is used
     * only by the first call.
     */
    public synchronized static CookieCleaner from(Context context) {
        if (sCookieCleaner == null) {
            sCookieCleaner = new CookieCleaner(context);
        }
        return sCookieCleaner;
    }

    public void clearCookieByUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();

        // 1. the given URL
        clearCookieByUrlInternal(url);

        // 2. .host
        clearCookieByUrlInternal("http://." + host);
    }

    private void clearCookieByUrlInternal(String url) {
        if(!CommonUtil.isEmpty(url)) {
            String cookie = sCookieManager.getCookie(url);
            Vector<String> cookies = getCookieNamesByUrl(cookie);
            if (cookies == null || cookies.isEmpty()) {
                Log.d("COOKIE", "no cookie found for URL " + url);
            } else {
                Log.d("COOKIE", "cookie " + cookie);
                String[] cookieparts;
                int len = cookies.size();
                for (int i = 0; i < len; i++) {
                    // The entries are already bare names, so part zero is the whole name, e.g.
                    // header "sid=abc; lang=en" gives "sid" and "lang", each set to "name=;
                    // Expires=..." so the store drops it.
                    cookieparts= cookies.get(i).split("=");
                    sCookieManager.setCookie(url, cookieparts[0].trim() + "=; Expires=Wed, 31 Dec 1925 23:59:59 GMT");
                }
                // Sync runs once per pass, after all names are overwritten.
                sCookieSyncManager.sync();
            }
        }

    }

    private Vector<String> getCookieNamesByUrl(String cookie) {
        Vector<String> allCookieField = null;
        if (CommonUtil.isEmpty(cookie)) {
            allCookieField = null;
        } else {
            String[] cookieField = cookie.split(";");
            int len = cookieField.length;
            for (int i = 0; i < len; i ++) {
                cookieField[i] = cookieField[i].trim();
            }
            allCookieField = new Vector<>();
            for (int i = 0; i < len; i ++) {
                if (!CommonUtil.isEmpty(cookieField[i]) && cookieField[i].contains("=")) {
                    allCookieField.add(cookieField[i].split("=")[0]);
                }
            }

            // Returns null, not an empty vector, when no field contains "=".
            if (allCookieField.isEmpty()) {
                allCookieField = null;
            }
        }
        return allCookieField;
    }
}
