/*
 * Drives the player session through the same PlayerBridge object the WebView registered as
 * ValleMexApp. Each check looks at both the file under PLAYER_SESSION_FILE and the "playing" flag
 * on the next recorded event.
 */
package uk.co.vallemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The web player's session, kept through the ValleMexApp interface on the app's WebView. */
@RunWith(RobolectricTestRunner.class)
public class PlayerSessionTest {
  private MainActivity activity;
  private MainActivity.PlayerBridge page;
  private File stored;

  @Before
  public void launch() throws Exception {
    activity = LaunchTest.launch().get();
    // The shadow returns the exact object passed to addJavascriptInterface, which is a
    // PlayerBridge.
    page = (MainActivity.PlayerBridge)
        shadowOf(LaunchTest.webView(activity)).getJavascriptInterface("ValleMexApp");
    stored = new File(activity.getFilesDir(), SessionDiagnostics.PLAYER_SESSION_FILE);
  }

  private boolean lastEventPlaying() throws Exception {
    // Used only to append a fresh event, so the current playing flag can be read back from it.
    activity.onLowMemory();
    JSONArray events = LaunchTest.events(activity);
    return events.getJSONObject(events.length() - 1).getBoolean("playing");
  }

  @Test
  public void pageStoresReadsBackAndClearsTheSession() throws Exception {
    page.persistPlayerSession("{\"title\":\"t1\",\"pos\":42}");
    assertEquals("{\"title\":\"t1\",\"pos\":42}", page.getPlayerSession());
    assertTrue(lastEventPlaying());

    // Storing "" deletes the file and clears playback.
    page.persistPlayerSession("");
    assertEquals("", page.getPlayerSession());
    assertFalse(stored.exists());
    assertFalse(lastEventPlaying());

    page.persistPlayerSession("{}");
    // "{}" and "null" count as empty too, so neither creates a file.
    page.persistPlayerSession("null");
    assertFalse(stored.exists());
  }

  @Test
  public void sessionIsSanitizedAndCappedOnWriteAndRead() throws Exception {
    assertEquals("", page.getPlayerSession());

    // The leading space is trimmed, the newline folds to a space, the secret is masked, and the
    // 700 z's push the text past the 600-character cap.
    page.persistPlayerSession(" {\"u\":\"vp_sync_session=abc123\",\n\"p\":\"" + "z".repeat(700) + "\"}");
    String written = new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8);
    assertEquals(600, written.length());
    assertTrue(written.startsWith("{\"u\":\"vp_sync_session=*\", \"p\":\"zzz"));

    // Writing the file directly checks that reading also masks the 64-character value and caps the
    // result at 600.
    Files.write(stored.toPath(), ("{\"k\":\"" + "ab".repeat(32) + "\"," + "q".repeat(800) + "}")
        .getBytes(StandardCharsets.UTF_8));
    String read = page.getPlayerSession();
    assertEquals(600, read.length());
    assertTrue(read.startsWith("{\"k\":\"*\",qqq"));
  }
}
