package draberel;

import java.util.EventObject;

public class ErrorEvent extends EventObject
{

  private Result result;

  private Exception error;

  /**
   * Creates a prototypical Event.
   * @param source The object on which the Event initially occurred.
   * @exception IllegalArgumentException if source is null.
   */
  public ErrorEvent(final Object source)
  {
    super(source);
  }

  public ErrorEvent(final Object source, final Result result)
  {
    super(source);
    this.result = result;
  }

  public ErrorEvent(final Object source, final Exception error)
  {
    super(source);
    this.error = error;
  }

}
