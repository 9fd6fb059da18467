package valrorel.eft.opi.messages.xml;

/**
 * Stand-in for the EFT host framework's XML attribute.
 */
public class XMLAttribute
{

  private final String name;
  private final String value;

  public XMLAttribute(String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  public String getName()
  {
    return name;
  }

  public String getValue()
  {
    return value;
  }
}
