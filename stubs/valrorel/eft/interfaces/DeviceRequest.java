package valrorel.eft.interfaces;

/**
 * Stand-in for the EFT host framework's device request. Actions: 1 display, 2 print, 3 operator
 * confirmation (yes/no), 4 event.
 */
public class DeviceRequest
{

  private final int action;
  private String[] text = {};
  private String[] labels;
  private int timeout;

  public DeviceRequest(int action)
  {
    this.action = action;
  }

  public int getAction()
  {
    return action;
  }

  public String[] getText()
  {
    return text;
  }

  public void setText(String... text)
  {
    this.text = text;
  }

  public void setLabels(String[] labels)
  {
    this.labels = labels;
  }

  /**
   * In seconds.
   */
  public int getTimeout()
  {
    return timeout;
  }

  public void setTimeout(int timeout)
  {
    this.timeout = timeout;
  }
}
