/*
 * Each test points the app's report upload at a local ReportServer through the vallemex.report.url
 * property, then launches again so the next launch reports how the previous one ended. The tests
 * check that an abnormal ending is sent once, with the visitor cookie and the product user agent.
 * They also check that a failed upload is retried on a later launch, and that renderer crash
 * details reach the body. A last test checks classifyPrevious and isAbnormal for each kind of
 * ending.
 */
package uk.co.vallemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.ReportServer;

/** One report after an abnormal ending, sent by the next launch to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
  @After
  public void clearReportUrl() {
    // Cleared so a later test does not post to a server already closed.
    System.clearProperty("vallemex.report.url");
  }

  /** Launches the app with the report going to the given URL, and waits for its upload. */
  static MainActivity launchReportingTo(String url) throws Exception {
    System.setProperty("vallemex.report.url", url);
    MainActivity activity = LaunchTest.launch().get();
    // Waits up to 20 seconds for each running upload thread; if no upload started, there is
    // nothing to join and this returns at once.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if ("vp-lifecycle-report".equals(thread.getName())) thread.join(20000);
    }
    return activity;
  }

  @Test
  public void uncaughtEndingIsReportedOnceByTheNextLaunch() throws Exception {
    try (ReportServer server = new ReportServer(0)) {
      MainActivity first = launchReportingTo(server.url());
      // Set after the first launch so the second launch's report can send it as the Cookie header.
      CookieManager.getInstance().setCookie(BuildConfig.LAUNCH_URL, "vp_visitor_id=v42");
      Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
      // Calling the handler directly records the crash without actually throwing on the test
      // thread.
      handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
      // Nothing is sent at crash time; reporting waits for the next launch.
      assertEquals(0, server.reports.size());

      launchReportingTo(server.url());
      // The same handler object remains after a relaunch, since it is installed only once per
      // process.
      assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
      assertEquals(1, server.reports.size());
      ReportServer.Report report = server.reports.get(0);
      JSONObject body = new JSONObject(report.body);
      assertEquals("uncaught", body.getString("classification"));
      assertEquals("uncaught", body.getString("detail"));
      assertEquals("vp_visitor_id=v42", report.cookie);
      assertEquals(BuildConfig.PRODUCT_UA_TAG, report.userAgent);
      File file = new File(first.getFilesDir(), SessionDiagnostics.FILE_NAME);
      // The flag in the state file is what stops the third launch from sending again.
      assertTrue(LaunchTest.state(file).getBoolean("reportUploaded"));

      launchReportingTo(server.url());
      assertEquals(1, server.reports.size());
    }
  }

  @Test
  public void rendererGoneReportCarriesCrashAndPriority() throws Exception {
    MainActivity activity = LaunchTest.launch().get();
    WebView webView = LaunchTest.webView(activity);
    // The client is called directly with a fake detail, reporting a crash at priority 2.
    boolean handled = shadowOf(webView).getWebViewClient().onRenderProcessGone(webView,
        new RenderProcessGoneDetail() {
          @Override public boolean didCrash() { return true; }
          @Override public int rendererPriorityAtExit() { return 2; }
        });
    assertFalse(handled);
    try (ReportServer server = new ReportServer(0)) {
      launchReportingTo(server.url());
      JSONObject body = new JSONObject(server.reports.get(0).body);
      assertEquals("renderer_gone", body.getString("classification"));
      assertTrue(body.getBoolean("did_crash"));
      // The priority arrives in the body as the string "2".
      assertEquals("2", body.getString("renderer_priority"));
    }
  }

  @Test
  public void unsentReportIsOfferedAgainWhileTheEndingStaysAbnormal() throws Exception {
    // TRIM_MEMORY_COMPLETE as the last event makes this a memory ending.
    LaunchTest.launch().get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
    int closedPort;
    // The socket is opened and closed only to get a port with nothing listening, so the next
    // launch's upload fails.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    launchReportingTo("http://127.0.0.1:" + closedPort + "/apk_lifecycle_log.php");
    try (ReportServer server = new ReportServer(0)) {
      // The failed attempt left the report unsent, so this launch offers the same memory ending
      // once more.
      launchReportingTo(server.url());
      assertEquals(1, server.reports.size());
      assertEquals("memory", new JSONObject(server.reports.get(0).body).getString("classification"));
    }
  }

  @Test
  public void classifiesTheEndingsThatTheActivityRecords() throws Exception {
    MainActivity activity = LaunchTest.launch().get();
    WebView webView = LaunchTest.webView(activity);
    WebViewClient client = shadowOf(webView).getWebViewClient();
    // Each step records a new last event and reclassifies it as if the process had ended there.
    client.onPageStarted(webView, BuildConfig.LAUNCH_URL, null);
    assertEquals("page_reload", lastEnding(activity));
    activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
    assertEquals("memory", lastEnding(activity));
    activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
    // MODERATE alone, with nothing playing, gives "unknown"; the same level while playing gives
    // abnormal_playback, as checked below.
    assertEquals("unknown", lastEnding(activity));
    activity.onLowMemory();
    assertEquals("memory", lastEnding(activity));

    assertEquals("fresh", SessionDiagnostics.classifyPrevious(null));
    assertEquals("abnormal_playback", classify("onTrimMemory", "MODERATE", true));
    assertEquals("normal_close", classify("close_app", "", true));
    assertEquals("background", classify("onStop", "", true));
    // A renderer recovery attempt counts as renderer_gone even with nothing playing.
    assertEquals("renderer_gone", classify("renderer_recovery_attempt", "", false));
    assertEquals("abnormal_playback", classify("page_ready", "", true));
    for (String ending : new String[] {"renderer_gone", "uncaught", "memory", "abnormal_playback"}) {
      assertTrue(SessionDiagnostics.isAbnormal(ending));
    }
    // These five endings are not abnormal, so no report follows them.
    for (String ending : new String[] {"fresh", "normal_close", "page_reload", "background", "unknown"}) {
      assertFalse(SessionDiagnostics.isAbnormal(ending));
    }
  }

  private static String lastEnding(MainActivity activity) throws Exception {
    JSONArray events = LaunchTest.events(activity);
    // Classifies the newest recorded event, which is what the next launch would see.
    return SessionDiagnostics.classifyPrevious(events.getJSONObject(events.length() - 1));
  }

  private static String classify(String event, String detail, boolean playing) throws Exception {
    return SessionDiagnostics.classifyPrevious(
        new JSONObject().put("event", event).put("detail", detail).put("playing", playing));
  }
}
