package valrorel.eft.opi.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLFactory;

/**
 * Stand-in for the EFT host framework's OPI session: one request document and its RequestID. It
 * also frames messages on the wire: a 4-byte big-endian length, then UTF-8 XML.
 */
public class OPISession
{

  /**
   * An encoded message.
   */
  public static final class Message
  {

    private final String text;

    private Message(String text)
    {
      this.text = text;
    }

    public String getText()
    {
      return text;
    }
  }

  private final XMLElement requestDocument;
  private String requestID;

  public OPISession(XMLElement requestDocument)
  {
    this.requestDocument = requestDocument;
    requestID = requestDocument.getAttributeValue("RequestID");
  }

  /**
   * The RequestType of the request document as it stands.
   */
  public String getRequestType()
  {
    return requestDocument.getAttributeValue("RequestType");
  }

  public String getRequestID()
  {
    return requestID;
  }

  public void setRequestID(String requestID)
  {
    this.requestID = requestID;
  }

  public XMLElement getRequestDocument()
  {
    return requestDocument;
  }

  public static Message encodeXML(XMLElement root)
  {
    return new Message("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + root);
  }

  public static void write(DataOutputStream out, XMLElement root) throws IOException
  {
    byte[] xml = encodeXML(root).getText().getBytes(StandardCharsets.UTF_8);
    out.writeInt(xml.length);
    out.write(xml);
    out.flush();
  }

  public static XMLElement read(DataInputStream in) throws IOException
  {
    byte[] xml = new byte[in.readInt()];
    in.readFully(xml);
    return XMLFactory.parse(xml);
  }
}
