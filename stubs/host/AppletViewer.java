/*
 * Parameter names are lowercased on entry and on lookup, so they match in any case; start sets the
 * stub and sizes the frame, area plus insets, before calling init and then start.
 */
package host;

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
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import draberel.GameApplet;

/*
 * Stand-in for an applet host (a browser's plug-in or an applet viewer), which Java 17 no longer
 * has: a window holding a GameApplet, with the parameters given on the command line.
 * Usage: AppletViewer DATA_FOLDER [name=value ...]; width and height size the applet
 * (600 and 440 by default), the code base and document base are the data folder.
 */
public class AppletViewer implements AppletStub, AppletContext
{

  private final URL base;
  private final Map<String, String> parameters;
  private final Map<String, InputStream> streams = new HashMap<>();
  private final Frame frame;
  private GameApplet applet;

  public AppletViewer(final URL base, final Map<String, String> parameters, final Frame frame)
  {
    this.base = base;
    this.parameters = parameters;
    this.frame = frame;
  }

  public static void main(final String[] args) throws Exception
  {
    final Map<String, String> parameters = new HashMap<>();
    for (int i = 1; i < args.length; i++)
    {
      final int equals = args[i].indexOf('=');
      parameters.put(args[i].substring(0, equals).toLowerCase(), args[i].substring(equals + 1));
    }
    final Frame frame = new Frame("Applet")
    {
      public boolean handleEvent(final Event event)
      {
        if (event.id == Event.WINDOW_DESTROY)
          System.exit(0);
        return super.handleEvent(event);
      }
    };
    new AppletViewer(new File(args[0]).toURI().toURL(), parameters, frame).start();
  }

  public GameApplet start()
  {
    applet = new GameApplet();
    applet.setStub(this);
    frame.add("Center", applet);
    frame.show();
    final Insets insets = frame.insets();
    frame.resize(insets.left + insets.right + Integer.parseInt(parameters.getOrDefault("width", "600")),
        insets.top + insets.bottom + Integer.parseInt(parameters.getOrDefault("height", "440")));
    frame.validate();
    applet.init();
    applet.start();
    return applet;
  }

  public boolean isActive()
  {
    return true;
  }

  public URL getDocumentBase()
  {
    return base;
  }

  public URL getCodeBase()
  {
    return base;
  }

  public String getParameter(final String name)
  {
    return parameters.get(name.toLowerCase());
  }

  public AppletContext getAppletContext()
  {
    return this;
  }

  public void appletResize(final int width, final int height)
  {
    applet.resize(width, height);
  }

  public AudioClip getAudioClip(final URL url)
  {
    return Applet.newAudioClip(url);
  }

  public Image getImage(final URL url)
  {
    return Toolkit.getDefaultToolkit().getImage(url);
  }

  /**
   * Always null, whereas a browser's applet context returns the named applet on the page.
   */
  public Applet getApplet(final String name)
  {
    return null;
  }

  public Enumeration<Applet> getApplets()
  {
    return Collections.enumeration(Collections.<Applet>singletonList(applet));
  }

  /**
   * Sets the frame title instead of asking a browser to show the page.
   */
  public void showDocument(final URL url)
  {
    showStatus(url.toString());
  }

  public void showDocument(final URL url, final String target)
  {
    showDocument(url);
  }

  public void showStatus(final String status)
  {
    frame.setTitle(status);
  }

  public void setStream(final String key, final InputStream stream)
  {
    streams.put(key, stream);
  }

  public InputStream getStream(final String key)
  {
    return streams.get(key);
  }

  public Iterator<String> getStreamKeys()
  {
    return streams.keySet().iterator();
  }

}
