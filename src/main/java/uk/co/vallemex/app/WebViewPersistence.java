package uk.co.vallemex.app;

import android.content.Context;
import android.webkit.CookieManager;

/** What the web app keeps in the WebView's cookie store. */
final class WebViewPersistence {
  private static final String VISITOR_COOKIE = "vp_visitor_id";

  private WebViewPersistence() {}

  /** The web app's vp_visitor_id cookie for LAUNCH_URL; "" when there is none. */
  static String readSavedVisitorId(Context context) {
    String cookies = CookieManager.getInstance().getCookie(BuildConfig.LAUNCH_URL);
    if (cookies == null) return "";
    for (String part : cookies.split(";")) {
      String[] pair = part.trim().split("=", 2);
      if (pair.length == 2 && VISITOR_COOKIE.equals(pair[0])) return pair[1].trim();
    }
    return "";
  }
}
