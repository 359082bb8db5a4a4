/*
 * Applet init creates the game, gives it this applet, then builds the menu panel.
 */
package draberel;

import java.applet.Applet;

public class GameApplet extends Applet
{

  public MenuPanel menuPanel;
  public GemGame game;

  public void init()
  {
    game = new GemGame();
    game.setApplet(this);
    menuPanel = new MenuPanel(this, game);
  }

}
