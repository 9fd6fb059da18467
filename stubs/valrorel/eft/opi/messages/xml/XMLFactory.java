package valrorel.eft.opi.messages.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the EFT host framework's XML factory; parses through the JDK's javax.xml.
 */
public final class XMLFactory
{

  private XMLFactory()
  {
  }

  public static XMLElement createXMLElement(String name)
  {
    return new XMLElement(name);
  }

  /**
   * Adds a new child, with the text unless it is null, and returns it.
   */
  public static XMLElement addChild(XMLElement parent, String name, String text)
  {
    XMLElement child = createXMLElement(name);
    child.setText(text);
    parent.addChild(child);
    return child;
  }

  public static XMLElement parse(byte[] xml) throws IOException
  {
    try {
      return convert(DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new ByteArrayInputStream(xml)).getDocumentElement());
    }
    catch (Exception e) {
      throw new IOException("bad XML", e);
    }
  }

  private static XMLElement convert(Element dom)
  {
    XMLElement element = createXMLElement(dom.getTagName());
    NamedNodeMap attributes = dom.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++) {
      element.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
    }
    StringBuilder text = new StringBuilder();
    NodeList nodes = dom.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      if (node instanceof Element) {
        element.addChild(convert((Element) node));
      } else if (node.getNodeType() == Node.TEXT_NODE) {
        text.append(node.getNodeValue());
      }
    }
    if (!text.toString().isBlank()) {
      element.setText(text.toString().trim());
    }
    return element;
  }
}
