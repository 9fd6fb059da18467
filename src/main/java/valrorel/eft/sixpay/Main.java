/*
 * Command-line entry point for the core: it prints usage text unless the first argument is a
 * two-character dash option, and for -v it prints the core name followed by the build version.
 */
package valrorel.eft.sixpay;

public class Main
{

  public static final String CORE_NAME = "SixpayCore";
  public static final String DESCRIPTION = CORE_NAME + " " + Version.BUILD_VERSION;

  public static void printUsage()
  {
    System.out.println();
    System.out.println("Usage: " + CORE_NAME);
    System.out.println();
    System.out.println("-v\tDisplay the version obtained from the manifest file and exits.");
    System.out.println();
  }

  /**
   * @param args the command line arguments
   */
  public static void main(String[] args)
  {
    try {
      // Only the first argument counts; "-version" fails the length check and gets the usage text,
      // while "-V" is lower-cased and matches.
      if (args.length == 0
          || args[0].length() != 2
          || '-' != args[0].charAt(0)) {
        printUsage();
        return;
      }
      switch (args[0].toLowerCase().charAt(1)) {
        case 'v': // version
          System.out.println(DESCRIPTION);
          break;
        default:
          printUsage();
          break;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
