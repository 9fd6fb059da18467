package valrorel.eft.opi.messages;

import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.opi.messages.xml.XMLElement;

/**
 * Stand-in for the EFT host framework's device session: a DeviceRequest from the terminal. Its
 * first child (Output or Event) holds the TextLines; an Output to CashierDisplay is a display, to
 * a printer a print, with its TimeOut in seconds.
 */
public class OPIDeviceSession extends OPISession
{

  private final DeviceRequest deviceRequest;
  private String workstationID;

  public OPIDeviceSession(XMLElement requestDocument)
  {
    super(requestDocument);
    workstationID = requestDocument.getAttributeValue("WorkstationID");
    XMLElement body = requestDocument.getChildren().get(0);
    deviceRequest = new DeviceRequest("Event".equals(getRequestType()) ? 4
        : "CashierDisplay".equals(body.getAttributeValue("OutDeviceTarget")) ? 1 : 2);
    deviceRequest.setText(body.getChildren().stream().map(XMLElement::getText).toArray(String[]::new));
    if (body.getAttributeValue("TimeOut") != null) {
      deviceRequest.setTimeout(Integer.parseInt(body.getAttributeValue("TimeOut")));
    }
  }

  public DeviceRequest getDeviceRequest()
  {
    return deviceRequest;
  }

  /**
   * The WorkstationID of the DeviceResponse; the request's until set.
   */
  public String getWorkstationID()
  {
    return workstationID;
  }

  public void setWorkstationID(String workstationID)
  {
    this.workstationID = workstationID;
  }
}
