package valrorel.eft.interfaces;

import java.util.Properties;

/**
 * Stand-in for the EFT host framework's properties, with typed reads.
 */
public class EPSProperties extends Properties
{

  public boolean getBoolean(String key, boolean defaultValue)
  {
    String value = getProperty(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }

  public int getInteger(String key, int defaultValue)
  {
    String value = getProperty(key);
    return value == null ? defaultValue : Integer.parseInt(value.trim());
  }
}
