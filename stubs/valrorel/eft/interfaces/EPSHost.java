package valrorel.eft.interfaces;

/**
 * Stand-in for the EFT host framework's view of the host program: its devices, printer and
 * display.
 */
public interface EPSHost
{

  DeviceResponse deviceAccess(DeviceRequest request);

  boolean print(String[] lines);

  void display(String text, boolean wait);
}
