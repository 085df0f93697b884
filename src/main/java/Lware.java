/*
 * A 300x100 window holding one centred label, which startext keeps as licenseWindow; dr fills the
 * label and dck raises startext's static click counter, so the window keeps no state besides its
 * text.
 */
import java.applet.Applet;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;

// The registration window: shown when an unregistered copy is clicked.
public class Lware extends Frame
{
  private Label notice = new Label("", Label.CENTER);

  public Lware(Applet applet, String title)
  {
    super(title);
    // Frame's default BorderLayout puts the label in the centre, so it fills the window.
    add(notice);
    resize(300, 100);
  }

  // Mode 0 answers the host a registration key was issued for; the key scheme is not here, so no key registers a host.
  // Mode 1 puts the notice on the window of an unregistered copy.
  public String dr(String s, int mode, boolean registered)
  {
    if(mode == 1 && !registered)
      notice.setText(s);
    return null;
  }

  // Counts a click that follows the link.
  public void dck()
  {
    startext.clickCount++;
  }

  public boolean handleEvent(Event evt)
  {
    if(evt.id == Event.WINDOW_DESTROY)
    {
      hide();
      return true;
    }
    return super.handleEvent(evt);
  }
}
