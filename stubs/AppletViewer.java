/*
 * Stand-in for an applet viewer, the host program that an <applet> tag is made for.
 * It reads the <applet> tag of a page (code, width, height and its <param> tags, the
 * empty name kept), puts the applet in a window of that size, is its stub and context
 * (document base: the page's address), and calls init() and start(). It prints
 * "status: TEXT" for each showStatus and "showDocument: URL [TARGET]" for each link;
 * closing the window calls stop() and destroy() and exits. It does the host's part and no more.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer extends Frame implements AppletStub, AppletContext
{
  Applet applet;
  PrintStream out = System.out;
  private URL page;
  private URL codeBase;
  private String appletName;
  private HashMap<String, String> params = new HashMap<String, String>();
  private HashMap<String, InputStream> streams = new HashMap<String, InputStream>();

  public static void main(String args[]) throws Exception
  {
    AppletViewer viewer = new AppletViewer(new File(args[0]).toURI().toURL());
    viewer.applet.init();
    viewer.applet.start();
  }

  // Reads the page's <applet> tag, makes the applet and shows it in this window.
  public AppletViewer(URL page) throws Exception
  {
    super(page.toString());
    this.page = page;
    codeBase = new URL(page, ".");
    String html;
    try(InputStream in = page.openStream())
    {
      html = new String(in.readAllBytes(), "ISO-8859-1");
    }
    Matcher tag = Pattern.compile("(?is)<applet\\b([^>]*)>(.*?)</applet>").matcher(html);
    if(!tag.find())
      throw new IllegalArgumentException("no <applet> tag in " + page);
    HashMap<String, String> attrs = attributes(tag.group(1));
    appletName = attrs.get("name");
    Matcher param = Pattern.compile("(?is)<param\\b([^>]*)>").matcher(tag.group(2));
    while(param.find())
    {
      HashMap<String, String> p = attributes(param.group(1));
      params.put(p.get("name").toLowerCase(), p.get("value"));
    }
    applet = (Applet)Class.forName(attrs.get("code").replaceAll("\\.class$", "")).getDeclaredConstructor().newInstance();
    applet.setStub(this);
    setLayout(null);
    add(applet);
    addNotify();
    Insets in = getInsets();
    int w = Integer.parseInt(attrs.get("width"));
    int h = Integer.parseInt(attrs.get("height"));
    setSize(w + in.left + in.right, h + in.top + in.bottom);
    applet.setBounds(in.left, in.top, w, h);
    // Unlike the JDK appletviewer, this constructor does not call init() or start(); main calls
    // them, and the tests call them themselves.
    setVisible(true);
  }

  private static HashMap<String, String> attributes(String s)
  {
    HashMap<String, String> attrs = new HashMap<String, String>();
    Matcher m = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"").matcher(s);
    while(m.find())
      attrs.put(m.group(1).toLowerCase(), m.group(2));
    return attrs;
  }

  public boolean handleEvent(Event evt)
  {
    if(evt.id == Event.WINDOW_DESTROY)
    {
      applet.stop();
      applet.destroy();
      dispose();
      System.exit(0);
    }
    return super.handleEvent(evt);
  }

  // AppletStub
  public boolean isActive()
  {
    // The Applet contract makes isActive true only between start and stop; here it follows window
    // visibility, so it stays true after stop while the window is shown.
    return isVisible();
  }

  public URL getDocumentBase()
  {
    return page;
  }

  public URL getCodeBase()
  {
    return codeBase;
  }

  public String getParameter(String name)
  {
    return params.get(name.toLowerCase());
  }

  public AppletContext getAppletContext()
  {
    return this;
  }

  public void appletResize(int width, int height)
  {
    // the window keeps the page's size
  }

  // AppletContext
  public AudioClip getAudioClip(URL url)
  {
    return Applet.newAudioClip(url);
  }

  public Image getImage(URL url)
  {
    return Toolkit.getDefaultToolkit().getImage(url);
  }

  public Applet getApplet(String name)
  {
    return name.equalsIgnoreCase(appletName) ? applet : null;
  }

  public Enumeration<Applet> getApplets()
  {
    Vector<Applet> applets = new Vector<Applet>();
    applets.add(applet);
    return applets.elements();
  }

  public void showDocument(URL url)
  {
    out.println("showDocument: " + url);
  }

  public void showDocument(URL url, String target)
  {
    out.println("showDocument: " + url + " " + target);
  }

  public void showStatus(String status)
  {
    out.println("status: " + status);
  }

  public void setStream(String key, InputStream stream)
  {
    streams.put(key, stream);
  }

  public InputStream getStream(String key)
  {
    return streams.get(key);
  }

  public Iterator<String> getStreamKeys()
  {
    return streams.keySet().iterator();
  }
}
