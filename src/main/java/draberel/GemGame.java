package draberel;

import java.awt.Image;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

/*
 * The game wrapper: creates the play field, joins it to the applet and talks to the score server.
 * Applet parameters: player (the name button 96 submits under), confirm (true shows the confirm
 * dialog between levels) and confirminterval (every how many levels).
 */
public class GemGame extends GameApplet
{

  public int confirmInterval;
  public boolean confirmEnabled;
  DrabeRelApplet field;

  public void setApplet(final GameApplet applet)
  {
    final String interval = applet.getParameter("confirminterval");
    confirmInterval = interval == null ? 0 : Integer.parseInt(interval);
    confirmEnabled = "true".equalsIgnoreCase(applet.getParameter("confirm"));
    field = new DrabeRelApplet();
    field.setGame(this);
    field.setNames(applet.getParameter("player"), null);
    applet.setLayout(null);
    applet.add(field);
    field.initApplet(applet, applet.getCodeBase(), null, applet.size().width);
    // the play field is the size of its background, the first image
    final Image background = field.images[0];
    field.reshape(0, 0, background.getWidth(null), background.getHeight(null));
    field.loadSprites(field.images, new Object[0]);
  }

  public void showHighScores()
  {
    try
    {
      menuPanel.showLines(askScoreServer(null));
    }
    catch (final IOException e)
    {
      menuPanel.showLines(new String[] {"The scores could not be loaded: " + e});
    }
  }

  /*
   * Send a query to the first score server, or ask it for the table when the query is null; return
   * the lines of its answer.
   */
  String[] askScoreServer(final String query) throws IOException
  {
    final URLConnection connection = new URL(field.scoreMaster[0]).openConnection();
    if (query != null)
    {
      connection.setDoOutput(true);
      final OutputStream out = connection.getOutputStream();
      out.write(query.getBytes("UTF-8"));
      out.close();
    }
    final BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
    final Vector lines = new Vector();
    for (String line = in.readLine(); line != null; line = in.readLine())
      lines.addElement(line);
    in.close();
    final String[] answer = new String[lines.size()];
    lines.copyInto(answer);
    return answer;
  }

}
