/*
 * Draws lines of text read from a file beside the page onto a plane tilted away from the viewer,
 * scrolling them into the distance over a moving starfield, an optional background image and an
 * optional overlay image. init runs readParameters, then starfieldInit, then setupText; the latter
 * two depend on the sizes, counts, angles and pixel arrays the first one sets. Each frame, run
 * copies the background into pixels, has updateStarfield draw stars, has renderTextFrame project
 * text rows, publishes pixels through frameImage, draws it into scaledImage, and repaints. paint
 * then copies scaledImage to the screen, stretched by scaleFactor. The pixels array, scrollPos and
 * the angle fields are shared between these steps and are changed once per frame.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class startext extends Applet implements Runnable
{
  /**
   * Background copied into pixels at the start of every frame by updateStarfield. It must hold at
   * least width*height entries, because that many are copied.
   */
  int backBuffer[];
  /**
   * Number of text lines found by GetTheString1; url2image measures and draws exactly this many
   * entries of lines.
   */
  int lineCount;
  final String tag = decode("");
  /**
   * True when backBuffer holds a loaded background image, so setupText must not overwrite it with
   * the plain fill.
   */
  boolean usePresetBuffer = false;

  /**
   * Whether the overlay image is waited on frame by frame in prepaniframe; decided once in run
   * through CheckAniGIF.
   */
  boolean animated = false;
  Thread thread;
  private Image textImage;
  private Image frameImage;
  private Image spareImage;
  private Image scaledImage;
  private Graphics textGraphics;
  private Graphics frameGraphics;
  private Color startColor;
  private Color endColor;
  private MemoryImageSource imageSource;
  private anfy producer;
  /**
   * The width*height working frame. imageSource or producer wraps this same array, so writing here
   * and then calling producefixed is what updates frameImage.
   */
  private int pixels[];
  private int width;
  private int height;
  /**
   * Pixels of the rendered text bitmap. The bitmap is drawn black on white, so -1 (opaque white)
   * marks an empty pixel and any other value is ink.
   */
  private int textPixels[];
  private int textWidth;
  private int textHeight;
  private int lineSpacing;
  private int extraParamX;
  private int spareParamY;
  /**
   * Text row that lines up with the origin row a quarter of the way down the screen; it grows by
   * scrollSpeed each frame.
   */
  private double scrollPos;
  /**
   * Text rows advanced per frame; the parameter is divided by 10, so the default 0.5 matches a
   * parameter of 5.
   */
  private double scrollSpeed;
  /**
   * cosAngle and sinAngle cache the cosine and sine of angle and must be recomputed whenever angle
   * changes, as run and readParameters do.
   */
  private double cosAngle;
  private double sinAngle;
  private double angle;
  /**
   * Numerator of the per-row perspective scale. When derived, it makes the bottom screen row show
   * exactly the full text width across the screen width.
   */
  private double viewDistance;
  /**
   * Multiplied by cosAngle to form the constant depth term in the scale denominator; defaults to
   * 100.
   */
  private double zoom;
  private int textImageHeight;
  private int textImageWidth;

  private String lines[];
  boolean rotating = false;
  boolean rotatingUp = true;
  /**
   * While rotating, angle moves by angleStep per frame and swings back and forth between minAngle
   * and maxAngle.
   */
  double angleStep = 0.003D;
  double maxAngle = 1.55D;
  double minAngle = 1.1D;
  private boolean centered = false;
  /**
   * Once scrollPos reaches wrapLimit and looping is on, scrolling restarts from scrollStart.
   */
  private double wrapLimit;
  private double scrollStart;
  private boolean looping = false;
  /**
   * Extra rows scrolled past the last text row before a loop restarts; defaults to 300.
   */
  private int wrapPadding = 300;
  private int reserved1;
  private int reserved2;

// Palette gradient A and B
  int[] paletteA;
  /**
   * Each palette runs from a parameter end color at index 0 to its base color at 255. paletteA
   * colors text by screen row, and paletteB colors stars by depth.
   */
  int[] paletteB;

// Star field state
  float starData[];
  /**
   * starData holds three floats per star, x, y and z, so it has starCount*3 entries.
   */
  int starCount;
  int starDepth;
  /**
   * Half-range used for random star x and y positions. Both spans are set to the larger of width
   * and height.
   */
  int starSpanX;
  int starSpanY;
  float focalLength;
  /**
   * Angle in radians by which every star is rotated about the view axis each frame; 0 skips the
   * rotation.
   */
  float starAngle;
  /**
   * Depth units a star moves toward the viewer per frame; the parameter is divided by 10.
   */
  float starSpeed;
  /**
   * Largest side of the square drawn for a star when starBlur is on; nearer stars draw larger
   * squares.
   */
  int starSize;
  boolean starBlur;
  boolean starFade;
  Color starColor;

  int reserved3;
  int reserved4;
  int reserved5;
  int reserved6;

  /**
   * RGB of the end color; setupText fills the plain background with it.
   */
  int bgColor;
  int startRgb;
  boolean hoverHighlight = false;
  /**
   * While true, renderTextFrame stops advancing scrollPos. It is only set when hoverHighlight is
   * on.
   */
  boolean hovered;
  URL linkUrl;
  boolean linkInFrame;
  boolean reserved7;
  String targetFrame = decode("");
  String statusText;
  Frame parentFrame;
  int scaledWidth;
  int scaledHeight;

  Lware licenseWindow;

  /**
   * Clicks follow linkUrl only when this is true; otherwise mouseDown shows licenseWindow.
   */
  boolean licensed;
  private Image aniGif;
  int aniX;
  int aniY;
  /**
   * Set by imageUpdate when a frame of aniGif finishes, and cleared by prepaniframe after it waits
   * for that frame.
   */
  boolean aniFrameReady;
  /**
   * True when frameImage comes from an animated MemoryImageSource; false when it comes from the
   * anfy producer.
   */
  boolean useImageSource;
  /**
   * Extra milliseconds slept after every frame in waitsync.
   */
  int frameDelay;
  long lastFrameTime;
  /**
   * Frames between explicit garbage collections. At 0 the pre-incremented counter only reaches it
   * after int overflow, so in practice no periodic collection happens.
   */
  int gcInterval;
  int threadPriority;
  Toolkit toolkit;
  int frameCounter;
  /**
   * Rendering happens at 1/scaleFactor of the applet size and is stretched back up in paint; the
   * value is clamped to 1..8.
   */
  int scaleFactor = 1;
  public static int clickCount;

  /**
   * Starts the render thread only if none is running, so a repeated start does not create a second
   * loop.
   */
  public void start()
  {
    if(thread == null)
    {
      thread = new Thread(this);
      thread.start();
    }
  }

  /**
   * Clearing thread ends the while loop in run after its current frame; join then waits for that
   * frame to finish, so no frame is still drawing when stop returns.
   */
  public void stop()
  {
    Thread running = thread;
    thread = null;
    if(running != null)
      try
      {
        running.join();
      }
      catch(InterruptedException _ex) { }
  }

  /**
   * Flushes drawing, then sleeps so that about 10 ms pass between frame ends (at least 1 ms), then
   * sleeps frameDelay more. For example, if 4 ms have passed since lastFrameTime, it sleeps 6 ms
   * plus frameDelay.
   */
  public synchronized void waitsync()
  {
    Thread.yield();
    toolkit.sync();
    long remaining = 10L - (System.currentTimeMillis() - lastFrameTime);
    if(remaining > 0L)
      try
      {
        Thread.sleep(remaining);
      }
      catch(InterruptedException _ex) { }
    else
      try
      {
        Thread.sleep(1L);
      }
      catch(InterruptedException _ex) { }
    lastFrameTime = System.currentTimeMillis();
    try
    {
      Thread.sleep(frameDelay);
    }
    catch(InterruptedException _ex) { }
  }

  /**
   * Asks for scaledImage to be prepared at the stretched size, then spins until checkImage reports
   * a complete frame, all bits, an error or an abort. Because flags starts at 0, it always checks
   * at least once. notifyAll wakes any thread waiting on this applet's monitor.
   */
  public synchronized void prepscaled()
  {
    int flags = 0;
    prepareImage(scaledImage, scaledWidth, scaledHeight, this);
    notifyAll();
    do
    {
      if((flags & (FRAMEBITS | ALLBITS | ERROR | ABORT)) != 0)
        break;
      Thread.yield();
      flags = checkImage(scaledImage, scaledWidth, scaledHeight, this);
    } while(true);
  }

  /**
   * At scale 1 the image is drawn as is. Otherwise it is first prepared at the stretched size and
   * then drawn stretched to scaledWidth by scaledHeight.
   */
  public void paint(Graphics g)
  {
    if(scaleFactor == 1)
    {
      g.drawImage(scaledImage, 0, 0, this);
      return;
    } else
    {
      prepscaled();
      g.drawImage(scaledImage, 0, 0, scaledWidth, scaledHeight, this);
      return;
    }
  }

  /**
   * Returns fallback for null or non-decimal text; for example, "12x" gives fallback.
   */
  private int parseIntOrDefault(String s, int fallback)
  {
    if(s == null)
      return fallback;
    int v = fallback;
    try
    {
      v = Integer.parseInt(s, 10);
    }
    catch(Exception _ex) { }
    return v;
  }

  /**
   * Reads hex RRGGBB. Adding 0xff000000 makes a 24-bit value opaque, so "ff0000" gives opaque red.
   * Null or non-hex text keeps fallback.
   */
  private Color parseColorOr(String s, Color fallback)
  {
    Color c = fallback;
    if(s == null)
      return c;
    try
    {
      int k = Integer.parseInt(s, 16);
      c = new Color(k + 0xff000000);
    }
    catch(NumberFormatException _ex) { }
    return c;
  }

  /**
   * Must run after readParameters, because it uses cosAngle, zoom, width, height, pixels and
   * backBuffer.
   */
  public void setupText()
  {
    // The font comes from four parameters with a plain 12-point fallback. The text image is drawn
    // once here and its pixels are grabbed for per-frame sampling.
    textImage = url2image(buildFont(getParameter(decode("")), getParameter(decode("")), getParameter(decode("")), getParameter(decode("")), decode(""), Font.PLAIN, 12));
    textWidth = textImage.getWidth(this);
    textHeight = textImage.getHeight(this);
    textPixels = getPixels(textImage);
    // Rebuilds textImage from the grabbed array, so the image and textPixels show the same bitmap.
    textImage = createImage(new MemoryImageSource(textWidth, textHeight, textPixels, 0, textWidth));
    // A missing or negative parameter gives -1, which selects the derived distance below.
    viewDistance = parseIntOrDefault(getParameter(decode("")), -1);
    if(viewDistance < 0.0D)
      viewDistance = (cosAngle * zoom + (height - height / 4D) * sinAngle) * (textWidth / 2D) / (width / 2D * cosAngle);
    // Puts text row 0 on the bottom screen row (y = 3/4 of height below the origin), so the text
    // starts at the bottom edge and recedes as scrollPos grows.
    scrollPos = -(height - height / 4D) * (viewDistance / (cosAngle * zoom + (height - height / 4D) * sinAngle));
    for(int k = 0; k < width * height; k++)
      pixels[k] = bgColor;

    // A loaded background image keeps its own contents; otherwise the background is the bgColor
    // fill just written into pixels.
    if(!usePresetBuffer)
      System.arraycopy(pixels, 0, backBuffer, 0, width * height);
    scrollStart = scrollPos;
    // For example, with text 600 rows high and the default padding, scrolling loops 900 rows after
    // the start.
    wrapLimit = scrollStart + textHeight + wrapPadding;
  }

  // Projects the text bitmap onto a tilted plane, one screen row at a time.
  private void renderTextFrame()
  {
    // Rows are measured from an origin a quarter of the way down, so y is negative above it and
    // positive below it.
    double originRow = height / 4D;
    double top = -originRow;
    double bottom = height - 1.0D - originRow;
    double depth = cosAngle * zoom;
    double halfTextWidth = textWidth / 2D;
    double halfWidth = width / 2D;
    int lastTextRow = textHeight - 1;
    for(int row = 0; row < height; row++)
    {
      double y = row - originRow;
        // The scale depends only on the row, so each screen row is one straight horizontal slice
        // of the text, sampled at a fixed step.
        double scale = viewDistance / (depth + y * sinAngle);
        double textY = y * scale;
        int textRow = (int)(scrollPos + textY);
        double bottomY = bottom * scale;
        double topY = top * scale;
        // Scale cancels out of this index, leaving row*255/(height-1). Row 0 gets the end color
        // and the bottom row gets the start color; with a height of 200, row 100 gets index 128.
        int color = paletteA[(int)((textY - topY) * 255D / (bottomY - topY))];
        // Rows that map outside the bitmap are skipped and keep the stars and background. The last
        // text row is excluded as well.
        if(textRow >= 0 && textRow < lastTextRow)
        {
          // step is the number of text pixels advanced per screen column; textX starts so that the
          // screen center samples the text center.
          double step = cosAngle * scale;
          double textX = halfTextWidth - halfWidth * step;
          if(textX < 0.0D)
            textX = 0.0D;
          // The text's left edge lands on firstColumn, and endColumn mirrors it. For example, with
          // textWidth 400, step 2 and width 320, textX is -120, clamped to 0, and columns 60 to
          // 259 cover all 400 text pixels.
          int firstColumn = (int)(-halfTextWidth / step + halfWidth);
          if(firstColumn < 0)
            firstColumn = 0;
          int endColumn = width - firstColumn;
          int dest = firstColumn + row * width;
          double source = textRow * textWidth + textX;
          for(int column = firstColumn; column < endColumn; column++)
          {
            // Only ink pixels are painted; empty pixels leave what updateStarfield already drew.
            if(textPixels[(int)source] != -1)
              pixels[dest++] = color;
            else
              dest++;
            source += step;
          }
        }
    }

    // Scrolling pauses while the pointer is over the applet with hover enabled.
    if(!hovered)
      scrollPos += scrollSpeed;
    // Without looping, scrollPos keeps growing and the text passes out of view.
    if(scrollPos >= wrapLimit && looping)
      scrollPos = scrollStart;
  }

  /**
   * On NoSuchMethodError the same call is made once more.
   */
  public void GetTheString(String s)
  {
    try
    {
      GetTheString1(s);
    }
    catch(NoSuchMethodError _ex)
    {
      GetTheString1(s);
    }
  }

  /**
   * Reads the whole file named relative to the document base into memory, then splits it at LF
   * bytes into lines. A CR is dropped only when it directly precedes an LF.
   */
  public void GetTheString1(String filename)
  {
    try
    {
      URL url = new URL(getDocumentBase(), filename);
      try
      {
        // Any read error closes the stream and returns, leaving lines and lineCount unchanged.
        DataInputStream s = new DataInputStream(url.openStream());
        if(s != null)
        {
          ByteArrayOutputStream tmpStream = new ByteArrayOutputStream(1024);
          byte buffer[] = new byte[512];
          int total = 0;
          int count;
          boolean done = false;

          do
          {
            if(done)
              break;
            try
            {
              count = s.read(buffer, 0, 512);
            }
            catch(IOException _ex)
            {
              s.close();
              return;
            }
            if(count == -1)
              done = true;
            else
            {
              tmpStream.write(buffer, 0, count);
              tmpStream.flush();
              total += count;
            }
          } while(true);
          byte allBytes[] = tmpStream.toByteArray();
          tmpStream.close();
          tmpStream = null;
          s.close();
          System.gc();
          int numParts = 1;
          // Counts one more part at every LF and at the final byte. "ab\ncd" gives 3 parts and
          // "ab\ncd\n" also gives 3, so both produce lineCount 2. An empty file gives 0 lines.
          for(int j = 0; j < total; j++)
            if(allBytes[j] == 10 || j == total - 1)
              numParts++;

          lineCount = numParts - 1;
          lines = new String[numParts - 1];
          int starts[] = new int[numParts + 1];
          int length[] = new int[numParts + 1];
          starts[0] = 0;
          int partNumber = 0;
		  byte prev = 0;

          for(int index = 0; index < total; index++)
          {
            byte thisByte = allBytes[index];
            if(thisByte == 10)
            {
              starts[partNumber + 1] = index + 1;
              if(prev == 13)
                length[partNumber] = (index - starts[partNumber]) - 1;
              else
                length[partNumber] = index - starts[partNumber];
              partNumber++;
            }
            prev = thisByte;
          }

          // Length of the segment after the last LF. After a trailing newline it is 0, and that
          // segment is not turned into a line.
          length[partNumber] = total - starts[partNumber];
          int index = 0;
          try
          {
            do
            {
              if(index >= numParts - 1)
                break;
              try
              {
                lines[index] = new String(allBytes, starts[index], length[index]);
              }
              catch(NoSuchMethodError _ex)
              {
                // Falls back to the String constructor that takes a high byte, here 0, for
                // runtimes without the offset/length byte constructor.
                lines[index] = new String(allBytes, 0, starts[index], length[index]);
              }
              index++;
            } while(true);
          }
          catch(StringIndexOutOfBoundsException _ex)
          {
            // An index error discards all lines.
            lines = null;
          }
        }
      }
      catch(IOException _ex) { }
    }
    catch(MalformedURLException _ex) { }
  }

  /**
   * Loads the text file, sizes an image to the widest line and to lineCount rows of font height
   * plus lineSpacing, then draws the text black on white.
   */
  public Image url2image(Font font)
  {
    FontMetrics fontmetrics = getFontMetrics(font);
    GetTheString(getParameter(decode("")));
    textImageWidth = 0;
    for(int index = 0; index < lineCount; index++)
    {
      int lineWidth = fontmetrics.stringWidth(lines[index]);
      if(lineWidth > textImageWidth)
        textImageWidth = lineWidth;
    }

    textImageHeight = (fontmetrics.getHeight() + lineSpacing) * lineCount;
    textImage = createImage(textImageWidth, textImageHeight);
    textGraphics = textImage.getGraphics();
    textGraphics.setColor(Color.white);
    textGraphics.fillRect(0, 0, textImageWidth, textImageHeight);
    textGraphics.setColor(Color.black);
    textGraphics.setFont(font);
    for(int index = 0; index < lineCount; index++)
      if(!centered)
        textGraphics.drawString(lines[index], fontmetrics.getHeight(), (index + 1) * (fontmetrics.getHeight() + lineSpacing) - 3 - fontmetrics.getMaxDescent());
      else
        textGraphics.drawString(lines[index], (textImageWidth - fontmetrics.stringWidth(lines[index])) / 2, (index + 1) * (fontmetrics.getHeight() + lineSpacing) - 3 - fontmetrics.getMaxDescent());

    return textImage;
  }

  /**
   * Calling paint directly skips the default AWT update, which would clear the applet before
   * painting.
   */
  public void update(Graphics g)
  {
    paint(g);
  }

  /**
   * The name is matched without case against four choices, and anything else falls back. A null
   * styleFlags gives fallbackStyle, so italicFlag is only read when styleFlags is present.
   */
  private Font buildFont(String name, String styleFlags, String italicFlag, String sizeStr, String fallbackName, int fallbackStyle, int fallbackSize) {
    String fontName;
    if(name == null)
    {
      fontName = fallbackName;
    } else
    {
      if(name.equalsIgnoreCase(decode("")))
        fontName = decode("");
      else
      if(name.equalsIgnoreCase(decode("")))
        fontName = decode("");
      else
      if(name.equalsIgnoreCase(decode("")))
        fontName = decode("");
      else
      if(name.equalsIgnoreCase(decode("")))
        fontName = decode("");
      else
        fontName = fallbackName;
    }

    int fontStyle = Font.PLAIN;
    if(styleFlags == null)
    {
      fontStyle = fallbackStyle;
    } else
    {
      if(styleFlags.equalsIgnoreCase(decode("")))
        fontStyle |= Font.BOLD;
      if(italicFlag != null && italicFlag.equalsIgnoreCase(decode("")))
        fontStyle |= Font.ITALIC;
    }

    int fontSize;
    try
    {
      // A null or non-numeric size throws here and gives fallbackSize.
      fontSize = Integer.parseInt(sizeStr);
    }
    catch(Exception _ex)
    {
      fontSize = fallbackSize;
    }
    return new Font(fontName, fontStyle, fontSize);
  }

  /**
   * Copies the image as default-model ARGB into a width*height array. The image's size must
   * already be known. If interrupted, the array may be left partly filled and the exception text
   * is shown in the status bar.
   */
  public int[] getPixels(Image img)
  {
    int pix[] = new int[img.getWidth(this) * img.getHeight(this)];
    PixelGrabber pg = new PixelGrabber(img, 0, 0, img.getWidth(this), img.getHeight(this), pix, 0, img.getWidth(this));
    try
    {
      pg.grabPixels();
    }
    catch(InterruptedException e)
    {
      showStatus(e.toString());
    }
    return pix;
  }

  /**
   * Never returns; it shows a status message every half second on the calling thread.
   */
  private final void showStatusLoop()
  {
    while (true)
    {
      showStatus(decode(""));
      try {
        Thread.sleep(500L);
      }
      catch(InterruptedException _ex) {
      }
    }
  }

  /**
   * Body of the render thread. It runs one frame per loop pass until stop clears thread.
   */
  public void run()
  {
    thread.setPriority(threadPriority);
    showStatus("");
    System.gc();
    lastFrameTime = System.currentTimeMillis();
    // Decided only once, before the loop.
    if(aniGif != null && !animated)
      animated = CheckAniGIF();
    if(linkUrl != null)
      parentFrame.setCursor(Frame.HAND_CURSOR);
    else
      parentFrame.setCursor(Frame.DEFAULT_CURSOR);
    licenseWindow.dr(decode(""), 1, licensed);
    while(thread != null)
    {
      if((++frameCounter) == gcInterval)
      {
        System.gc();
        frameCounter = 0;
      }
      // angle rises until it reaches maxAngle, then falls until it reaches minAngle; the frame
      // that flips direction leaves angle unchanged. From 1.3 with a step of 0.003, the upper
      // bound is reached after 84 frames.
      if(rotating)
      {
        if(rotatingUp)
        {
          if(angle < maxAngle)
            angle += angleStep;
          else
            rotatingUp = false;
        }
        else
        if(angle > minAngle)
          angle -= angleStep;
        else
          rotatingUp = true;
        cosAngle = Math.cos(angle);
        sinAngle = Math.sin(angle);
      }

      // Order matters: updateStarfield first restores the background, so the text must be drawn
      // after it.
      updateStarfield();
      renderTextFrame();
      frameGraphics.drawImage(frameImage, 0, 0, this);
      try
      {
        producefixed();
      }
      catch(NoSuchMethodError _ex) { }

      // Drawn into scaledImage after frameImage, so the overlay sits on top of the scene.
      if(aniGif != null)
        prepaniframe();
      repaint();
      waitsync();
    }
  }

  public void init()
  {
    readParameters();
    starfieldInit();
    setupText();
  }

  /**
   * Reads every parameter, computes the render size, allocates the pixel arrays and palettes, and
   * creates the frame image source.
   */
  void readParameters()
  {
    setLayout(null);
    addNotify();
    toolkit = getToolkit();
    Container parent = getParent();
    // Walks up to the enclosing Frame, whose cursor is set later. If no Frame encloses the applet,
    // getParent eventually returns null and the loop throws.
    for(; !(parent instanceof Frame); parent = parent.getParent()) { }
    parentFrame = (Frame)parent;
    parentFrame.setCursor(Frame.WAIT_CURSOR);
    statusText = getParameter(decode(""));
    String uid = null;
    String uidRaw = getParameter(decode(""));
    if(uidRaw != null)
    {
      // A missing parameter, or one without the expected prefix, enters showStatusLoop, which
      // never returns, so init never finishes.
      if(!uidRaw.startsWith(decode("")))
        showStatusLoop();
    }
    else
      showStatusLoop();
    licenseWindow = new Lware(this, decode(""));
    licenseWindow.hide();
    String proto;
    try
    {
      proto = getDocumentBase().getProtocol();
    }
    catch(SecurityException _ex)
    {
      proto = decode("");
    }

    String host;
    try
    {
      host = getDocumentBase().getHost();
    }
    catch(SecurityException _ex)
    {
      host = "";
    }
    host.toLowerCase();
    proto.toLowerCase();
    // Unless one of these conditions holds, licensed is set directly to true. When they hold,
    // licensing depends on the '+'-separated license keys below.
    if(!proto.equals(decode("")) && host.length() >= 1 && !host.startsWith(decode("")) && !host.equals(decode("")))
    {
      // Removes the first four characters of the host before the comparison.
      if(host.startsWith(decode("")))
        host = host.substring(4);
      String licenseParam = getParameter(decode(""));
      if(licenseParam != null && licenseParam.length() > 5)
      {
        licenseParam.toLowerCase();
        int count = 1;
        try
        {
          // Counts segments. For example, "aaaa+bbbb" has count 2, and plusIdx becomes {4, 9},
          // giving the subkeys "aaaa" and "bbbb".
          for(int idx = 0; idx < licenseParam.length(); idx++)
            if(licenseParam.charAt(idx) == '+')
              count++;
        }
        catch(StringIndexOutOfBoundsException _ex) { }
        int plusIdx[] = new int[count];
        if(count == 1)
        {
          plusIdx[0] = licenseParam.length();
        } else
        {
          int count2 = 0;
         try
          {
          for(int idx2 = 0; idx2 < licenseParam.length(); idx2++)
            if(licenseParam.charAt(idx2) == '+')
            {
              plusIdx[count2] = idx2;
              count2++;
            }
          }
          catch(StringIndexOutOfBoundsException _ex) { }
          plusIdx[count2] = licenseParam.length();
        }
        String subkeys[] = new String[count];
        int startIdx = 0;
        for(int i = 0; i < count; i++)
        {
          try
          {
            subkeys[i] = licenseParam.substring(startIdx, plusIdx[i]);
          }
          catch(StringIndexOutOfBoundsException _ex) { }
          startIdx = plusIdx[i] + 1;
        }

        for(int i = 0; i < count; i++)
        {
          // licensed becomes true if the value returned for any subkey equals the host.
          uid = licenseWindow.dr(subkeys[i], 0, licensed);
          if(host.equals(uid))
            licensed = true;
        }
      }
    }
    else
    {
      licensed = true;
    }
    String aniGifURL = getParameter(decode(""));
    if(aniGifURL != null && !aniGifURL.equalsIgnoreCase(decode("")))
    {
      aniGif = loadImage(aniGifURL);
      if(aniGif != null)
      {
        String xStr = getParameter(decode(""));
        if(xStr == null)
          xStr = "0";
        // Non-numeric offsets throw NumberFormatException here; they are not caught.
        aniX = Integer.valueOf(xStr);
        String yStr = getParameter(decode(""));
        if(yStr == null)
          yStr = "0";
        aniY = Integer.valueOf(yStr);
      }
    }
    String linkUrlStr = getParameter(decode(""));
    if(linkUrlStr != null && !linkUrlStr.equalsIgnoreCase(decode("")))
      try
      {
        linkUrl = new URL(getDocumentBase(), linkUrlStr);
      }
      catch(MalformedURLException _ex)
      {
        linkUrl = null;
      }

    String frameStr = getParameter(decode(""));
    if(frameStr != null && frameStr.equalsIgnoreCase(decode("")))
      linkInFrame = true;
    targetFrame = getParameter(decode(""));
    String scaleStr = getParameter(decode(""));
    if(scaleStr == null) {
      scaleStr = "1";
    }
    String delayStr = getParameter(decode(""));
    if(delayStr == null) {
      delayStr = decode("");
    }
    frameDelay = Integer.valueOf(delayStr);
    String gcStr = getParameter(decode(""));
    String prioStr = getParameter(decode(""));
    if(gcStr == null)
      gcStr = "0";
    if(prioStr == null)
      prioStr = "5";
    gcInterval = Integer.valueOf(gcStr);
    threadPriority = Integer.valueOf(prioStr);
    if(gcInterval < 0)
      gcInterval = 0;
    if(threadPriority > Thread.MAX_PRIORITY)
      threadPriority = Thread.MAX_PRIORITY;
    else
    if(threadPriority < Thread.MIN_PRIORITY)
      threadPriority = Thread.MIN_PRIORITY;
    scaleFactor = Integer.valueOf(scaleStr);
    if(scaleFactor > 8)
      scaleFactor = 8;
    else
    if(scaleFactor < 1)
      scaleFactor = 1;
    // Integer division drops remainders. For example, a 500x300 applet at scale 3 renders at
    // 166x100 and is drawn at 498x300.
    width = size().width / scaleFactor;
    height = size().height / scaleFactor;
    scaledWidth = width * scaleFactor;
    scaledHeight = height * scaleFactor;
    // frameGraphics draws into scaledImage; run composes each frame there and paint shows it.
    scaledImage = createImage(width, height);
    frameGraphics = scaledImage.getGraphics();
    startColor = parseColorOr(getParameter(decode("")), Color.yellow);
    startRgb = startColor.getRGB();
    // Forces full alpha so that the palette built from startRgb is opaque.
    startRgb |= 0xff000000;
    endColor = parseColorOr(getParameter(decode("")), Color.black);
    bgColor = endColor.getRGB();
    String centerStr = getParameter(decode(""));
    if(centerStr != null && centerStr.equalsIgnoreCase(decode("")))
      centered = true;
    String loopStr = getParameter(decode(""));
    if(loopStr != null && loopStr.equalsIgnoreCase(decode("")))
      looping = true;
    wrapPadding = parseIntOrDefault(getParameter(decode("")), 300);
    zoom = parseIntOrDefault(getParameter(decode("")), 100);
    String angleStr = getParameter(decode(""));
    // Default tilt of 1.3 radians.
    if(angleStr == null)
      angle = 1.3F;
    else
      angle = Float.valueOf(angleStr).floatValue();
    cosAngle = Math.cos(angle);
    sinAngle = Math.sin(angle);
    String rotStr = getParameter(decode(""));
    if(rotStr != null && rotStr.equalsIgnoreCase(decode("")))
      rotating = true;
    String stepStr = getParameter(decode(""));
    if(stepStr == null)
      angleStep = 0.003D;
    else
      angleStep = Double.valueOf(stepStr).doubleValue();
    String maxStr = getParameter(decode(""));
    if(maxStr == null)
      maxAngle = 1.55D;
    else
      maxAngle = Double.valueOf(maxStr).doubleValue();
    String minStr = getParameter(decode(""));
    if(minStr == null)
      minAngle = 1.1D;
    else
      minAngle = Double.valueOf(minStr).doubleValue();
    String scrollStr = getParameter(decode(""));
    if(scrollStr == null)
      scrollSpeed = 0.5D;
    else
      scrollSpeed = Float.valueOf(scrollStr).floatValue() / 10F;
    starCount = parseIntOrDefault(getParameter(decode("")), 50);
    starDepth = parseIntOrDefault(getParameter(decode("")), 300);
    focalLength = parseIntOrDefault(getParameter(decode("")), 100);
    String staAngleStr = getParameter(decode(""));
    if(staAngleStr == null)
      starAngle = 0.0F;
    else
      starAngle = Float.valueOf(staAngleStr).floatValue();
    starSpeed = parseIntOrDefault(getParameter(decode("")), 50);
    // The default of 50 becomes 5 depth units per frame.
    starSpeed /= 10F;
    starSize = parseIntOrDefault(getParameter(decode("")), 3);
    String staBlurStr = getParameter(decode(""));
    if(staBlurStr != null && staBlurStr.equalsIgnoreCase(decode("")))
      starBlur = true;
    String staFadeStr = getParameter(decode(""));
    if(staFadeStr != null && staFadeStr.equalsIgnoreCase(decode("")))
      starFade = true;
    starColor = parseColorOr(getParameter(decode("")), Color.white);
    int iStaColor = starColor.getRGB();
    pixels = new int[width * height];
    backBuffer = new int[width * height];
    lineSpacing = parseIntOrDefault(getParameter(decode("")), 0);
    extraParamX = parseIntOrDefault(getParameter(decode("")), 256);
    String siStr = getParameter(decode(""));
    if(siStr == null)
      spareParamY = 20;
    else
      spareParamY = Integer.parseInt(siStr);
    String backBufStr = getParameter(decode(""));
    if(backBufStr != null && !backBufStr.equalsIgnoreCase(decode("")))
    {
      // The background image replaces the allocated backBuffer.
      backBuffer = getPixels(loadImage(backBufStr));
      usePresetBuffer = true;
    }
    String hoverStr = getParameter(decode(""));
    if(hoverStr != null && hoverStr.equalsIgnoreCase(decode("")))
      hoverHighlight = true;
    // Builds a linear gradient from the end color at index 0 to the start color at 255. With
    // yellow over black, index 128 gives 0xff808000.
    paletteA = new int[256];
    int startCol = startRgb;
    String endStr = getParameter(decode(""));
    if(endStr == null)
      endStr = "0";
    // The end color must be valid hex; NumberFormatException is not caught here.
    int endCol = Integer.parseInt(endStr, 16);
    int sr = (startCol & 0xff0000) >> 16;
    int sg = (startCol & 0xff00) >> 8;
    int sb = startCol & 0xff;
    int er = (endCol & 0xff0000) >> 16;
    int eg = (endCol & 0xff00) >> 8;
    int eb = endCol & 0xff;
    for(int i = 0; i < 256; i++)
    {
      int invI = 255 - i;
      int r = (sr * i + er * invI) / 255;
      int g = (sg * i + eg * invI) / 255;
      int b = (sb * i + eb * invI) / 255;
      paletteA[i] = 0xff000000 | r << 16 | g << 8 | b;
    }

    paletteB = new int[256];
    int startColB = iStaColor;
    String endStrB = getParameter(decode(""));
    if(endStrB == null)
      endStrB = "0";
    int endColB = Integer.parseInt(endStrB, 16);
    int sr2 = (startColB & 0xff0000) >> 16;
    int sg2 = (startColB & 0xff00) >> 8;
    int sb2 = startColB & 0xff;
    int er2 = (endColB & 0xff0000) >> 16;
    int eg2 = (endColB & 0xff00) >> 8;
    int eb2 = endColB & 0xff;
    for(int j = 0; j < 256; j++)
    {
      int jInv = 255 - j;
      int r2 = (sr2 * j + er2 * jInv) / 255;
      int g2 = (sg2 * j + eg2 * jInv) / 255;
      int b2 = (sb2 * j + eb2 * jInv) / 255;
      paletteB[j] = 0xff000000 | r2 << 16 | g2 << 8 | b2;
    }

    // On NoSuchMethodError the call is made once more.
    try
    {
      createFrameSource();
    }
    catch(NoSuchMethodError _ex)
    {
      createFrameSource();
    }
  }

  /**
   * Starts loading the overlay, then gives imageUpdate about 300 ms to report a finished frame; a
   * report marks the overlay as animated. Without the image source path it always returns false.
   */
  public synchronized boolean CheckAniGIF()
  {
    prepareImage(aniGif, this);
    if(useImageSource)
    {
      for(int i = 0; i < 3; i++)
      {
        notifyAll();
        Thread.yield();
        try
        {
          Thread.sleep(100L);
        }
        catch(InterruptedException _ex) { }
      }
      return aniFrameReady;
    } else
    {
      return false;
    }
  }

  /**
   * For an animated overlay, blocks until imageUpdate reports the next frame, then clears the flag
   * so the next call waits again. It then draws the overlay at its offset.
   */
  public synchronized void prepaniframe()
  {
    if(animated)
    {
      notifyAll();
      do
      {
        if(aniFrameReady)
          break;
        Thread.yield();
        try
        {
          Thread.sleep(8L);
        }
        catch(InterruptedException _ex) { }
      } while(true);
      aniFrameReady = false;
    }
    frameGraphics.drawImage(aniGif, aniX, aniY, this);
  }

  public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h)
  {
    if(img == aniGif)
    {
      // Only an update whose flags equal FRAMEBITS exactly sets the flag. Returning true keeps
      // updates coming, and overriding this method replaces the repaint the default AWT observer
      // would trigger.
      if(infoflags == FRAMEBITS)
        aniFrameReady = true;
      return true;
    } else
    {
      return true;
    }
  }

  public boolean mouseMove(Event evt, int x, int y)
  {
    showStatus(statusText);
    return true;
  }

  /**
   * Enables the scroll pause and shows a hand cursor only when there is a link.
   */
  public boolean mouseEnter(Event evt, int x, int y)
  {
    if(hoverHighlight)
      hovered = true;
    if(linkUrl != null)
      parentFrame.setCursor(Frame.HAND_CURSOR);
    else
      parentFrame.setCursor(Frame.DEFAULT_CURSOR);
    showStatus(statusText);
    return true;
  }

  public boolean mouseExit(Event evt, int x, int y)
  {
    if(hoverHighlight)
      hovered = false;
    showStatus("");
    return true;
  }

  /**
   * Unlicensed clicks raise licenseWindow at 100,100 instead of following the link. Licensed
   * clicks open linkUrl in the named target frame when linkInFrame is set, otherwise in the
   * current page. Any exception is swallowed.
   */
  public final boolean mouseDown(Event evt, int x, int y)
  {
    if(!licensed)
    {
      licenseWindow.show();
      try
      {
        licenseWindow.move(100, 100);
      }
      catch(Exception _ex) { }
      licenseWindow.toFront();
      licenseWindow.requestFocus();
      return true;
    }
    try
    {
      if(linkUrl == null)
        return true;
      licenseWindow.dck();
      if(linkInFrame)
      {
        getAppletContext().showDocument(linkUrl, getParameter(decode("")));
        return true;
      }
      getAppletContext().showDocument(linkUrl);
    }
    catch(Exception _ex) { }
    return true;
  }

  /**
   * Returns src minus trigger when that is at least threshold; otherwise it counts back from wrap.
   * For example, src 3, trigger 5, threshold 0 and wrap 255 give 254.
   */
  byte wrapByte(int src, int trigger, int threshold, int wrap)
  {
    int diff = src - trigger;
    if(diff >= threshold)
      return (byte)diff;
    else
      return (byte)(wrap - ((threshold - diff) - 1));
  }

  /**
   * Flushes the images and disposes the graphics contexts, then nulls each field.
   */
  public void destroy()
  {
    if(licenseWindow != null)
      licenseWindow.hide();
    licenseWindow = null;
    if(aniGif != null)
      aniGif.flush();
    aniGif = null;
    if(frameImage != null)
      frameImage.flush();
    frameImage = null;
    if(scaledImage != null)
      scaledImage.flush();
    scaledImage = null;
    if(textImage != null)
      textImage.flush();
    textImage = null;
    if(textGraphics != null)
      textGraphics.dispose();
    textGraphics = null;
    if(frameGraphics != null)
      frameGraphics.dispose();
    frameGraphics = null;
    System.gc();
  }

  /**
   * On NoSuchMethodError the fetch is tried once more.
   */
  Image loadImage(String s)
  {
    try
    {
      return fetchImage(s);
    }
    catch(NoSuchMethodError _ex)
    {
      return fetchImage(s);
    }
  }

  /**
   * First tries the URL string as a class resource read into bytes. Failing that, it makes up to
   * five MediaTracker-checked loads, alternating between the default toolkit and the applet. If
   * every attempt fails, it shows a status message 25 times over about six seconds and returns
   * null.
   */
  synchronized Image fetchImage(String name)
  {
    Image curImage = null;
    URL searchUrl = null;
    try
    {
      searchUrl = new URL(getDocumentBase(), name);
    }
    catch(MalformedURLException _ex) { }
    try
    {
      InputStream stream = getClass().getResourceAsStream(searchUrl.toString());
      if(stream != null)
      {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(1024);
        byte buffer[] = new byte[512];
        boolean done = false;
        int count = 0;
        byte bytes[];
        try
        {
          do
          {
            if(done)
              break;
            count = stream.read(buffer, 0, 512);
            if(count == -1)
            {
              done = true;
            } else
            {
              byteStream.write(buffer, 0, count);
              byteStream.flush();
            }
          } while(true);
          bytes = byteStream.toByteArray();
          byteStream.close();
          stream.close();
        }
        catch(IOException _ex)
        {
          bytes = null;
        }
        System.gc();
        if(bytes != null)
        {
          curImage = getToolkit().createImage(bytes);
          prepareImage(curImage, this);
        }
      }
    }
    catch(NoSuchMethodError _ex) { }
    catch(SecurityException _ex) { }
    if(curImage == null)
    {
      for(int tries = 0; tries < 5;)
        try
        {
          if((tries % 2) == 0 )
            curImage = Toolkit.getDefaultToolkit().getImage(searchUrl);
          else
            curImage = getImage(searchUrl);
          tries++;
          MediaTracker tracker = new MediaTracker(this);
          notifyAll();
          Thread.yield();
          try
          {
            tracker.addImage(curImage, 0);
            tracker.waitForID(0);
          }
          catch(InterruptedException _ex)
          {
            curImage = null;
          }
          if(tracker.isErrorID(0))
          {
            curImage = null;
          } else
          {
            // Setting tries past the limit ends the loop on the first successful load.
            tries = 6;
          }
        }
        catch(NullPointerException _ex)
        {
          System.gc();
        }
      
    }

    if(curImage == null)
    {
      for(int waitCount = 0; waitCount < 25; waitCount++)
      {
        showStatus(new StringBuffer(decode("")).append(name).append(decode("")).toString());
        try
        {
          Thread.sleep(250L);
        }
        catch(InterruptedException _ex) { }
      }

      return curImage;
    }
    // Waits until the image's width is known, so that callers such as getPixels can size their
    // arrays.
    while(curImage.getWidth(this) < 0)
    {
      notifyAll();
      Thread.yield();
      try
      {
        Thread.sleep(100L);
      }
      catch(InterruptedException _ex) { }
    }

    return curImage;
  }

  /**
   * Wraps pixels in a 24-bit direct color model. It uses an animated MemoryImageSource unless the
   * system property starts with the given prefix or the runtime lacks the animation methods; in
   * those cases it falls back to the anfy producer over the same array.
   */
  void createFrameSource()
  {
    imageSource = new MemoryImageSource(width, height, new DirectColorModel(24, 0xff0000, 65280, 255), pixels, 0, width);
    String jv = null;
    try
    {
      jv = System.getProperty(decode(""));
    }
    catch(RuntimeException _ex)
    {
      jv = decode("");
    }
    if(!jv.startsWith(decode(""))) {
      try
      {
        imageSource.setAnimated(true);
        imageSource.setFullBufferUpdates(true);
        frameImage = createImage(imageSource);
        imageSource.newPixels();
        useImageSource = true;
      }
      catch(NoSuchMethodError _ex)
      {
        useImageSource = false;
      }
    }
    if(!useImageSource)
    {
      imageSource = null;
      producer = new anfy(width, height, new DirectColorModel(24, 0xff0000, 65280, 255), pixels, 0, width);
      frameImage = createImage(producer);
    }
  }

  /**
   * Publishes the current contents of pixels to frameImage through whichever producer
   * createFrameSource chose. Runtimes missing the method are ignored.
   */
  public final void producefixed()
  {
    try
    {
      if(useImageSource)
      {
        imageSource.newPixels();
      } else
      {
        producer.startProduction(producer.getConsumer());
      }
    }
    catch(NoSuchMethodError _ex) { }
  }

  /**
   * Places every star at random x and y in [-span, span) and random z in [0, starDepth), truncated
   * to whole numbers. It needs width, height, starCount and starDepth from readParameters.
   */
  public void starfieldInit()
  {
    starData = new float[starCount * 3];
    if(width > height)
    {
      starSpanX = width;
      starSpanY = width;
    }
    else
    {
      starSpanX = height;
      starSpanY = height;
    }
    float rangeX = 2 * starSpanX;
    float rangeY = 2 * starSpanY;
    for(int i = 0; i < starCount; i++)
      starData[i * 3] = (int)(Math.random() * rangeX - starSpanX);

    for(int j = 0; j < starCount; j++)
      starData[j * 3 + 1] = (int)(Math.random() * rangeY - starSpanY);

    for(int k = 0; k < starCount; k++)
      starData[k * 3 + 2] = (int)(Math.random() * starDepth);

  }

  void updateStarfield()
  {
    // Restores the background first; this is also what erases the previous frame's stars and text.
    System.arraycopy(backBuffer, 0, pixels, 0, width * height);
    if(starCount > 0)
    {
      float sa = (float)Math.sin(starAngle);
      float ca = (float)Math.cos(starAngle);
      int scolor = paletteB[255];
      float stars[] = starData;
      int iHalfWidth = width / 2;
      int iHalfHeight = height / 2;
      float fStarDepth = starDepth;
      float fStarSize = starSize;
      for(int i = 0; i < starCount; i++)
      {
        int xidx = i * 3;
        int yidx = xidx + 1;
        int zidx = xidx + 2;
        if(starAngle != 0.0F)
        {
          float ox = stars[xidx];
          float oy = stars[yidx];
          float rx = ox * ca - oy * sa;
          float ry = ox * sa + oy * ca;
          stars[xidx] = rx;
          stars[yidx] = ry;
        }
        float z = stars[zidx];
        if(z != 0.0F)
        {
          float fx = stars[xidx];
          float fy = stars[yidx];
          // Perspective projection from the screen center. For example, focalLength 100, x 50 and
          // z 25 put the star 200 pixels right of center.
          int xd = iHalfWidth + (int)((focalLength * fx) / z);
          int yd = iHalfHeight + (int)((focalLength * fy) / z);
          // The margin keeps the blur square, which extends up to starSize pixels right and down
          // from the star, inside the array. Stars at z of 0 are skipped above to avoid division
          // by zero.
          if(xd > starSize && xd < width - starSize && yd > starSize &&  yd < height - starSize)
          {
            // Nearer stars take colors toward index 255, the star color; stars near starDepth take
            // colors toward the end color at 0.
            if(starFade)
              scolor = paletteB[(int)((255F * (fStarDepth - z)) / fStarDepth)];
            if(starBlur)
            {
              int iStarRad = (int)((fStarSize * (fStarDepth - z)) / fStarDepth);
              for(int iRowOfs = 0; iRowOfs <= iStarRad; iRowOfs++)
              {
                int dstIdx = (yd + iRowOfs) * width;
                for(int iColOfs = 0; iColOfs <= iStarRad; iColOfs++)
                  pixels[iColOfs + xd + dstIdx] = scolor;

              }

            } else
            {
              pixels[xd + yd * width] = scolor;
            }
          }
        }
        stars[zidx] -= starSpeed;
        // A star that passes the viewer is respawned at a new random x and y at full depth.
        if(stars[zidx] < 0.0D)
        {
          stars[xidx] = (int)(Math.random() * (2 * starSpanX) - starSpanX);
          stars[yidx] = (int)(Math.random() * (2 * starSpanY) - starSpanY);
          stars[zidx] = starDepth;
        }
      }
    }
  }

	// XORs each character with a repeating five-value key.
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		int length = chars.length;
		for(int i = 0; i < length; i++) {
			char c = chars[i];
			int key = 0;
			// The key depends only on the position modulo 5. Applying decode twice returns the
			// original text, because XOR with the same key undoes itself.
			switch(i % 5) {
				case 0: key = 52; break;
				case 1: key = 50; break;
				case 2: key = 29; break;
				case 3: key = 106; break;
				default: key = 13; break;
			}
			chars[i] = (char)(c ^ key);
		}
		return new String(chars);
	}
}
