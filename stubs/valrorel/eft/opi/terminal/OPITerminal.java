package valrorel.eft.opi.terminal;

import static valrorel.eft.opi.messages.xml.XMLFactory.addChild;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import valrorel.eft.opi.messages.OPISession;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLFactory;

/**
 * Stand-in for the card terminal (a device), speaking OPI on a loopback port. Options:
 * decline=RequestType declines that type, lose closes the connection instead of sending the next
 * card response. It prints every message it gets and sends.
 */
public class OPITerminal implements Runnable
{

  private static final String CARD_PAN = "400000******0002";
  private static final String TOKEN_DOMAIN_ID = "TD01";

  /**
   * Every message the terminal got and sent.
   */
  public final List<XMLElement> messages = Collections.synchronizedList(new ArrayList<>());
  private final ServerSocket server;
  private final List<String> declined = new ArrayList<>();
  private boolean lose;
  private XMLElement lastResponse;
  private int stan;
  private int deviceRequestID;

  public OPITerminal(ServerSocket server, String... options)
  {
    this.server = server;
    for (String option : options) {
      if (option.startsWith("decline=")) {
        declined.add(option.substring("decline=".length()));
      } else if (option.equals("lose")) {
        lose = true;
      } else {
        throw new IllegalArgumentException("unknown option " + option);
      }
    }
  }

  /**
   * args: port, then options.
   */
  public static void main(String[] args) throws IOException
  {
    ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
    System.out.println("terminal listening on " + server.getLocalSocketAddress());
    new OPITerminal(server, Arrays.copyOfRange(args, 1, args.length)).run();
  }

  @Override
  public void run()
  {
    while (!server.isClosed()) {
      try (Socket socket = server.accept()) {
        serve(new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream()));
      }
      catch (IOException e) {
        System.out.println("terminal: " + e);
      }
    }
  }

  private XMLElement receive(DataInputStream in) throws IOException
  {
    XMLElement message = OPISession.read(in);
    messages.add(message);
    System.out.println("terminal got:  " + message);
    return message;
  }

  private void send(DataOutputStream out, XMLElement message) throws IOException
  {
    messages.add(message);
    System.out.println("terminal sent: " + message);
    OPISession.write(out, message);
  }

  private static XMLElement response(String name, XMLElement request, boolean success)
  {
    XMLElement response = XMLFactory.createXMLElement(name);
    for (String attribute : new String[] {"RequestType", "RequestID", "WorkstationID"}) {
      response.setAttribute(attribute, request.getAttributeValue(attribute));
    }
    response.setAttribute("OverallResult", success ? "Success" : "Failure");
    return response;
  }

  /**
   * Sends a DeviceRequest (an Event, or an Output to the target) and waits for its DeviceResponse.
   */
  private void device(DataInputStream in, DataOutputStream out, String target, int timeout, String... lines)
      throws IOException
  {
    XMLElement request = XMLFactory.createXMLElement("DeviceRequest");
    request.setAttribute("RequestType", target == null ? "Event" : "Output");
    request.setAttribute("RequestID", String.valueOf(++deviceRequestID));
    request.setAttribute("WorkstationID", "EFT");
    XMLElement body = addChild(request, target == null ? "Event" : "Output", null);
    if (target != null) {
      body.setAttribute("OutDeviceTarget", target);
    }
    if (timeout > 0) {
      body.setAttribute("TimeOut", String.valueOf(timeout));
    }
    for (String line : lines) {
      addChild(body, "TextLine", line);
    }
    send(out, request);
    receive(in);
  }

  private void serve(DataInputStream in, DataOutputStream out) throws IOException
  {
    XMLElement request = receive(in);
    String type = request.getAttributeValue("RequestType");
    if (request.getName().equals("ServiceRequest")) {
      device(in, out, "CashierDisplay", 2, type + " done");
      send(out, response("ServiceResponse", request, true));
      return;
    }
    if (type.equals("RepeatLastMessage")) {
      boolean held = lastResponse != null
          && lastResponse.getAttributeValue("RequestID").equals(request.getAttributeValue("RequestID"));
      send(out, held ? lastResponse : response("CardServiceResponse", request, false));
      return;
    }
    XMLElement total = request.getChild("TotalAmount");
    BigDecimal amount = new BigDecimal(total.getText());
    String shown = total.getAttributeValue("Currency") + " " + total.getText();
    boolean approved = !declined.contains(type);
    device(in, out, null, 0, "Card inserted");
    device(in, out, "CashierDisplay", 5, type, shown);
    if (!approved) {
      device(in, out, "CashierDisplay", 5, "EFT error", type + " declined by the terminal");
    }
    String outcome = approved ? "APPROVED" : "DECLINED";
    List<String> merchant = new ArrayList<>(List.of("MERCHANT COPY", type, shown, outcome));
    if (type.equals("CardPayment") && amount.compareTo(new BigDecimal("100.00")) >= 0) {
      merchant.add("Signature:");
    }
    device(in, out, "Printer", 0, merchant.toArray(new String[0]));
    device(in, out, "PrinterReceipt", 0, "CUSTOMER COPY", type, shown, outcome);
    XMLElement response = response("CardServiceResponse", request, approved);
    if (approved) {
      XMLElement privateData = request.getChild("PrivateData");
      XMLElement omniChannel = privateData == null ? null : privateData.getChild("OmniChannel");
      String token = omniChannel == null ? null : omniChannel.getAttributeValue("SixTransRefNum");
      addChild(response, "Terminal", null).setAttribute("STAN", String.valueOf(++stan));
      XMLElement tender = addChild(response, "Tender", null);
      // a refund with a token is handled offline
      tender.setAttribute("AcqTransRef", type.equals("PaymentRefund") && token != null ? "0" : String.valueOf(700000 + stan));
      addChild(tender, "TotalAmount", total.getText()).setAttribute("Currency", total.getAttributeValue("Currency"));
      addChild(addChild(response, "CardValue", null), "CardPAN", CARD_PAN);
      XMLElement replyData = addChild(response, "PrivateData", null);
      addChild(replyData, "OmniChannel", null).setAttribute("SixTransRefNum",
          token != null ? token : Long.toString(System.currentTimeMillis(), 36).toUpperCase() + stan);
      XMLElement domain = privateData == null ? null : privateData.getChild("TokenDomainID");
      addChild(replyData, "TokenDomainID", domain == null ? TOKEN_DOMAIN_ID : domain.getText());
    }
    lastResponse = response;
    if (lose) {
      lose = false;
      System.out.println("terminal: closing instead of sending the response to " + request.getAttributeValue("RequestID"));
      return;
    }
    send(out, response);
  }
}
