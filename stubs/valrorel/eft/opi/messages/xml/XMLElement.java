package valrorel.eft.opi.messages.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the EFT host framework's XML element: a small tree whose names are interned.
 */
public class XMLElement
{

  private final String name;
  private String text;
  private XMLElement parent;
  private final List<XMLAttribute> attributes = new ArrayList<>();
  private final List<XMLElement> children = new ArrayList<>();

  XMLElement(String name)
  {
    this.name = name.intern();
  }

  public String getName()
  {
    return name;
  }

  public String getText()
  {
    return text;
  }

  public void setText(String text)
  {
    this.text = text;
  }

  /**
   * The top of the tree this element is in.
   */
  public XMLElement getRootElement()
  {
    return parent == null ? this : parent.getRootElement();
  }

  public void addChild(XMLElement child)
  {
    child.parent = this;
    children.add(child);
  }

  public List<XMLElement> getChildren()
  {
    return children;
  }

  /**
   * The first child of the name, or null.
   */
  public XMLElement getChild(String childName)
  {
    return children.stream().filter(c -> c.name.equals(childName)).findFirst().orElse(null);
  }

  public void removeChild(String childName)
  {
    children.remove(getChild(childName));
  }

  public void removeChildren(String childName)
  {
    children.removeIf(c -> c.name.equals(childName));
  }

  /**
   * The live list of attributes.
   */
  public List<XMLAttribute> getAttributes()
  {
    return attributes;
  }

  public String getAttributeValue(String attributeName)
  {
    for (XMLAttribute attribute : attributes) {
      if (attribute.getName().equals(attributeName)) {
        return attribute.getValue();
      }
    }
    return null;
  }

  public void setAttribute(String attributeName, String value)
  {
    setAttribute(new XMLAttribute(attributeName, value));
  }

  /**
   * Replaces an attribute of the same name.
   */
  public void setAttribute(XMLAttribute attribute)
  {
    attributes.removeIf(a -> a.getName().equals(attribute.getName()));
    attributes.add(attribute);
  }

  public void removeAttribute(XMLAttribute attribute)
  {
    attributes.remove(attribute);
  }

  @Override
  public String toString()
  {
    StringBuilder xml = new StringBuilder("<").append(name);
    for (XMLAttribute attribute : attributes) {
      xml.append(' ').append(attribute.getName()).append("=\"").append(escape(attribute.getValue())).append('"');
    }
    if (text == null && children.isEmpty()) {
      return xml.append("/>").toString();
    }
    xml.append('>').append(text == null ? "" : escape(text));
    children.forEach(xml::append);
    return xml.append("</").append(name).append('>').toString();
  }

  private static String escape(String value)
  {
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
