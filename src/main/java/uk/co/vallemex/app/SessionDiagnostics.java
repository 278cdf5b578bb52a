/*
 * Keeps a small JSON file of app lifecycle events so the next launch can tell how the previous
 * process ended. record appends one entry per event. noteNewProcess runs at startup: it classifies
 * the newest stored entry and returns a report only for an abnormal ending that is not yet marked
 * as sent. uploadAbnormalAsync posts that report on a background thread and sets the shared
 * reportUploaded flag through markReportUploaded after a 2xx reply. A separate player-session
 * snapshot is stored in the same directory.
 */
package uk.co.vallemex.app;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Teen APK lifecycle breadcrumbs — cheap per-event writes, one async report on next launch after
 * an abnormal death.
 */
final class SessionDiagnostics {
  private static final String TAG = "ValleMexDiag";
  static final String FILE_NAME = "vp-lifecycle.json";
  /** Player session JSON, stored next to the lifecycle file. */
  static final String PLAYER_SESSION_FILE = "vp-player-session.json";
  static final String REPORT_URL = "https://reports.example/apk_lifecycle_log.php";
  /**
   * Ring size for the stored events: record drops the oldest entry once a 21st arrives.
   */
  static final int MAX_EVENTS = 20;
  /**
   * Size budget for the serialized state, enforced in record by dropping old events while more
   * than four remain.
   */
  static final int MAX_BYTES = 4096;

  private final MainActivity activity;
  private final Context appContext;
  private final File file;

  SessionDiagnostics(MainActivity activity) {
    this.activity = activity;
    this.appContext = activity.getApplicationContext();
    this.file = new File(activity.getFilesDir(), FILE_NAME);
  }

  /**
   * File-only constructor: with no activity, playing and tv are always recorded false, and
   * uploadAbnormalAsync returns at once because appContext is null.
   */
  SessionDiagnostics(File file) {
    this.activity = null;
    this.appContext = null;
    this.file = file;
  }

  /** Returns the pending abnormal report for the previous process, or null if none should upload. */
  JSONObject noteNewProcess() {
    // A missing or unreadable file yields an empty state, whose last event is null and so
    // classifies as "fresh".
    JSONObject state = readState();
    JSONArray events = state.optJSONArray("events");
    if (events == null) events = new JSONArray();
    JSONObject last = lastEvent(events);
    String classification = classifyPrevious(last);
    boolean alreadyReported = state.optBoolean("reportUploaded", false);
    JSONObject pending = null;
    if (isAbnormal(classification) && !alreadyReported) {
      pending = new JSONObject();
      putQuiet(pending, "classification", classification);
      // Sends only the newest eight entries; with 20 stored, copyTail copies indices 12 to 19.
      putQuiet(pending, "events", copyTail(events, 8));
      putQuiet(pending, "last_event", last);
    }
    // Any non-abnormal ending, including fresh, marks the state as reported, so an earlier unsent
    // abnormal report is not rebuilt on a later launch.
    if (!isAbnormal(classification)) {
      putQuiet(state, "reportUploaded", true);
    }
    writeState(state);
    return pending;
  }

  /**
   * Synchronized with the three-argument record so their read-modify-write cycles on the state
   * file do not interleave.
   */
  synchronized void markReportUploaded() {
    JSONObject state = readState();
    putQuiet(state, "reportUploaded", true);
    writeState(state);
  }

  /** Fsync'd snapshot of the player session JSON, capped at 600 chars; empty input clears it. */
  void persistPlayerSession(String json) {
    File dir = file == null ? null : file.getParentFile();
    if (dir == null) return;
    File target = new File(dir, PLAYER_SESSION_FILE);
    String payload = json == null ? "" : json;
    // Trimming runs before the emptiness check, so whitespace-only input or the literal "null"
    // deletes the stored snapshot instead of writing it.
    payload = sanitize(payload, 600);
    if (payload.isEmpty() || "null".equals(payload)) {
      if (target.isFile() && !target.delete()) Log.w(TAG, "could not clear player session");
      return;
    }
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(target, false);
      out.write(payload.getBytes(StandardCharsets.UTF_8));
      out.flush();
      // Forces the bytes to disk before returning, so the snapshot can outlive a process death
      // that follows right after.
      out.getFD().sync();
    } catch (Exception e) {
      Log.w(TAG, "write player session", e);
    } finally {
      if (out != null) try { out.close(); } catch (Exception ignored) {}
    }
  }

  String getPlayerSession() {
    File dir = file == null ? null : file.getParentFile();
    if (dir == null) return "";
    File src = new File(dir, PLAYER_SESSION_FILE);
    if (!src.isFile()) return "";
    FileInputStream in = null;
    try {
      in = new FileInputStream(src);
      // Reads at most 1024 bytes in one read call, then sanitizes again, so the result is at most
      // 600 characters even if the file was written elsewhere.
      byte[] buf = new byte[(int) Math.min(src.length(), 1024)];
      int read = in.read(buf);
      if (read <= 0) return "";
      return sanitize(new String(buf, 0, read, StandardCharsets.UTF_8), 600);
    } catch (Exception e) {
      return "";
    } finally {
      if (in != null) try { in.close(); } catch (Exception ignored) {}
    }
  }

  void record(String event) {
    record(event, "", null);
  }

  void record(String event, String detail) {
    record(event, detail, null);
  }

  /**
   * Every lifecycle write goes through here: it loads the whole state, appends one entry, trims,
   * and rewrites the file.
   */
  synchronized void record(String event, String detail, JSONObject extras) {
    JSONObject state = readState();
    JSONArray events = state.optJSONArray("events");
    if (events == null) events = new JSONArray();
    JSONObject entry = new JSONObject();
    putQuiet(entry, "ts", System.currentTimeMillis());
    putQuiet(entry, "event", sanitize(event, 40));
    putQuiet(entry, "detail", sanitize(detail, 160));
    // Per-event heap sample in MB.
    Runtime rt = Runtime.getRuntime();
    // Integer division rounds down; for example, 150,000,000 bytes in use becomes 143 MB.
    long heapUsedMb = Math.max(0L, (rt.totalMemory() - rt.freeMemory()) / (1024L * 1024L));
    long heapMaxMb = Math.max(0L, rt.maxMemory() / (1024L * 1024L));
    putQuiet(entry, "heap_used_mb", heapUsedMb);
    putQuiet(entry, "heap_max_mb", heapMaxMb);
    // Playback and form-factor context.
    boolean playing = activity != null && activity.playbackBelievedActive();
    boolean tv = activity != null && activity.isTelevisionShell();
    putQuiet(entry, "playing", playing);
    putQuiet(entry, "tv", tv);
    if (extras != null) {
      Iterator<String> it = extras.keys();
      while (it.hasNext()) {
        String key = it.next();
        // Extras can add fields but never replace the built-in ones such as ts, event or playing.
        if (key == null || entry.has(key)) continue;
        try {
          Object value = extras.get(key);
          if (value instanceof String) {
            // String extras are sanitized to 80 characters; other values are stored unchanged, and
            // a value that JSONObject rejects is skipped.
            putQuiet(entry, key, sanitize((String) value, 80));
          } else {
            entry.put(key, value);
          }
        } catch (Exception ignored) {}
      }
    }
    events.put(entry);
    // Evicts from the front, so the array keeps the 20 newest entries in arrival order.
    while (events.length() > MAX_EVENTS) {
      events.remove(0);
    }
    putQuiet(state, "events", events);
    // These events, and any event that would end the session abnormally (memory, playback),
    // clear the flag so the ending they mark gets classified afresh at the next launch.
    if ("renderer_gone".equals(event) || "uncaught".equals(event)
        || "close_app".equals(event) || "finishAndRemoveTask".equals(event)
        || isAbnormal(classifyPrevious(entry))) {
      putQuiet(state, "reportUploaded", false);
    }
    String json = state.toString();
    // Trims oldest entries one at a time until the JSON fits MAX_BYTES, but never below four
    // entries, so the state may still exceed the limit.
    if (json.length() > MAX_BYTES && events.length() > 4) {
      while (events.length() > 4 && json.length() > MAX_BYTES) {
        events.remove(0);
        putQuiet(state, "events", events);
        json = state.toString();
      }
    }
    writeState(state);
  }

  void uploadAbnormalAsync(JSONObject pending) {
    if (pending == null || appContext == null) return;
    // The visitor id is read on the calling thread before the worker starts and is sent as a
    // cookie only when it is non-empty.
    String visitorId = WebViewPersistence.readSavedVisitorId(appContext);
    new Thread(() -> {
      HttpURLConnection conn = null;
      try {
        JSONObject body = new JSONObject();
        putQuiet(body, "event", pending.optString("classification", "abnormal_session"));
        putQuiet(body, "classification", pending.optString("classification", "abnormal_session"));
        putQuiet(body, "source", BuildConfig.DIAGNOSTIC_SOURCE);
        putQuiet(body, "detail", sanitize(pending.optJSONObject("last_event") != null
            ? pending.optJSONObject("last_event").optString("event", "") : "", 80));
        putQuiet(body, "playing", pending.optJSONObject("last_event") != null
            && pending.optJSONObject("last_event").optBoolean("playing", false));
        putQuiet(body, "television", pending.optJSONObject("last_event") != null
            && pending.optJSONObject("last_event").optBoolean("tv", false));
        JSONObject last = pending.optJSONObject("last_event");
        if (last != null) {
          putQuiet(body, "heap_used_mb", last.optLong("heap_used_mb", 0));
          putQuiet(body, "heap_max_mb", last.optLong("heap_max_mb", 0));
          if (last.has("didCrash")) {
            putQuiet(body, "did_crash", last.optBoolean("didCrash", false));
          }
          putQuiet(body, "renderer_priority", last.optString("rendererPriority", ""));
        }
        byte[] raw = body.toString().getBytes(StandardCharsets.UTF_8);
        // The endpoint can be overridden through the vallemex.report.url system property.
        conn = (HttpURLConnection) new URL(System.getProperty("vallemex.report.url", REPORT_URL)).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", BuildConfig.PRODUCT_UA_TAG);
        if (!visitorId.isEmpty()) {
          conn.setRequestProperty("Cookie", "vp_visitor_id=" + visitorId);
        }
        conn.getOutputStream().write(raw);
        int code = conn.getResponseCode();
        // Only a 2xx reply marks the report as sent; a non-2xx reply or any exception leaves
        // reportUploaded false.
        if (code >= 200 && code < 300) {
          markReportUploaded();
        }
      } catch (Exception e) {
        Log.w(TAG, "lifecycle report", e);
      } finally {
        if (conn != null) conn.disconnect();
      }
    }, "vp-lifecycle-report").start();
  }

  /**
   * Order matters: explicit close, renderer, page and uncaught events win first. For example,
   * onTrimMemory with a detail containing COMPLETE gives "memory". With a different detail and
   * playing true it gives "abnormal_playback", and onPause while playing gives "background".
   */
  static String classifyPrevious(JSONObject last) {
    if (last == null) return "fresh";
    String event = last.optString("event", "");
    if ("close_app".equals(event) || "finishAndRemoveTask".equals(event)) return "normal_close";
    if ("renderer_gone".equals(event) || "renderer_recovery_attempt".equals(event)) return "renderer_gone";
    if ("page_started".equals(event) || "page_reload".equals(event) || "open_tv_home".equals(event)) {
      return "page_reload";
    }
    if ("uncaught".equals(event)) return "uncaught";
    if ("onTrimMemory".equals(event) || "onLowMemory".equals(event)) {
      String detail = last.optString("detail", "");
      // Only these detail substrings count as memory pressure; milder trim levels fall through to
      // the later checks.
      if (detail.contains("COMPLETE") || detail.contains("RUNNING_CRITICAL") || detail.contains("onLowMemory")) {
        return "memory";
      }
    }
    if (last.optBoolean("playing", false)
        && !"onPause".equals(event) && !"onStop".equals(event) && !"onDestroy".equals(event)
        && !"custom_view_hidden".equals(event) && !"back_handled".equals(event)) {
      return "abnormal_playback";
    }
    if ("onPause".equals(event) || "onStop".equals(event) || "onDestroy".equals(event)) {
      return "background";
    }
    return "unknown";
  }

  /**
   * Only these four classifications produce an upload; normal_close, page_reload, background,
   * fresh and unknown do not.
   */
  static boolean isAbnormal(String classification) {
    return "renderer_gone".equals(classification)
        || "uncaught".equals(classification)
        || "memory".equals(classification)
        || "abnormal_playback".equals(classification);
  }

  static String sanitize(String value, int max) {
    if (value == null) return "";
    // Masking runs before truncation, so a long hex token cut at the limit cannot leave an
    // unmasked prefix. Any 64-character hex run is replaced by a single asterisk.
    String out = value.replaceAll("(?i)vp_sync_session=[0-9a-f]+", "vp_sync_session=*");
    out = out.replaceAll("(?i)[a-f0-9]{64}", "*");
    // Line breaks become spaces and the result is trimmed, so "a\nb " becomes "a b" before the
    // length cap applies.
    out = out.replace('\n', ' ').replace('\r', ' ');
    out = out.trim();
    if (out.length() > max) out = out.substring(0, max);
    return out;
  }

  private JSONObject lastEvent(JSONArray events) {
    if (events == null || events.length() == 0) return null;
    // Returns null when the newest element is not a JSON object, which classifyPrevious treats as
    // "fresh".
    return events.optJSONObject(events.length() - 1);
  }

  private JSONArray copyTail(JSONArray events, int count) {
    JSONArray out = new JSONArray();
    if (events == null) return out;
    int start = Math.max(0, events.length() - count);
    for (int i = start; i < events.length(); i++) {
      // Non-object elements are added as null entries, which keeps the count of copied positions.
      out.put(events.optJSONObject(i));
    }
    return out;
  }

  private JSONObject readState() {
    if (file == null || !file.isFile()) return emptyState();
    FileInputStream in = null;
    try {
      in = new FileInputStream(file);
      // Reads at most 6144 bytes in a single read; any read or parse failure falls back to an
      // empty state rather than throwing.
      byte[] buf = new byte[(int) Math.min(file.length(), 6144)];
      int read = in.read(buf);
      if (read <= 0) return emptyState();
      JSONObject parsed = new JSONObject(new String(buf, 0, read, StandardCharsets.UTF_8));
      // Guarantees an events array, so callers can append without checking the state's shape.
      if (!parsed.has("events")) putQuiet(parsed, "events", new JSONArray());
      return parsed;
    } catch (Exception e) {
      return emptyState();
    } finally {
      if (in != null) try { in.close(); } catch (Exception ignored) {}
    }
  }

  private void writeState(JSONObject state) {
    if (file == null) return;
    FileOutputStream out = null;
    try {
      File parent = file.getParentFile();
      // A failed directory creation is only logged, and the write still goes ahead and may then
      // fail in the catch below.
      if (parent != null && !parent.exists() && !parent.mkdirs()) {
        Log.w(TAG, "could not create files dir");
      }
      out = new FileOutputStream(file, false);
      out.write(state.toString().getBytes(StandardCharsets.UTF_8));
      out.flush();
      out.getFD().sync();
    } catch (Exception e) {
      Log.w(TAG, "write lifecycle", e);
    } finally {
      if (out != null) try { out.close(); } catch (Exception ignored) {}
    }
  }

  private static JSONObject emptyState() {
    JSONObject state = new JSONObject();
    putQuiet(state, "events", new JSONArray());
    // A new state starts unreported; noteNewProcess sets the flag to true on the first launch
    // because "fresh" is not abnormal.
    putQuiet(state, "reportUploaded", false);
    return state;
  }

  /**
   * Swallows anything JSONObject.put throws, such as a null key or a non-finite number, so
   * diagnostics never interrupt the caller.
   */
  private static void putQuiet(JSONObject obj, String key, Object value) {
    try {
      obj.put(key, value);
    } catch (Exception ignored) {}
  }
}
