package valrorel.eft.interfaces;

/**
 * Stand-in for the EFT host framework's answer to a device request.
 */
public class DeviceResponse
{

  private final boolean successful;
  private final boolean operatorInput;

  public DeviceResponse(boolean successful, boolean operatorInput)
  {
    this.successful = successful;
    this.operatorInput = operatorInput;
  }

  public boolean isSuccessful()
  {
    return successful;
  }

  public boolean getOperatorInputBoolean()
  {
    return operatorInput;
  }
}
