package valrorel.eft.common.properties;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the EFT host framework's texts: the TXT_ entries of the properties, shown by key.
 */
public final class Text
{

  private static final Map<String, String> texts = new HashMap<>();

  private Text()
  {
  }

  public static synchronized void add(String id, Properties properties)
  {
    for (String key : properties.stringPropertyNames()) {
      if (key.startsWith("TXT_")) {
        texts.put(key, properties.getProperty(key));
      }
    }
  }

  /**
   * The text of the key, or the key itself when there is none.
   */
  public static synchronized String get(String key)
  {
    return texts.getOrDefault(key, key);
  }
}
