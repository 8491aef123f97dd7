/*
 * Integration test of the SMB streaming HTTP server. It makes sure a Samba server is running and
 * writes two files into its share directory, then starts the app's SMB client before each test and
 * sends hand-written HTTP/1.1 requests to port 3510, checking status, headers and body bytes. The
 * Samba server is stopped after the class only if this class started it.
 */
package app.smb;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.velderex.receiver.app.VeldeRexAppImpl;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import meltavo.MeltaVoProcess;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Over HTTP to 127.0.0.1:3510 as a player asks, against the samba of build-support/samba-test-server.sh
// (started here when it does not run yet).
@RunWith(RobolectricTestRunner.class)
public class SmbStreamServerTest {
  private static final String SCRIPT = "build-support/samba-test-server.sh";
  /**
   * Set only when the script was run here, so a Samba server that was already running is left
   * alone afterwards.
   */
  private static boolean startedHere;
  private static String base;
  /**
   * Test file contents, filled so that byte i holds the low eight bits of i*7: index 40 gives 280,
   * stored as 24.
   */
  private static final byte[] CLIP = new byte[1000];

  static class Reply {
    int status;
    Map<String, String> headers = new HashMap<>();
    byte[] body;
  }

  @BeforeClass
  public static void samba() throws Exception {
    String dir = System.getenv("SAMBA_TEST_DIR");
    // The properties file also serves as the sign that the server is running; it supplies the
    // share directory, user, password and port.
    Path props = Paths.get(dir != null ? dir : "/tmp/samba-test-server", "samba-test.properties");
    if (!Files.exists(props)) {
      script("start");
      startedHere = true;
    }
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(props.toFile())) {
      p.load(in);
    }
    for (int i = 0; i < CLIP.length; i++) CLIP[i] = (byte) (i * 7);
    Files.write(Paths.get(p.getProperty("dir"), "clip.mp4"), CLIP);
    Files.write(Paths.get(p.getProperty("dir"), "empty.txt"), new byte[0]);
    base = "/stream/smb://" + p.getProperty("user") + ":" + p.getProperty("password") + "@127.0.0.1:"
        + p.getProperty("port") + "/";
  }

  @AfterClass
  public static void stopSamba() throws Exception {
    if (startedHere) script("stop");
  }

  /**
   * Runs the script with stderr merged into stdout and reads all output before waiting, so the
   * script cannot stall on a full pipe; it must exit with 0 within 300 seconds, and its output
   * goes into the failure message.
   */
  private static void script(String arg) throws Exception {
    Process p = new ProcessBuilder("bash", SCRIPT, arg).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), ISO_8859_1);
    assertTrue(p.waitFor(300, TimeUnit.SECONDS));
    assertEquals(SCRIPT + " " + arg + ": " + out, 0, p.exitValue());
  }

  private MeltaVoProcess process;

  @Before
  public void startServer() {
    process = ((VeldeRexAppImpl) RuntimeEnvironment.getApplication()).getNetworkController();
    process.startSmbClient();
    // startSmbClient's work runs on the controller's looper, so that looper is idled before any
    // request is sent.
    shadowOf(process.getLooper()).idle();
  }

  @After
  public void stopServer() {
    process.stopSmbClient();
    shadowOf(process.getLooper()).idle();
  }

  private static Reply ask(String method, String path, String range) throws Exception {
    try (Socket s = new Socket("127.0.0.1", 3510)) {
      s.setSoTimeout(20000);
      OutputStream out = s.getOutputStream();
      // Connection: close makes the server end the stream, which is what ends the read loop below;
      // the socket gives up after 20 seconds without data.
      out.write((method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1:3510\r\nConnection: close\r\n"
          + (range != null ? "Range: " + range + "\r\n" : "") + "\r\n").getBytes(ISO_8859_1));
      out.flush();
      ByteArrayOutputStream all = new ByteArrayOutputStream();
      InputStream in = s.getInputStream();
      byte[] buf = new byte[4096];
      for (int n; (n = in.read(buf)) != -1; ) all.write(buf, 0, n);
      byte[] raw = all.toByteArray();
      // ISO-8859-1 maps each byte to exactly one char, so the index of the blank line in the text
      // is also the byte offset where the body starts.
      String text = new String(raw, ISO_8859_1);
      int end = text.indexOf("\r\n\r\n");
      String[] lines = text.substring(0, end).split("\r\n");
      Reply r = new Reply();
      // The status is the second space-separated token of the status line; header names are
      // lowercased and split at the first colon, so values may themselves contain colons.
      r.status = Integer.parseInt(lines[0].split(" ")[1]);
      for (int i = 1; i < lines.length; i++) {
        int c = lines[i].indexOf(':');
        r.headers.put(lines[i].substring(0, c).toLowerCase(), lines[i].substring(c + 1).trim());
      }
      r.body = Arrays.copyOfRange(raw, end + 4, raw.length);
      return r;
    }
  }

  @Test
  public void getAndHeadStreamTheFileWithItsMimeTypeUntilStopped() throws Exception {
    Reply get = ask("GET", base + "media/clip.mp4", null);
    assertEquals(200, get.status);
    assertEquals("video/mp4", get.headers.get("content-type"));
    assertEquals("1000", get.headers.get("content-length"));
    assertArrayEquals(CLIP, get.body);

    Reply head = ask("HEAD", base + "media/clip.mp4", null);
    assertEquals(200, head.status);
    assertEquals("video/mp4", head.headers.get("content-type"));
    assertEquals("1000", head.headers.get("content-length"));
    assertEquals(0, head.body.length);

    // a file of unknown length (0) goes out chunked
    Reply empty = ask("GET", base + "media/empty.txt", null);
    assertEquals(200, empty.status);
    assertEquals("text/plain", empty.headers.get("content-type"));
    // The body is read as the raw chunked stream, so an empty file shows only the terminating
    // zero-length chunk.
    assertEquals("chunked", empty.headers.get("transfer-encoding"));
    assertEquals("0\r\n\r\n", new String(empty.body, ISO_8859_1));

    // Stopping in the middle of the test must close port 3510; the @After stop then runs a second
    // time on a client that is already stopped.
    process.stopSmbClient();
    shadowOf(process.getLooper()).idle();
    try {
      new Socket("127.0.0.1", 3510).close();
      fail("3510 still open after stop");
    } catch (ConnectException expected) {
    }
  }

  @Test
  public void rangesGivePartialContentOr416() throws Exception {
    // Each pair is a Range header and the expected Content-Range. The suffix range -50 means the
    // last 50 of 1000 bytes, which is 950-999, and an end beyond the file is clipped to 999.
    String[][] cases = {
      {"bytes=100-199", "bytes 100-199/1000"},
      {"bytes=990-", "bytes 990-999/1000"},
      {"bytes=-50", "bytes 950-999/1000"},
      {"bytes=900-5000", "bytes 900-999/1000"},
    };
    for (String[] c : cases) {
      Reply r = ask("GET", base + "media/clip.mp4", c[0]);
      assertEquals(c[0], 206, r.status);
      assertEquals(c[0], c[1], r.headers.get("content-range"));
      // Strips the leading "bytes " and the total: "bytes 100-199/1000" gives from 100 and to 199,
      // so the expected length is 100.
      String[] span = c[1].substring(6, c[1].indexOf('/')).split("-");
      int from = Integer.parseInt(span[0]);
      int to = Integer.parseInt(span[1]);
      assertEquals(c[0], String.valueOf(to - from + 1), r.headers.get("content-length"));
      assertArrayEquals(c[0], Arrays.copyOfRange(CLIP, from, to + 1), r.body);
    }
    assertEquals(416, ask("GET", base + "media/clip.mp4", "bytes=500-100").status);
  }

  @Test
  public void otherMethodsPathsAndFailingSharesAreRefused() throws Exception {
    assertEquals(405, ask("DELETE", base + "media/clip.mp4", null).status);
    // A path outside /stream/ gives 404, and a share the Samba server does not have gives 500.
    assertEquals(404, ask("GET", "/files/clip.mp4", null).status);
    assertEquals(500, ask("GET", base + "noshare/clip.mp4", null).status);
  }
}
