package valrorel.eft.opi.messages;

import valrorel.eft.opi.messages.xml.XMLElement;

/**
 * Stand-in for the EFT host framework's service session. Types: 3 login, 4 logoff.
 */
public class OPIServiceSession extends OPISession
{

  private final int type;

  public OPIServiceSession(XMLElement requestDocument, int type)
  {
    super(requestDocument);
    this.type = type;
  }

  public int getType()
  {
    return type;
  }
}
