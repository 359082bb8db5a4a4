/*
 * Callback interface notified when a load or save starts, finishes or fails, each call receiving
 * an ErrorEvent.
 */
package draberel;

import java.util.EventListener;

public interface ErrorListener extends EventListener
{

  public void onLoadStarted(ErrorEvent e);
  public void onLoadFinished(ErrorEvent e);
  public void onLoadFailed(ErrorEvent e);
  public void onSaveStarted(ErrorEvent e);
  public void onSaveFinished(ErrorEvent e);
  public void onSaveFailed(ErrorEvent e);

}
