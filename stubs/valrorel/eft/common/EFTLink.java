/*
 * Console driver for a payment client: run instantiates the client class named by the first
 * argument through its no-argument constructor, copies the remaining key=value arguments into its
 * properties, prints its id and capabilities, then reads one command a line until quit or end of
 * input. Payment, refund and authorisation build a request with action 1, 2 or 5, currency CHF,
 * clerk 1 and a transaction number that goes up by one for every request. process keeps the last
 * request and result, and reversal reuses them only when that result was approved. As the host, it
 * prints display, print and event texts and asks the operator yes/no for confirmations.
 */
package valrorel.eft.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSOriginalTransaction;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.opi.client.OPIClient;

/**
 * Stand-in for the EFT host program: loads the core named by its class, passes key=value
 * arguments as its properties, and runs one command a line from the console.
 */
public class EFTLink implements EPSHost
{

  private static final EPSLogger log = EPSLogger.getEPSLogger(EFTLink.class);
  private static final String COMMANDS = "commands: payment|authorisation|refund <amount> [<product>=<amount> ...]"
      + " [token=<token>] [TokenDomainID=<id>], reversal, login, logoff, quit";

  private final BufferedReader in;
  private final PrintStream out;
  private int transactionNumber;
  private EPSRequest lastRequest;
  private EPSResult lastResult;

  public EFTLink(BufferedReader in, PrintStream out)
  {
    this.in = in;
    this.out = out;
  }

  /**
   * The folder of the settings files: the system property eftlink.root, else the working folder.
   */
  public static String INSTANCE_ROOT()
  {
    return System.getProperty("eftlink.root", ".");
  }

  public static void checkExists(String name)
  {
    if (!new File(INSTANCE_ROOT(), name).exists()) {
      log.error(name + " is missing in " + new File(INSTANCE_ROOT()).getAbsolutePath());
    }
  }

  public static void main(String[] args) throws Exception
  {
    new EFTLink(new BufferedReader(new InputStreamReader(System.in)), System.out).run(args);
  }

  /**
   * args: the core's class name, then key=value properties.
   */
  public void run(String... args) throws Exception
  {
    OPIClient client = (OPIClient) Class.forName(args[0]).getDeclaredConstructor().newInstance();
    EPSProperties properties = new EPSProperties();
    for (int i = 1; i < args.length; i++) {
      String[] pair = args[i].split("=", 2);
      properties.setProperty(pair[0], pair[1]);
    }
    client.init(this, new String[0], properties);
    out.println(client.getId());
    out.println("reversal " + yesNo(client.getCapReversal()) + ", manual PAN " + yesNo(client.getCapManualPAN())
        + ", cancellation " + yesNo(client.getCapCancellation()));
    out.println(COMMANDS);
    String line;
    while ((line = prompt("")) != null) {
      String[] words = line.trim().split("\\s+");
      switch (words[0]) {
        case "payment" -> process(client, request(1, words));
        case "refund" -> process(client, request(2, words));
        case "authorisation" -> process(client, request(5, words));
        case "reversal" -> reverse(client);
        case "login" -> out.println("login " + (client.serviceRequest(3) ? "done" : "failed"));
        case "logoff" -> out.println("logoff " + (client.serviceRequest(4) ? "done" : "failed"));
        case "quit" -> {
          return;
        }
        case "" -> {
        }
        default -> out.println(COMMANDS);
      }
    }
  }

  private static String yesNo(boolean value)
  {
    return value ? "yes" : "no";
  }

  private EPSRequest request(int action, String[] words)
  {
    EPSRequest request = new EPSRequest(action);
    request.setValue(new BigDecimal(words[1]));
    request.setCurrency("CHF");
    request.setTransactionNumber(++transactionNumber);
    request.setClerkID("1");
    List<EPSRequest.Product> products = new ArrayList<>();
    for (int i = 2; i < words.length; i++) {
      String[] pair = words[i].split("=", 2);
      if (pair[0].equals("token")) {
        request.setCard(new EPSCard(null, pair[1]));
      } else if (pair[0].equals("TokenDomainID")) {
        request.setMiscellaneousData(words[i]);
      } else {
        products.add(new EPSRequest.Product(pair[0], new BigDecimal(pair[1])));
      }
    }
    request.setProducts(products);
    return request;
  }

  /**
   * Reverses the last result, when it was approved.
   */
  private void reverse(OPIClient client)
  {
    if (lastResult == null || !lastResult.isSuccessful()) {
      out.println("no approved transaction to reverse");
      return;
    }
    EPSRequest request = new EPSRequest(3);
    request.setOriginalTransaction(new EPSOriginalTransaction(lastResult));
    request.setValue(lastRequest.getValue());
    request.setCurrency(lastRequest.getCurrency());
    request.setCard(lastResult.getCard());
    request.setTransactionNumber(++transactionNumber);
    request.setClerkID("1");
    process(client, request);
  }

  private void process(OPIClient client, EPSRequest request)
  {
    EPSResult result = client.processRequest(request);
    lastRequest = request;
    lastResult = result;
    out.println("result: " + (result.isSuccessful() ? "approved" : "declined") + ", error code "
        + result.getErrorCode() + (result.getOperatorMessage() == null ? "" : ", operator message: "
        + Text.get(result.getOperatorMessage())));
    if (result.getCard() != null) {
      out.println("card: " + result.getCard().getMaskedPAN() + ", token: " + result.getCard().getToken());
    }
    if (result.getMiscellaneousData() != null) {
      out.println("miscellaneous data: " + result.getMiscellaneousData());
    }
    result.getTexts().forEach((type, lines) -> show("result text " + (type == null ? "receipt" : type), lines));
  }

  private String prompt(String text) throws IOException
  {
    out.print(text + "> ");
    out.flush();
    return in.readLine();
  }

  private void show(String what, String[] lines)
  {
    out.println(what + ":");
    for (String line : lines) {
      out.println("  " + line);
    }
  }

  @Override
  public DeviceResponse deviceAccess(DeviceRequest request)
  {
    switch (request.getAction()) {
      case 1:
        show("display (time-out " + request.getTimeout() + " s)", request.getText());
        return new DeviceResponse(true, false);
      case 2:
        return new DeviceResponse(print(request.getText()), false);
      case 3:
        try {
          String answer = prompt(Text.get(request.getText()[0]) + " (yes/no)");
          return new DeviceResponse(answer != null, answer != null && answer.trim().startsWith("y"));
        }
        catch (IOException e) {
          return new DeviceResponse(false, false);
        }
      default:
        show("event", request.getText());
        return new DeviceResponse(true, false);
    }
  }

  @Override
  public boolean print(String[] lines)
  {
    show("print", lines);
    return true;
  }

  @Override
  public void display(String text, boolean wait)
  {
    out.println("display: " + Text.get(text));
  }
}
