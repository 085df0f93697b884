/*
 * An ImageProducer that serves one caller-supplied int pixel array as a finished frame. It keeps a
 * single consumer, so addConsumer replaces any earlier one. It holds the array without copying it,
 * so after the owner changes the pixels, another startProduction sends them as the next frame.
 */
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

// The frame producer: sends the whole pixel array to the image's consumer as one finished frame.
public class anfy implements ImageProducer
{
  private int width;
  private int height;
  private ColorModel model;
  private int pixels[];
  private int offset;
  private int scansize;
  private ImageConsumer consumer;

  public anfy(int w, int h, ColorModel cm, int pix[], int off, int scan)
  {
    width = w;
    height = h;
    model = cm;
    pixels = pix;
    offset = off;
    scansize = scan;
  }

  public ImageConsumer getConsumer()
  {
    return consumer;
  }

  public synchronized void addConsumer(ImageConsumer ic)
  {
    consumer = ic;
  }

  public synchronized boolean isConsumer(ImageConsumer ic)
  {
    return ic == consumer;
  }

  public synchronized void removeConsumer(ImageConsumer ic)
  {
    if(ic == consumer)
      consumer = null;
  }

  public synchronized void startProduction(ImageConsumer ic)
  {
    if(ic == null)
      return;
    consumer = ic;
    ic.setDimensions(width, height);
    ic.setColorModel(model);
    // These hints hold because the whole rectangle goes in one setPixels call, top row first.
    ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS);
    ic.setPixels(0, 0, width, height, model, pixels, offset, scansize);
    // SINGLEFRAMEDONE, unlike STATICIMAGEDONE, tells the consumer that more frames may follow.
    ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
  }

  public void requestTopDownLeftRightResend(ImageConsumer ic)
  {
    startProduction(ic);
  }
}
