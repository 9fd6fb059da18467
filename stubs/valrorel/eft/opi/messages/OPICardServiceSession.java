package valrorel.eft.opi.messages;

import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.opi.messages.xml.XMLElement;

/**
 * Stand-in for the EFT host framework's card service session: a CardServiceRequest and its
 * EPSRequest.
 */
public class OPICardServiceSession extends OPISession
{

  private final EPSRequest request;

  public OPICardServiceSession(XMLElement requestDocument, EPSRequest request)
  {
    super(requestDocument);
    this.request = request;
  }

  public EPSRequest getRequest()
  {
    return request;
  }
}
