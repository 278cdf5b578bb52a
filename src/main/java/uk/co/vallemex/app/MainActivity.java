/*
 * Hosts one JavaScript-enabled WebView on BuildConfig.LAUNCH_URL and writes lifecycle, memory,
 * page-load and renderer events through a per-activity SessionDiagnostics. onCreate first lets
 * SessionDiagnostics look at how the previous process ended and upload that asynchronously. Only
 * then does it start recording. A static field lets the single process-wide uncaught-exception
 * handler write to whichever activity was created last. The page reaches the same diagnostics
 * object through PlayerBridge, registered as ValleMexApp, to store and read the player session
 * that later events report as "playing".
 */
package uk.co.vallemex.app;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/** The shell: one WebView on LAUNCH_URL, with lifecycle breadcrumbs for SessionDiagnostics. */
public class MainActivity extends Activity {
  /** Diagnostics of the newest activity; the process's one uncaught handler records through it. */
  private static SessionDiagnostics crashDiagnostics;

  private SessionDiagnostics diagnostics;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    diagnostics = new SessionDiagnostics(this);
    // noteNewProcess runs before this launch records anything, so it still sees the previous
    // process's last event. ReportTest shows an abnormal ending reported here once, by the next
    // launch.
    diagnostics.uploadAbnormalAsync(diagnostics.noteNewProcess());
    // Installed before the WebView exists, so a crash during page setup already has diagnostics to
    // record into.
    installCrashHandler(diagnostics);
    WebView webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new ShellClient());
    webView.addJavascriptInterface(new PlayerBridge(), "ValleMexApp");
    setContentView(webView);
    webView.loadUrl(BuildConfig.LAUNCH_URL);
  }

  /**
   * Synchronized on the class so two activities created together cannot both see null and install
   * two chained handlers.
   */
  private static synchronized void installCrashHandler(SessionDiagnostics diagnostics) {
    // Once per process: a recreated activity only takes over the recording.
    if (crashDiagnostics == null) {
      // Kept so the handler passes each error on afterwards, and the earlier handler still gets
      // its turn.
      Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
        // Reads the static field at crash time rather than the captured parameter, so a recreated
        // activity's diagnostics receive the record.
        crashDiagnostics.record("uncaught", String.valueOf(error));
        if (previous != null) previous.uncaughtException(thread, error);
      });
    }
    // Reassigned on every call, including when the handler already exists.
    crashDiagnostics = diagnostics;
  }

  @Override
  protected void onPause() {
    diagnostics.record("onPause");
    super.onPause();
  }

  @Override
  protected void onStop() {
    diagnostics.record("onStop");
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    diagnostics.record("onDestroy");
    super.onDestroy();
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    // Levels become names, for example TRIM_MEMORY_RUNNING_CRITICAL becomes "RUNNING_CRITICAL",
    // which ReportTest classifies as a memory ending while "MODERATE" is not.
    diagnostics.record("onTrimMemory", trimLevelName(level));
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    diagnostics.record("onLowMemory", "onLowMemory");
  }

  /**
   * Unlisted levels fall back to their number as text, so an unknown level 42 is recorded as "42".
   */
  private static String trimLevelName(int level) {
    switch (level) {
      case ComponentCallbacks2.TRIM_MEMORY_COMPLETE: return "COMPLETE";
      case ComponentCallbacks2.TRIM_MEMORY_MODERATE: return "MODERATE";
      case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND: return "BACKGROUND";
      case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN: return "UI_HIDDEN";
      case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL: return "RUNNING_CRITICAL";
      case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW: return "RUNNING_LOW";
      case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE: return "RUNNING_MODERATE";
      default: return String.valueOf(level);
    }
  }

  /**
   * True while the page has a non-empty session stored; storing "" clears it.
   */
  boolean playbackBelievedActive() {
    return !diagnostics.getPlayerSession().isEmpty();
  }

  boolean isTelevisionShell() {
    // The mask drops the night-mode bits of uiMode so only the device type is compared.
    int type = getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
    return type == Configuration.UI_MODE_TYPE_TELEVISION;
  }

  private final class ShellClient extends WebViewClient {
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // When this is the last event before a process ends, ReportTest classifies the ending as
      // page_reload.
      diagnostics.record("page_started", url);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      JSONObject extras = new JSONObject();
      // JSONObject.put declares JSONException; if a put fails, the event is still recorded with
      // whatever extras were added.
      try {
        extras.put("didCrash", detail.didCrash());
        extras.put("rendererPriority", detail.rendererPriorityAtExit());
      } catch (Exception ignored) {}
      diagnostics.record("renderer_gone", "", extras);
      // Not handled: the system ends the process, and the next launch reports it.
      return false;
    }
  }

  /** The web player's session, as window.ValleMexApp. */
  final class PlayerBridge {
    @JavascriptInterface
    public void persistPlayerSession(String json) {
      // Whatever the page passes is handed on unchanged; PlayerSessionTest shows the sanitizing,
      // the 600-character cap and clearing on "", "{}" or "null".
      diagnostics.persistPlayerSession(json);
    }

    @JavascriptInterface
    public String getPlayerSession() {
      return diagnostics.getPlayerSession();
    }
  }
}
