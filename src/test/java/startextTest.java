/*
 * JUnit tests that load startext through the AppletViewer stub from a page written to a temporary
 * folder. They check its line count, scaled animation, status line, link click, blocking without
 * the parameter and cleanup. open swaps the viewer's output for a buffer before init, so each
 * status and link becomes a line that lastLine reads back; close disposes the window after each
 * test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Drives the applet in the stand-in host, on a page and an XBM that each test writes.
public class startextTest
{
  static final int RED = 0xffff0000;

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  AppletViewer viewer;
  ByteArrayOutputStream hostOutput = new ByteArrayOutputStream();

  @After
  public void close()
  {
    if(viewer != null)
      viewer.dispose();
  }

  // A 200x160 page with the one parameter (or none), beside a 50x40 XBM named "4": left half set (black), right half clear (white).
  // Its 43 lines of text end without a newline after the last.
  startext open(String param) throws Exception
  {
    StringBuilder xbm = new StringBuilder("#define t_width 50\n#define t_height 40\nstatic char t_bits[] = {\n");
    // Each row is seven bytes, 56 bits for 50 columns; XBM puts a byte's leftmost pixel in its low
    // bit, so 0xff,0xff,0xff,0x01 sets columns 0 to 24 and clears 25 to 49.
    for(int y = 0; y < 40; y++)
      xbm.append("0xff,0xff,0xff,0x01,0x00,0x00,0x00").append(y < 39 ? ",\n" : " };");
    Files.writeString(folder.newFile("4").toPath(), xbm);
    File page = folder.newFile("page.html");
    Files.writeString(page.toPath(), "<applet code=\"startext.class\" width=\"200\" height=\"160\">" + param + "</applet>");
    viewer = new AppletViewer(page.toURI().toURL());
    viewer.out = new PrintStream(hostOutput, true);
    return (startext)viewer.applet;
  }

  startext started() throws Exception
  {
    // The viewer keeps the parameter's empty name; its value 4 names the XBM and reappears as the
    // status text and the link target.
    startext applet = open("<param name=\"\" value=\"4\">");
    applet.init();
    return applet;
  }

  // What paint() puts on a red 200x160 picture.
  int[] frame(startext applet)
  {
    // The red fill marks every pixel that paint leaves untouched, which the cleanup test counts
    // on.
    BufferedImage picture = new BufferedImage(200, 160, BufferedImage.TYPE_INT_RGB);
    Graphics g = picture.getGraphics();
    g.setColor(Color.red);
    g.fillRect(0, 0, 200, 160);
    applet.paint(g);
    return picture.getRGB(0, 0, 200, 160, null, 0, 200);
  }

  String lastLine()
  {
    String lines[] = hostOutput.toString().split("\n");
    // split drops trailing empty strings, so this is the last printed line; with no output it is
    // the empty string.
    return lines[lines.length - 1];
  }

  void mouse(startext applet, int id)
  {
    applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(), 0, 10, 10, 1, false));
  }

  @Test
  public void startsAndAnimatesScaled() throws Exception
  {
    startext applet = started();
    assertEquals(43, applet.lineCount);
    applet.start();
    Thread.sleep(500);
    int first[] = frame(applet);
    // paint can come between the frame copy and the overlay drawn on it, so the overlay is looked for in several frames
    boolean overlay = false;
    int last[] = first;
    for(int i = 0; i < 20; i++)
    {
      Thread.sleep(25);
      last = frame(applet);
      // Index 21*200+109 is screen pixel (109,21), which is frame pixel (27,5) at scale 4: it lies
      // in the white half, below the background-only rows, so black there comes from the overlay.
      overlay |= last[21 * 200 + 109] == 0xff000000;
    }
    applet.stop();
    // rows 0..3 of the 50x40 frame hold the background alone, each pixel drawn as a 4x4 block
    assertEquals(0xff000000, first[5 * 200 + 9]);
    assertEquals(0xffffffff, first[5 * 200 + 161]);
    assertNotEquals(RED, first[159 * 200 + 199]);
    // the overlay, drawn at (4,4), is black where the background is white
    assertTrue("no overlay", overlay);
    assertFalse("frames do not change", Arrays.equals(first, last));
  }

  @Test
  public void statusLineFollowsTheMouse() throws Exception
  {
    startext applet = started();
    mouse(applet, MouseEvent.MOUSE_MOVED);
    assertEquals("status: 4", lastLine());
    mouse(applet, MouseEvent.MOUSE_EXITED);
    assertEquals("status: ", lastLine());
    mouse(applet, MouseEvent.MOUSE_ENTERED);
    assertEquals("status: 4", lastLine());
  }

  @Test
  public void clickOpensTheLinkAndCountsIt() throws Exception
  {
    startext applet = started();
    // clickCount is static and shared across tests, so the count is compared with its value just
    // before the press.
    int clicks = startext.clickCount;
    mouse(applet, MouseEvent.MOUSE_PRESSED);
    assertEquals("showDocument: " + new URL(applet.getDocumentBase(), "4"), lastLine());
    assertEquals(clicks + 1, startext.clickCount);
  }

  @Test
  public void withoutTheParameterItStaysOnTheNotice() throws Exception
  {
    final startext applet = open("");
    // init runs on a daemon thread because without the parameter it does not return, and a daemon
    // thread cannot keep the test JVM running.
    Thread init = new Thread(applet::init);
    init.setDaemon(true);
    init.start();
    Thread.sleep(1200);
    assertTrue("init returned", init.isAlive());
    assertTrue("no notice", hostOutput.toString().startsWith("status: \nstatus: \n"));
  }

  @Test
  public void closingStopsTheThreadAndFreesTheImages() throws Exception
  {
    startext applet = started();
    applet.start();
    Thread thread = applet.thread;
    Lware window = applet.licenseWindow;
    window.show();
    applet.stop();
    assertFalse(thread.isAlive());
    applet.destroy();
    assertFalse(window.isVisible());
    int painted[] = frame(applet);
    assertTrue("images still drawn", Arrays.stream(painted).allMatch(p -> p == RED));
  }

  @Test
  public void noKeyRegistersAHost() throws Exception
  {
    Lware window = new Lware(null, "");
    for(String key : new String[] {"", "localhost", "www.example.com+0123456789abcdef"})
      assertNull(window.dr(key, 0, false));
    window.dispose();
  }
}
