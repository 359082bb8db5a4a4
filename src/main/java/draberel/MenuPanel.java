package draberel;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Event;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextField;
import java.io.IOException;
import java.net.URLEncoder;

/*
 * The panel beside the play field: a name entry to submit the last result under, and a list for
 * the high scores and the score server's answers.
 */
public class MenuPanel extends Panel
{

  private final GemGame game;
  private final Panel entry = new Panel();
  private final TextField name = new TextField(10);
  private final Button submit = new Button("Submit");
  private final List list = new List();
  private int score, level;

  public MenuPanel(final GameApplet applet, final GemGame game)
  {
    this.game = game;
    game.menuPanel = this;
    entry.setLayout(new BorderLayout());
    entry.add("West", new Label("Name"));
    entry.add("Center", name);
    entry.add("East", submit);
    entry.hide();
    setLayout(new BorderLayout());
    add("North", entry);
    add("Center", list);
    final Rectangle field = game.field.bounds();
    applet.add(this);
    reshape(field.width, 0, applet.size().width - field.width, field.height);
    validate();
  }

  public void activate()
  {
    setActive(true);
  }

  public void deactivate()
  {
    setActive(false);
  }

  private void setActive(final boolean active)
  {
    name.enable(active);
    submit.enable(active);
    list.enable(active);
  }

  public void clear()
  {
    list.removeAll();
    entry.hide();
    validate();
  }

  /*
   * Keep the result of the game just ended, for the name entry to submit.
   */
  public void setResult(final int score, final int level)
  {
    this.score = score;
    this.level = level;
  }

  public void showScoreEntry()
  {
    entry.show();
    validate();
  }

  public boolean action(final Event event, final Object arg)
  {
    if (event.target != submit && event.target != name)
      return false;
    sendScore(name.getText(), score, level);
    return true;
  }

  /*
   * Send name, score and level to the score server and show its answer.
   */
  public void sendScore(final String name, final int score, final int level)
  {
    try
    {
      showLines(game.askScoreServer("name=" + URLEncoder.encode(name, "UTF-8") + "&score=" + score + "&level=" + level));
    }
    catch (final IOException e)
    {
      showLines(new String[] {"The score could not be sent: " + e});
    }
  }

  void showLines(final String[] lines)
  {
    list.removeAll();
    for (int i = 0; i < lines.length; i++)
      list.add(lines[i]);
  }

}
