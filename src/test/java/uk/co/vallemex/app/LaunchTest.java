/*
 * Robolectric tests start MainActivity from the manifest's launcher intent and check the WebView
 * it loads and the events it writes on pause and stop. The same file's static helpers for
 * launching, finding the WebView and reading the diagnostics file are shared with
 * PlayerSessionTest and ReportTest. The remaining tests build SessionDiagnostics directly on a
 * temporary file to check the event cap, size trimming, built-in fields overriding extras, and
 * sanitize.
 */
package uk.co.vallemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The start: MainActivity launched from the manifest's launcher intent, as a launcher does. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  /**
   * A fresh folder per test, so state files never carry events between tests.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** The launcher intent for uk.co.vallemex.teen, resolved from the manifest, started. */
  @SuppressWarnings("unchecked")
  static ActivityController<MainActivity> launch() throws Exception {
    // Resolving the intent from the package manager means the test fails if the manifest stops
    // naming a launcher activity.
    Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
    // Loaded by name so the test follows whatever activity the manifest declares rather than
    // assuming MainActivity; the cast to MainActivity's controller is unchecked.
    Class<? extends Activity> type =
        (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    // setup() drives the activity through create, start and resume, so onCreate has loaded the
    // page before this returns.
    return (ActivityController<MainActivity>) Robolectric.buildActivity(type, intent).setup();
  }

  static WebView webView(Activity activity) {
    // setContentView put the WebView directly into the content frame, so it is that frame's first
    // child.
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  static JSONObject state(File file) throws Exception {
    return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
  }

  static JSONArray events(Activity activity) throws Exception {
    // The diagnostics file lives in the app's files directory under SessionDiagnostics.FILE_NAME.
    return state(new File(activity.getFilesDir(), SessionDiagnostics.FILE_NAME))
        .getJSONArray("events");
  }

  @Test
  @Config(qualifiers = "television")
  public void launchLoadsTheShellAndRecordsItsLifecycle() throws Exception {
    ActivityController<MainActivity> controller = launch();
    MainActivity activity = controller.get();
    WebView webView = webView(activity);
    assertEquals(BuildConfig.LAUNCH_URL, shadowOf(webView).getLastLoadedUrl());
    assertTrue(webView.getSettings().getJavaScriptEnabled());

    // Only these two events are expected, so creating and resuming the activity add nothing to the
    // events list.
    controller.pause().stop();
    JSONArray events = events(activity);
    assertEquals(2, events.length());
    assertEquals("onPause", events.getJSONObject(0).getString("event"));
    assertEquals("onStop", events.getJSONObject(1).getString("event"));
    // The television qualifier makes isTelevisionShell true, and each event carries it as "tv".
    assertTrue(events.getJSONObject(1).getBoolean("tv"));
  }

  @Test
  public void recordCapsAtTwentyEventsAndTrimsToFourKiloCharsKeepingFour() throws Exception {
    File file = tmp.newFile("state.json");
    SessionDiagnostics diagnostics = new SessionDiagnostics(file);
    // Twenty-five records e0 to e24 against a cap of twenty drop the five oldest, so the first
    // kept is e5.
    for (int i = 0; i < 25; i++) diagnostics.record("e" + i);
    JSONArray events = state(file).getJSONArray("events");
    assertEquals(20, events.length());
    assertEquals("e5", events.getJSONObject(0).getString("event"));

    // The oldest go until the JSON fits 4096 chars, but four events are always kept.
    JSONObject big = new JSONObject().put("blob", new JSONArray().put("y".repeat(700)));
    // With roughly 700-character blobs, dropping old entries brings the file under 4096 characters
    // while still leaving more than four events.
    for (int i = 0; i < 3; i++) diagnostics.record("big" + i, "", big);
    String json = new String(Files.readAllBytes(file.toPath()), "UTF-8");
    assertTrue(json.length() <= SessionDiagnostics.MAX_BYTES);
    assertTrue(state(file).getJSONArray("events").length() > 4);
    JSONObject huge = new JSONObject().put("blob", new JSONArray().put("y".repeat(1200)));
    // Four 1200-character blobs already pass 4800 characters, but the four-event floor wins over
    // the size limit, so the file ends up over MAX_BYTES.
    for (int i = 0; i < 6; i++) diagnostics.record("huge" + i, "", huge);
    json = new String(Files.readAllBytes(file.toPath()), "UTF-8");
    assertEquals(4, new JSONObject(json).getJSONArray("events").length());
    assertTrue(json.length() > SessionDiagnostics.MAX_BYTES);
  }

  @Test
  public void extrasCannotOverwriteBuiltInFields() throws Exception {
    File file = tmp.newFile("state.json");
    // The extras try to override "event" and "playing"; the built-in values win, while the new key
    // "custom" is kept.
    new SessionDiagnostics(file).record("onStop", "d",
        new JSONObject().put("event", "uncaught").put("playing", true).put("custom", 3));
    JSONObject entry = state(file).getJSONArray("events").getJSONObject(0);
    assertEquals("onStop", entry.getString("event"));
    assertEquals(false, entry.getBoolean("playing"));
    assertEquals(3, entry.getInt("custom"));
  }

  @Test
  public void sanitizeMasksSecretsFoldsLinesAndCapsAfterTrimming() {
    // The value after vp_sync_session= is replaced by a single asterisk.
    assertEquals("a vp_sync_session=* b",
        SessionDiagnostics.sanitize("a vp_sync_session=AB12cd b", 80));
    // A 64-character hex run after k= is masked the same way.
    assertEquals("k=* end", SessionDiagnostics.sanitize("k=" + "0123456789abcdef".repeat(4) + " end", 80));
    // The embedded newline becomes a space and the trailing carriage return is trimmed away.
    assertEquals("one two", SessionDiagnostics.sanitize("one\ntwo\r", 80));
    // Trimming comes before the cap: "abcdef" capped at 3 gives "abc", whereas capping first would
    // keep only spaces.
    assertEquals("abc", SessionDiagnostics.sanitize("   abcdef  ", 3));
    // Null input yields an empty string rather than failing.
    assertEquals("", SessionDiagnostics.sanitize(null, 3));
  }
}
