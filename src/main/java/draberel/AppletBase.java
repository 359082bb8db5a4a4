package draberel;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.StringTokenizer;

/*
 * Base of the play field: loads the properties file (layout ints, images, sounds, score server
 * addresses), paints the sprites double-buffered in slot order, and runs the animation thread
 * that hands the pending event and each frame to the game.
 */
public abstract class AppletBase extends Canvas implements Runnable
{

  private static final int frameTime = 40;

  public Sprite[] sprites;
  public String propertiesPath;
  public int[] intParams;
  public Object[] objectParams;
  public String[] scoreMaster;
  public Image[] images;
  public AudioClip[] sounds;
  public volatile int ticks;
  public volatile boolean running, soundOn = true, waitingForSlide;
  public volatile Event pendingEvent;

  private Image buffer;
  private Graphics bufferGraphics;

  /*
   * The host's settings. Nothing here depends on them: loadProperties is handed the data base
   * again, and the properties path comes from DrabeRelApplet.initApplet.
   */
  public void setup(final URL dataBase, final String language, final int screenWidth)
  {}

  /*
   * Read the properties file at propertiesPath under the data base, then the images and sounds
   * that it names.
   */
  public void loadProperties(final URL dataBase)
  {
    URL url = null;
    try
    {
      url = new URL(dataBase, propertiesPath);
      final Properties properties = new Properties();
      final InputStream in = url.openStream();
      properties.load(in);
      in.close();
      final String[] ints = list(properties, "ints");
      intParams = new int[ints.length];
      for (int i = 0; i < ints.length; i++)
        intParams[i] = Integer.parseInt(ints[i]);
      scoreMaster = list(properties, "scoreMaster");
      String[] names = list(properties, "images");
      images = new Image[names.length];
      final MediaTracker tracker = new MediaTracker(this);
      for (int i = 0; i < names.length; i++)
      {
        images[i] = Toolkit.getDefaultToolkit().getImage(new URL(dataBase, names[i]));
        tracker.addImage(images[i], i);
      }
      tracker.waitForAll();
      for (int i = 0; i < names.length; i++)
        if (tracker.isErrorID(i))
          throw new IOException(Strings.couldNotOpenFile + (url = new URL(dataBase, names[i])));
      names = list(properties, "sounds");
      sounds = new AudioClip[names.length];
      for (int i = 0; i < names.length; i++)
        sounds[i] = Applet.newAudioClip(url = new URL(dataBase, names[i]));
    }
    catch (final Exception e)
    {
      throw new IllegalStateException(Strings.couldNotOpenFile + url, e);
    }
  }

  private static String[] list(final Properties properties, final String key)
  {
    final StringTokenizer tokens = new StringTokenizer(properties.getProperty(key, ""), ", \t");
    final String[] values = new String[tokens.countTokens()];
    for (int i = 0; i < values.length; i++)
      values[i] = tokens.nextToken();
    return values;
  }

  public void initBuffer(final int width, final int height)
  {
    buffer = createImage(width, height);
    bufferGraphics = buffer.getGraphics();
  }

  /*
   * The sprites are in place: start the animation thread.
   */
  public void loadSprites(final Image[] img, final Object[] params)
  {
    running = true;
    final Thread animator = new Thread(this);
    animator.setDaemon(true);
    animator.start();
  }

  public void run()
  {
    while (running)
    {
      final long start = System.currentTimeMillis();
      ticks++;
      final Event event = pendingEvent;
      if (event != null)
      {
        processPendingEvent();
        // an event posted while this one was handled waits for the next frame
        if (pendingEvent == event)
          pendingEvent = null;
      }
      animate();
      try
      {
        Thread.sleep(Math.max(1, frameTime - (System.currentTimeMillis() - start)));
      }
      catch (final InterruptedException e)
      {
        return;
      }
    }
  }

  public abstract boolean processPendingEvent();

  /*
   * Update every sprite with the tick; repaint if any changed.
   */
  public void animate()
  {
    final Rectangle area = bounds();
    boolean changed = false;
    for (int i = 0; i < sprites.length; i++)
      if (sprites[i] != null && sprites[i].update(ticks, area))
        changed = true;
    if (changed)
      repaint();
  }

  public void update(final Graphics g)
  {
    paint(g);
  }

  public void paint(final Graphics g)
  {
    if (bufferGraphics == null)
      return;
    for (int i = 0; i < sprites.length; i++)
      if (sprites[i] != null)
        sprites[i].paint(bufferGraphics);
    g.drawImage(buffer, 0, 0, this);
  }

  public boolean mouseDown(final Event event, final int x, final int y)
  {
    pendingEvent = event;
    return true;
  }

  public boolean mouseDrag(final Event event, final int x, final int y)
  {
    pendingEvent = event;
    return true;
  }

  public boolean action(final Event event, final Object arg)
  {
    pendingEvent = event;
    return true;
  }

  public void setSound(final boolean on)
  {
    soundOn = on;
    if (!on)
      for (int i = 0; i < sounds.length; i++)
        sounds[i].stop();
  }

  /*
   * Play sound effect n once.
   */
  public void playSound(final int n)
  {
    if (soundOn)
      sounds[n].play();
  }

  public void playLoop(final int n)
  {
    if (soundOn)
      sounds[n].loop();
  }

  public void stopLoop(final int n)
  {
    sounds[n].stop();
  }

  public void setWaitCursor()
  {
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  }

  public void setDefaultCursor()
  {
    setCursor(Cursor.getDefaultCursor());
  }

  public void setHandCursor()
  {
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
  }

}
