/*
 * Checks what Main prints: run captures System.out in memory around one call to main and restores
 * it in finally, so a throwing main leaves later tests printing normally.
 */
package valrorel.eft.sixpay;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MainTest
{

  private static String run(String... args)
  {
    PrintStream saved = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      Main.main(args);
    }
    finally {
      System.setOut(saved);
    }
    return out.toString();
  }

  @Test
  public void versionOptionPrintsTheVersionAndAnythingElseTheUsage()
  {
    assertEquals("SixpayCore " + Version.BUILD_VERSION + System.lineSeparator(), run("-v"));
    assertEquals(run("-v"), run("-V"));
    String usage = run();
    assertEquals(true, usage.contains("Usage: SixpayCore"));
    // Unknown or doubled flags give the same usage text as no arguments.
    assertEquals(usage, run("-x"));
    assertEquals(usage, run("-vv"));
  }
}
