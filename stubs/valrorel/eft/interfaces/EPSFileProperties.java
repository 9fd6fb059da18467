package valrorel.eft.interfaces;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import valrorel.eft.common.EFTLink;

/**
 * Stand-in for the EFT host framework's properties file in the instance root; a missing file
 * leaves the properties empty.
 */
public class EPSFileProperties extends EPSProperties
{

  public EPSFileProperties(String name)
  {
    try (InputStream in = new FileInputStream(new File(EFTLink.INSTANCE_ROOT(), name))) {
      load(in);
    }
    catch (IOException e) {
      // a missing file leaves the properties empty
    }
  }
}
