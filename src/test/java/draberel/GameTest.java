/*
 * Starts the real game through host.AppletViewer on the data directory, then drives it with AWT
 * events posted to the play field. The game's private state in DrabeRelApplet is read and written
 * by reflection. Because the animation thread applies mouse-down and action events only on its
 * next 40 ms frame, most checks poll with waitFor instead of asserting at once. Sound clips are
 * swapped for recorders, and a local score server stands in for scoreMaster where scores are sent
 * or read.
 */
package draberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.List;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import host.AppletViewer;
import scoreserver.ScoreServer;

/*
 * The game as the host starts it, driven by the events a user's mouse and keys send. Layout from
 * data/properties/draberel_en-US.dat: cells of 32, queue at (48, 32), board at (112, 64).
 */
public class GameTest
{

  /**
   * Hosts the applet; it is disposed after each test, and also whenever a test restarts the game.
   */
  private Frame frame;
  private GameApplet applet;
  private DrabeRelApplet field;
  /**
   * Set only by useServer; stop shuts it down.
   */
  private HttpServer server;

  /** Records what the game asks of a sound clip. */
  static class Clip implements AudioClip
  {
    /**
     * Synchronized because the animation thread records calls while the test thread reads them.
     */
    final java.util.List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public void play()
    {
      calls.add("play");
    }

    public void loop()
    {
      calls.add("loop");
    }

    public void stop()
    {
      calls.add("stop");
    }

    String last()
    {
      // An empty string before any call, so a comparison with "play" fails instead of throwing.
      return calls.isEmpty() ? "" : calls.get(calls.size() - 1);
    }
  }

  /**
   * Parameters default to language en and country US. An argument with no '=' removes that
   * parameter, and "name=" sets it empty. For example, start("language") leaves only country=US.
   */
  private void start(final String... parameters) throws Exception
  {
    final Map<String, String> map = new HashMap<>();
    map.put("language", "en");
    map.put("country", "US");
    for (final String parameter : parameters)
      if (parameter.indexOf('=') < 0)
        map.remove(parameter);
      else
        map.put(parameter.substring(0, parameter.indexOf('=')), parameter.substring(parameter.indexOf('=') + 1));
    frame = new Frame();
    applet = new AppletViewer(new File("data").toURI().toURL(), map, frame).start();
    // The play field is reached through the GemGame that the viewer made.
    field = ((GemGame) applet.game).field;
  }

  /**
   * Also called in the middle of tests to restart the game. Clearing running ends the animation
   * loop after its current frame.
   */
  @After
  public void stop()
  {
    if (field != null)
      field.running = false;
    if (frame != null)
      frame.dispose();
    if (server != null)
      server.stop(0);
  }

  private void post(final int id, final int x, final int y, final int key)
  {
    // Component.postEvent dispatches on the test thread. AppletBase only stores mouse-down and
    // action events in pendingEvent, so their effects appear on a later frame.
    field.postEvent(new Event(field, 0, id, x, y, key, 0));
  }

  private void click(final int x, final int y)
  {
    post(Event.MOUSE_DOWN, x, y, 0);
  }

  private void move(final int x, final int y)
  {
    post(Event.MOUSE_MOVE, x, y, 0);
  }

  private void key(final char key)
  {
    post(Event.KEY_PRESS, 0, 0, key);
  }

  /**
   * Only members declared in DrabeRelApplet are found this way; the public AppletBase fields such
   * as ticks and soundOn are read directly.
   */
  private Object get(final String name) throws Exception
  {
    final Field member = DrabeRelApplet.class.getDeclaredField(name);
    member.setAccessible(true);
    return member.get(field);
  }

  private void set(final String name, final Object value) throws Exception
  {
    final Field member = DrabeRelApplet.class.getDeclaredField(name);
    member.setAccessible(true);
    member.set(field, value);
  }

  /**
   * Checked exceptions become AssertionError so that this can be used inside BooleanSupplier
   * lambdas.
   */
  private int value(final String name)
  {
    try
    {
      return (Integer) get(name);
    }
    catch (final Exception e)
    {
      throw new AssertionError(e);
    }
  }

  private boolean held()
  {
    try
    {
      return (Boolean) get("gemHeld");
    }
    catch (final Exception e)
    {
      throw new AssertionError(e);
    }
  }

  /**
   * Polls every millisecond and fails after 20 seconds, naming what was awaited.
   */
  private void waitFor(final String what, final BooleanSupplier condition) throws InterruptedException
  {
    final long deadline = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > deadline)
        fail("timed out waiting for " + what);
      Thread.sleep(1);
    }
  }

  private FallingGem cell(final int y, final int x)
  {
    // Board gems fill slots 10 to 75 row by row, six to a row. Row 10, column 5 is slot 10 + 60 +
    // 5 = 75.
    return (FallingGem) field.sprites[10 + y * 6 + x];
  }

  private void startGame() throws InterruptedException
  {
    // (200, 236) is the start button, sprite 94. Play is mode 2, with a gem held above the board.
    click(200, 236);
    waitFor("play", () -> value("mode") == 2 && held());
  }

  private Clip[] recordSounds()
  {
    final Clip[] clips = new Clip[5];
    // Replaces the first five clips. Clip 3 is the music, which the tests judge by its last loop
    // or stop call.
    for (int i = 0; i < 5; i++)
      field.sounds[i] = clips[i] = new Clip();
    return clips;
  }

  /*
   * Empty the board, then put resting gems given as {row, column, frame}; the score goes to 0.
   */
  private void board(final int[]... gems) throws Exception
  {
    // Waits until no gem is fading, so the board is not rewritten while a fade is still running.
    waitFor("no gem fading", () -> {
      for (int i = 10; i <= 75; i++)
        if (((FallingGem) field.sprites[i]).fadingOut)
          return false;
      return true;
    });
    // The rewrite holds the field's monitor, so code that takes the same lock sees either the
    // whole old board or the whole new one.
    synchronized (field)
    {
      for (int i = 10; i <= 75; i++)
        field.sprites[i].setVisible(false);
      for (final int[] gem : gems)
      {
        final FallingGem sprite = cell(gem[0], gem[1]);
        sprite.setFrame(gem[2]);
        // Layout position of a cell: x = 112 + 32 × column and y = 64 + 32 × row. Row 10, column 2
        // sits at (176, 384).
        sprite.setPosition(112 + gem[1] * 32, 64 + gem[0] * 32);
        // Without a bounce the gem counts as resting, which is the state
        // heldGemFollowsTheMarkerAndDrops waits for.
        sprite.setBounces(false);
        sprite.setVisible(true);
      }
      set("score", 0);
      set("chainLen", 0);
      set("chaining", false);
      set("pendingPts", 0);
    }
  }

  private List list()
  {
    // The menu panel adds the entry panel first (North) and the list second. In the entry panel,
    // child 1 is the name field and child 2 is the Submit button.
    return (List) applet.menuPanel.getComponent(1);
  }

  private Component entry(final int i)
  {
    return ((Container) applet.menuPanel.getComponent(0)).getComponent(i);
  }

  private void useServer() throws Exception
  {
    server = ScoreServer.start(0);
    // The port the started server reports becomes the only score server address.
    field.scoreMaster = new String[] {"http://localhost:" + server.getAddress().getPort() + "/scores"};
  }

  @Test
  public void startShowsTheMenuBesideTheField() throws Exception
  {
    start();
    assertTrue(field.sprites[90].isVisible());
    assertTrue(field.sprites[94].isVisible() && ((TimedSwitch) field.sprites[94]).isActive());
    assertTrue(field.sprites[95].isVisible());
    for (int i = 10; i <= 75; i++)
      assertTrue(field.sprites[i].isVisible());
    // The field takes the size of its first image, and the menu takes the rest of the 600-pixel
    // applet.
    assertEquals(new Rectangle(0, 0, 400, 440), field.bounds());
    assertEquals(new Rectangle(400, 0, 200, 440), applet.menuPanel.bounds());
    assertEquals(applet.menuPanel, applet.game.menuPanel);
    stop();
    // Empty or missing language and country still fall back to the en-US file.
    start("language=", "country=");
    assertEquals("properties/draberel_en-US.dat", field.propertiesPath);
    assertTrue(field.sprites[90].isVisible());
    stop();
    start("language");
    assertEquals("properties/draberel_en-US.dat", field.propertiesPath);
    key('s');
    assertFalse(field.soundOn);
    stop();
    start("language=sv", "country");
    assertEquals("properties/draberel_en-US.dat", field.propertiesPath);
    stop();
    field = null;
    try
    {
      start("language=xx", "country=YY");
      fail("started without its properties file");
    }
    catch (final IllegalStateException e)
    {
      // loadProperties wraps the failure with the URL it was opening, so the message ends with the
      // file's path.
      assertTrue(e.getMessage().endsWith("data/properties/draberel_xx-YY.dat"));
    }
  }

  @Test
  public void newGameStartsLevelOne() throws Exception
  {
    start();
    startGame();
    for (int x = 0; x < 6; x++)
      for (int y = 0; y < 11; y++)
        assertEquals((x == 0 || x == 5) && y >= 5, cell(y, x).isVisible());
    for (int x = 0; x <= 5; x += 5)
      for (int y = 5; y < 11; y++)
      {
        assertTrue(cell(y, x).frame != -1);
        // No column starts with three equal frames stacked vertically.
        assertFalse(y < 9 && cell(y, x).frame == cell(y + 1, x).frame && cell(y, x).frame == cell(y + 2, x).frame);
      }
    for (int i = 82; i <= 86; i++)
      assertTrue(field.sprites[i].isVisible());
    // 100 matches the gem count that drops to 99 after the first drop in playRunsByItself.
    assertEquals(100, ((ScoreDisplay) field.sprites[88]).value);
    assertEquals(0, ((ScoreDisplay) field.sprites[1]).value);
    assertEquals(1, ((ScoreDisplay) field.sprites[2]).value);
    assertEquals(0, list().getItemCount());
    assertTrue(list().isEnabled());
  }

  @Test
  public void heldGemFollowsTheMarkerAndDrops() throws Exception
  {
    start();
    startGame();
    final FallingGem head = (FallingGem) field.sprites[82];
    assertEquals(112, head.posX);
    move(399, 100);
    // x 399 clamps to the last column: 112 + 5 × 32 = 272. Sprite 3 sits two pixels to its left.
    assertEquals(112 + 5 * 32, head.posX);
    assertEquals(112 + 5 * 32 - 2, ((ImageSprite) field.sprites[3]).posX);
    move(0, 100);
    assertEquals(112, head.posX);
    synchronized (field)
    {
      head.setFrame(3);
    }
    // x 181 falls inside column 2, which spans 176 to 207.
    click(112 + 2 * 32 + 5, 300);
    final FallingGem landed = cell(10, 2);
    waitFor("the gem at rest", () -> landed.isVisible() && landed.posY == 64 + 10 * 32 && !landed.bounces);
    assertEquals(3, landed.frame);
    assertEquals(1, value("score"));
  }

  @Test
  public void playRunsByItself() throws Exception
  {
    start();
    startGame();
    final int ticks = field.ticks;
    Thread.sleep(1000);
    // One second at 40 ms a frame is 25 ticks. The bounds allow for timer slack.
    assertTrue(field.ticks - ticks > 15 && field.ticks - ticks <= 26);
    click(200, 300);
    waitFor("the queue moved up", () -> value("gemsLeft") == 99);
    final int placed = value("placeTime");
    move(399, 100);
    waitFor("the next gem held", this::held);
    waitFor("a drop without a click", () -> value("gemsLeft") == 98);
    // Without a click, the gem drops by itself more than 70 ticks (about 2.8 s) after the last
    // placement.
    assertTrue(field.ticks - placed > 70);
    final FallingGem head = (FallingGem) field.sprites[82];
    waitFor("the next gem on its way", () -> head.getSlideSpeed() == 10);
    click(200, 300);
    // A click during the slide speeds the gem from 10 to 50 pixels a tick.
    waitFor("a faster gem", () -> head.getSlideSpeed() == 50);
  }

  @Test
  public void matchesAndChainsScore() throws Exception
  {
    start();
    startGame();
    final Clip[] clips = recordSounds();
    // three in a row, with a gem on top that falls into the gap
    board(new int[] {10, 1, 0}, new int[] {10, 2, 0}, new int[] {10, 3, 0}, new int[] {9, 2, 4});
    // A row of three gems of frame 0 is worth 70.
    waitFor("70 points", () -> value("score") == 70);
    waitFor("the gem above to fall", () -> cell(10, 2).isVisible() && cell(10, 2).frame == 4 && !cell(9, 2).isVisible());
    waitFor("the counter to climb", () -> ((ScoreDisplay) field.sprites[1]).value == 70);
    assertEquals("play", clips[1].last());
    assertFalse(field.sprites[4].isVisible());
    // four gems: x5
    board(new int[] {10, 1, 1}, new int[] {10, 2, 1}, new int[] {10, 3, 1}, new int[] {10, 4, 1});
    // Four gems score 70 × 5.
    waitFor("350 points", () -> value("score") == 350);
    // the special gem: x10
    board(new int[] {10, 1, 8}, new int[] {10, 2, 8}, new int[] {9, 2, 8});
    waitFor("700 points", () -> value("score") == 700);
    // the second round of a chain: x6, shown in the popup for three seconds
    board(new int[] {10, 1, 2}, new int[] {10, 2, 2}, new int[] {10, 3, 2});
    set("chainLen", 1);
    waitFor("420 points", () -> value("score") == 420);
    final long shown = System.currentTimeMillis();
    assertTrue(field.sprites[4].isVisible());
    assertEquals(420, ((ScoreDisplay) field.sprites[4]).value);
    assertEquals("play", clips[2].last());
    waitFor("the popup to hide", () -> !field.sprites[4].isVisible());
    // The popup shows for three seconds; 2900 ms allows for timing slack.
    assertTrue(System.currentTimeMillis() - shown > 2900);
    // a -1 gem clears every resting gem of the colour beneath it
    board(new int[] {10, 1, 0}, new int[] {10, 2, 0}, new int[] {10, 3, 1}, new int[] {10, 4, 0}, new int[] {9, 2, -1});
    synchronized (field)
    {
      cell(9, 2).setBounces(true);
    }
    // The gems of frame 0 in columns 1, 2 and 4 fade, while the frame-1 gem between them stays.
    waitFor("315 points", () -> value("score") == 3 * 15 * 7);
    assertTrue(cell(10, 4).fadingOut && !cell(10, 3).fadingOut);
    assertEquals("play", clips[4].last());
  }

  @Test
  public void scoreDisplayPaintsDigitsCommasAndSigns()
  {
    // The expected widths imply 10 pixels a digit and 5 for a comma. For example, 1,234,567 takes
    // 7 × 10 + 2 × 5 = 80, from 100 to 180 when left-aligned, ending at 300 when right-aligned,
    // and centred on 200.
    assertEquals("100 1,234,567 180", paint(new ScoreDisplay(), 15, 1234567, 0, 100));
    assertEquals("220 1,234,567 300", paint(new ScoreDisplay(), 15, 1234567, 2, 300));
    assertEquals("160 1,234,567 240", paint(new ScoreDisplay(), 15, 1234567, 1, 200));
    assertEquals("0 -42 30", paint(new ScoreDisplay(), 15, -42, 0, 0));
    // A money display reads 1234 as $12.34 (10 + 4 × 10 + 5 = 55 wide) and drops zero cents from
    // 100000.
    assertEquals("0 $12.34 55", paint(new ScoreDisplay(true, false), 15, 1234, 0, 0));
    assertEquals("0 $1,000 55", paint(new ScoreDisplay(true, false), 15, 100000, 0, 0));
    // The compact display has ten cells and no commas: 7 digits take 70.
    assertEquals("0 1234567 70", paint(new ScoreDisplay(false, true), 10, 1234567, 0, 0));
  }

  /*
   * Paint the value with a strip of cells 10 wide, each a colour of its own with a black first
   * column; read back "left glyphs right". Cells: 1 minus, 2 leading symbol, 3 comma, 4 fraction
   * mark, 5.. digits; compact strips hold the digits alone.
   */
  private String paint(final ScoreDisplay display, final int cells, final int value, final int align, final int x)
  {
    final BufferedImage strip = new BufferedImage(cells * 10, 4, BufferedImage.TYPE_INT_RGB);
    for (int i = 0; i < cells * 10; i++)
      for (int y = 0; y < 4; y++)
        strip.setRGB(i, y, i % 10 == 0 ? 0 : (10 + i / 10 * 15) << 16);
    final BufferedImage screen = new BufferedImage(400, 4, BufferedImage.TYPE_INT_RGB);
    final Graphics g = screen.getGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, 400, 4);
    display.setImage(strip);
    display.setPosition(x, 0);
    display.setAlign(align);
    display.setValue(value);
    display.paint(g);
    final String glyphs = cells == 10 ? "0123456789" : " -$,.0123456789";
    String text = "";
    int left = -1, right = -1;
    for (int i = 0; i < 400; i++)
    {
      // Masks off the alpha byte before comparing colours.
      final int rgb = screen.getRGB(i, 2) & 0xffffff;
      if (rgb == 0xffffff)
        continue;
      if (left < 0)
        left = i;
      right = i + 1;
      // At each black pixel, the red of the next pixel identifies the cell: (red − 10) / 15. For
      // example, red 40 is cell 2, the leading symbol.
      if (rgb == 0)
        text += glyphs.charAt((((screen.getRGB(i + 1, 2) >> 16) & 0xff) - 10) / 15);
    }
    return left + " " + text + " " + right;
  }

  @Test
  public void buttonsShowTheirStateFrames() throws Exception
  {
    start();
    final TimedSwitch button = (TimedSwitch) field.sprites[94];
    move(200, 236);
    // Hovering shows frame 1, and leaving shows frame 0.
    assertEquals(1, button.animFrame);
    move(10, 10);
    assertEquals(0, button.animFrame);
    assertTrue(button.click(200, 236));
    // A click inside sets state 2, and a click outside sets state 1. Once setOn(false) hides the
    // button, clicks miss.
    assertEquals(2, button.state);
    assertFalse(button.click(10, 10));
    assertEquals(1, button.state);
    button.setOn(false);
    assertFalse(button.isVisible());
    assertFalse(button.click(200, 236));
  }

  @Test
  public void handCursorOverActiveButtons() throws Exception
  {
    start();
    move(200, 280);
    assertEquals(Cursor.HAND_CURSOR, field.getCursor().getType());
    move(10, 10);
    assertEquals(Cursor.DEFAULT_CURSOR, field.getCursor().getType());
    startGame();
    move(200, 236);
    // The start button is not active during play, so the cursor stays default. The pause button at
    // (16, 410) shows the hand.
    assertEquals(Cursor.DEFAULT_CURSOR, field.getCursor().getType());
    move(16, 410);
    assertEquals(Cursor.HAND_CURSOR, field.getCursor().getType());
  }

  @Test
  public void pauseStopsAndResumes() throws Exception
  {
    start();
    startGame();
    final Clip[] clips = recordSounds();
    click(16, 410);
    waitFor("pause", () -> value("mode") == 4 && !list().isEnabled());
    assertTrue(field.sprites[89].isVisible());
    // Pausing stops the music, disables the list and shows sprite 89.
    assertEquals("stop", clips[3].last());
    key('x');
    // A key press resumes play at once, before any frame, and 'p' pauses again.
    assertEquals(2, value("mode"));
    assertFalse(field.sprites[89].isVisible());
    assertEquals("loop", clips[3].last());
    assertTrue(list().isEnabled());
    key('p');
    assertEquals(4, value("mode"));
    click(16, 410);
    waitFor("play", () -> value("mode") == 2);
  }

  @Test
  public void keysToggleSoundAndMusic() throws Exception
  {
    start();
    final Clip[] clips = recordSounds();
    startGame();
    assertEquals("loop", clips[3].last());
    key('m');
    assertEquals("stop", clips[3].last());
    key('M');
    assertEquals("loop", clips[3].last());
    key('s');
    assertFalse(field.soundOn);
    assertEquals("stop", clips[3].last());
    click(200, 300);
    waitFor("the drop", () -> !held());
    // With sound off, the drop plays nothing on clip 0.
    assertFalse(clips[0].calls.contains("play"));
    key('S');
    assertTrue(field.soundOn);
    assertEquals("loop", clips[3].last());
    waitFor("a held gem", this::held);
    click(200, 300);
    waitFor("the drop sound", () -> clips[0].last().equals("play"));
    key('l');
    assertTrue(field.soundOn);
    field.language = "sv";
    key('l');
    // The same letter acts differently with each language. Under en, 'l' leaves sound on; under sv
    // it turns sound off; under nl, 'g' turns it back on.
    assertFalse(field.soundOn);
    field.language = "nl";
    key('g');
    assertTrue(field.soundOn);
  }

  @Test
  public void levelEndsAndTheNextBegins() throws Exception
  {
    for (final String confirm : new String[] {"false", "true"})
    {
      // Runs once without and once with the confirm dialog, which interval 1 puts after every
      // level.
      start("confirm=" + confirm, "confirminterval=1");
      startGame();
      final Clip[] clips = recordSounds();
      set("gemsLeft", 0);
      if (confirm.equals("true"))
      {
        waitFor("the dialog", () -> value("mode") == 8);
        assertTrue(field.sprites[93].isVisible());
        move(256, 254);
        // (256, 254) is the dialog's right-hand button, which is also used to leave the game-over
        // dialog.
        click(256, 254);
      }
      waitFor("the level-complete count", () -> value("mode") == 3);
      assertTrue(field.sprites[91].isVisible());
      assertEquals("stop", clips[3].last());
      final int score = value("score");
      // Finishing a level adds a bonus of 1000.
      waitFor("the level bonus", () -> value("score") == score + 1000);
      waitFor("level 2", () -> value("level") == 2 && value("mode") == 2);
      assertEquals(200, value("gemsLeft"));
      assertFalse(field.sprites[91].isVisible());
      // Level 2 starts with column 0 from row 6 and column 2 from row 9.
      assertTrue(cell(6, 0).isVisible() && !cell(5, 0).isVisible() && cell(9, 2).isVisible() && !cell(8, 2).isVisible());
      stop();
    }
  }

  @Test
  public void gameOverThenTheConfirmDialog() throws Exception
  {
    start("player=Ann");
    useServer();
    startGame();
    final Clip[] clips = recordSounds();
    final int[][] column = new int[11][];
    for (int y = 0; y < 11; y++)
      column[y] = new int[] {y, 2, y % 2};
    board(column);
    synchronized (field)
    {
      ((FallingGem) field.sprites[82]).setFrame(3);
    }
    click(112 + 2 * 32 + 5, 300);
    waitFor("game over", () -> value("mode") == 5 && applet.menuPanel.getComponent(0).isVisible());
    assertTrue(field.sprites[92].isVisible());
    assertEquals("stop", clips[3].last());
    waitFor("the dialog", () -> value("mode") == 6);
    assertTrue(field.sprites[93].isVisible());
    // The left-hand dialog button submits the score under the player parameter "Ann".
    click(144, 254);
    waitFor("the server's answer", () -> list().getItemCount() == 2);
    assertEquals("Rank 1", list().getItem(0));
    assertEquals("1. Ann  0  level 1", list().getItem(1));
    click(256, 254);
    waitFor("the menu", () -> value("mode") == 1);
    assertFalse(field.sprites[93].isVisible());
    assertTrue(field.sprites[90].isVisible() && ((TimedSwitch) field.sprites[94]).isActive());
  }

  @Test
  public void highScoresComeFromTheServer() throws Exception
  {
    start();
    useServer();
    applet.menuPanel.setResult(500, 2);
    ((TextField) entry(1)).setText("Bo");
    // The action event bubbles from the button up to MenuPanel.action and is sent at once, so the
    // next assertion needs no wait.
    entry(2).postEvent(new Event(entry(2), Event.ACTION_EVENT, "Submit"));
    applet.menuPanel.setResult(900, 3);
    ((TextField) entry(1)).setText("Cy");
    entry(2).postEvent(new Event(entry(2), Event.ACTION_EVENT, "Submit"));
    assertEquals("Rank 1", list().getItem(0));
    applet.menuPanel.clear();
    // (200, 280) is the high-score button. The server's table lists the scores from highest to
    // lowest.
    click(200, 280);
    waitFor("the table", () -> list().getItemCount() == 2);
    assertEquals("1. Cy  900  level 3", list().getItem(0));
    assertEquals("2. Bo  500  level 2", list().getItem(1));
    server.stop(0);
    server = null;
    click(200, 280);
    waitFor("the failure", () -> list().getItem(0).startsWith("The scores could not be loaded"));
    entry(2).postEvent(new Event(entry(2), Event.ACTION_EVENT, "Submit"));
    assertTrue(list().getItem(0).startsWith("The score could not be sent"));
  }

  @Test
  public void ciphersEncodeWithAFreshOffset() throws Exception
  {
    final Set<Integer> offsets = new HashSet<>();
    for (int i = 0; i < 20; i++)
      offsets.add(new StringCipher("gem").offset);
    // Each instance picks its own offset, so 20 instances almost surely yield more than one.
    assertTrue(offsets.size() > 1);
    final StringCipher text = new StringCipher("gem");
    final Field encoded = StringCipher.class.getDeclaredField("text");
    encoded.setAccessible(true);
    for (int i = 0; i < 3; i++)
      assertEquals("gem".charAt(i), ((String) encoded.get(text)).charAt(i) ^ text.table[(text.offset + i) % 256]);
    final ByteCipher bytes = new ByteCipher(new byte[] {5, 6});
    final Field data = ByteCipher.class.getDeclaredField("data");
    data.setAccessible(true);
    assertEquals(6, ((byte[]) data.get(bytes))[1] ^ (byte) bytes.table[(bytes.offset + 1) % 256]);
    final CRC32 crc = new CRC32();
    crc.update("score".getBytes());
    final String checked = new StringCipher().encodeChecked("score", 3);
    // encodeChecked keeps five characters for "score" and appends the decimal CRC32 of its bytes.
    assertEquals(5 + String.valueOf(crc.getValue()).length(), checked.length());
    assertTrue(checked.endsWith(String.valueOf(crc.getValue())));
    assertEquals("417A0A", StringCipher.toHex("Az\n"));
    // xorDecode with the same key twice returns the input, for strings and bytes alike.
    assertEquals("level 3", StringCipher.xorDecode(StringCipher.xorDecode("level 3", -7), -7));
    assertEquals(-3, ByteCipher.xorDecode(ByteCipher.xorDecode(new byte[] {-3}, 9), 9)[0]);
  }

}
