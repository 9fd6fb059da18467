package valrorel.eft.sixpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valrorel.eft.common.EFTLink;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.opi.messages.OPISession;
import valrorel.eft.opi.messages.xml.XMLFactory;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.terminal.OPITerminal;

/**
 * Runs the core as the host program loads it, against the terminal stand-in on a loopback port.
 */
public class SixpayMPDOPIClientTest
{

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private Path root;
  /**
   * Set by terminal and closed in tearDown, so each test must call terminal first.
   */
  private ServerSocket server;
  private OPITerminal terminal;

  @Before
  public void setUp() throws Exception
  {
    root = folder.getRoot().toPath();
    System.setProperty("eftlink.root", root.toString());
    // Needs sixpay.properties in the working directory; Files.copy throws if it is absent.
    Files.copy(Paths.get("sixpay.properties"), root.resolve("sixpay.properties"));
  }

  @After
  public void tearDown() throws Exception
  {
    server.close();
  }

  private void terminal(String... options) throws Exception
  {
    // Port 0 lets the system pick a free port, which host passes on as TerminalPort.
    server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    terminal = new OPITerminal(server, options);
    Thread thread = new Thread(terminal);
    // Daemon, so a terminal still waiting for a connection does not keep the JVM alive.
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Runs the host with the console input and key=value arguments; returns what it printed.
   */
  private String host(String input, String... properties) throws Exception
  {
    // The class name must come first; EFTLink applies the key=value pairs in order, so a repeated
    // key takes its last value.
    List<String> args = new ArrayList<>(List.of(SixpayMPDOPIClient.class.getName(), "TerminalPort=" + server.getLocalPort()));
    args.addAll(List.of(properties));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // run returns on a quit line or at the end of input; each new EFTLink restarts its transaction
    // numbers at 1.
    new EFTLink(new BufferedReader(new StringReader(input)), new PrintStream(out, true)).run(args.toArray(new String[0]));
    return out.toString();
  }

  /**
   * The messages of the name (ending) that the terminal got or sent.
   */
  private List<XMLElement> messages(String name)
  {
    // Matching the ending means ServiceRequest also picks up every CardServiceRequest.
    return terminal.messages.stream().filter(m -> m.getName().endsWith(name)).collect(Collectors.toList());
  }

  private XMLElement request(int index)
  {
    // The index counts over all host runs of the test.
    return messages("CardServiceRequest").get(index);
  }

  @Test
  public void startMergesSettingsAndShowsIdAndCapabilities() throws Exception
  {
    terminal();
    // The override's DisplayPersistenceOverride of 2 shows up as the display time-out the host
    // prints.
    Files.writeString(root.resolve("sixpay.properties.override"), "WorkstationID=OVR\nDisplayPersistenceOverride=2\n");
    String out = host("payment 1.00\nquit\n");
    assertTrue(out.startsWith("OPIClient Sixpay - SixpayCore " + Version.BUILD_VERSION + "\n"));
    assertTrue(out.contains("reversal yes, manual PAN no, cancellation no"));
    assertTrue(out.contains("display (time-out 2 s)"));
    // The override file is still present, so ARG in request(1) shows that an argument beats it.
    host("payment 1.00\nquit\n", "WorkstationID=ARG");
    assertEquals("OVR", request(0).getAttributeValue("WorkstationID"));
    assertEquals("ARG", request(1).getAttributeValue("WorkstationID"));
  }

  @Test
  public void paymentPrintsReceiptsAfterTheSessionAndReturnsTheToken() throws Exception
  {
    terminal();
    String out = host("payment 12.50 COFFEE=12.50\nquit\n");
    assertEquals("1", request(0).getAttributeValue("RequestID"));
    // Products alone add no SaleItem; that takes IncludeSaleItems.
    assertNull(request(0).getChild("SaleItem"));
    String token = messages("CardServiceResponse").get(0).getChild("PrivateData").getChild("OmniChannel")
        .getAttributeValue("SixTransRefNum");
    // The merchant copy prints during the session, after the display; the customer copy comes just
    // before the result line.
    assertTrue(out.contains("display (time-out 0 s):\n  CardPayment\n  CHF 12.50\nprint:\n  MERCHANT COPY"));
    assertTrue(out.contains("print:\n  CUSTOMER COPY\n  CardPayment\n  CHF 12.50\n  APPROVED\nresult: approved"));
    assertTrue(out.contains("token: " + token + "\nmiscellaneous data: TokenDomainID=TD01"));
  }

  @Test
  public void journalEmbeddedPrintingAndSaleItems() throws Exception
  {
    terminal();
    String out = host("payment 12.50 COFFEE=12.50\nquit\n", "ElectronicJournal=true", "EmbeddedPrinting=true",
        "IncludeSaleItems=true");
    // With these settings nothing goes to the host's printer; the merchant copy returns as the
    // Journal text and the customer copy under the null type, shown as receipt.
    assertFalse(out.contains("print:"));
    assertTrue(out.contains("result text Journal:\n  MERCHANT COPY"));
    assertTrue(out.contains("result text receipt:\n  CUSTOMER COPY"));
    assertEquals("COFFEE", request(0).getChild("SaleItem").getChild("ProductCode").getText());
  }

  @Test
  public void requestIdsContinueAcrossInstancesAndWrapAfter9999() throws Exception
  {
    terminal();
    host("payment 1.00\nquit\n");
    // Each run loads a new core instance, yet the login gets RequestID 2, so the counter outlives
    // the instance.
    host("login\nquit\n");
    // A stored 9999 makes the next request wrap to 1.
    Files.writeString(root.resolve("requestid.dat"), "9999");
    host("payment 1.00\nquit\n");
    assertEquals(List.of("1", "2", "1"), messages("ServiceRequest").stream()
        .map(m -> m.getAttributeValue("RequestID")).collect(Collectors.toList()));
  }

  @Test
  public void declinedPaymentTakesTheLineAfterTheErrorTagAndAsksNoSignature() throws Exception
  {
    terminal("decline=CardPayment");
    String out = host("payment 150.00\nquit\n");
    assertTrue(out.contains("result: declined, error code 0, operator message: CardPayment declined by the terminal"));
    assertFalse(out.contains("(yes/no)"));
  }

  @Test
  public void authorisationGoesOutAsPayment() throws Exception
  {
    terminal();
    host("authorisation 5.00\nquit\n");
    // The host's authorisation, action 5, must leave as a CardPayment.
    assertEquals("CardPayment", request(0).getAttributeValue("RequestType"));
  }

  @Test
  public void deviceEventReachesTheHostAndIsAnsweredWithTheWorkstationId() throws Exception
  {
    terminal();
    String out = host("payment 1.00\nquit\n", "WorkstationID=POS9");
    assertTrue(out.contains("event:\n  Card inserted"));
    assertEquals("POS9", messages("DeviceResponse").get(0).getAttributeValue("WorkstationID"));
  }

  @Test
  public void confirmedSignatureKeepsThePayment() throws Exception
  {
    terminal();
    // The yes line answers the signature question; one CardServiceRequest means no reversal went
    // out.
    String out = host("payment 150.00\nyes\nquit\n");
    assertTrue(out.contains("Signature:\nIs the customer's signature correct? (yes/no)> "));
    assertTrue(out.contains("result: approved, error code 0"));
    assertEquals(1, messages("CardServiceRequest").size());
  }

  @Test
  public void refusedSignatureReversesThePayment() throws Exception
  {
    terminal();
    String out = host("payment 150.00\nno\nquit\n");
    assertEquals("PaymentRefund", request(1).getAttributeValue("RequestType"));
    assertTrue(out.contains("error code 6, operator message: Signature refused - the transaction was reversed"));
    assertTrue(out.contains("CUSTOMER COPY\n  PaymentRefund"));
    assertFalse(out.contains("CUSTOMER COPY\n  CardPayment"));
  }

  @Test
  public void failedReversalKeepsThePaymentAndPrintsItsReceipt() throws Exception
  {
    // The terminal declines the PaymentRefund, so the payment stands with its own receipt and an
    // approved result.
    terminal("decline=PaymentRefund");
    String out = host("payment 150.00\nno\nquit\n");
    assertTrue(out.contains("display: The transaction could not be voided"));
    assertTrue(out.contains("CUSTOMER COPY\n  CardPayment"));
    assertTrue(out.contains("result: approved, error code 0"));
  }

  @Test
  public void refundWithTokenCarriesPrivateData() throws Exception
  {
    terminal();
    // token=T42 becomes the card token and TokenDomainID=TD07 the miscellaneous data; both must
    // reach PrivateData.
    host("refund 5.00 token=T42 TokenDomainID=TD07\nquit\n");
    XMLElement privateData = request(0).getChild("PrivateData");
    assertEquals("T42", privateData.getChild("OmniChannel").getAttributeValue("SixTransRefNum"));
    assertEquals("TD07", privateData.getChild("TokenDomainID").getText());
  }

  @Test
  public void reversalOfAPaymentGoesOutAsRefundWithoutCardClerkAndNumber() throws Exception
  {
    terminal();
    // EFTLink's reversal carries a clerk and a transaction number; the core sends it as a
    // PaymentRefund whose POSdata keeps only the time stamp.
    host("payment 12.50\nreversal\nquit\n");
    XMLElement reversal = request(1);
    assertEquals("PaymentRefund", reversal.getAttributeValue("RequestType"));
    assertNull(reversal.getChild("CardValue"));
    assertEquals(List.of("POSTimeStamp"), reversal.getChild("POSdata").getChildren().stream()
        .map(XMLElement::getName).collect(Collectors.toList()));
  }

  @Test
  public void reversalOfATokenisedRefundAsReversalOrAsPayment() throws Exception
  {
    terminal();
    // Two runs on one terminal give card requests 0 and 1 from the first, 2 and 3 from the second.
    host("refund 5.00 token=T42\nreversal\nquit\n");
    host("refund 5.00 token=T42\nreversal\nquit\n", "ProcessTokenisedRefundReversalAsPayment=true");
    XMLElement reversal = request(1);
    assertEquals("PaymentReversal", reversal.getAttributeValue("RequestType"));
    assertEquals("T42", reversal.getChild("CardValue").getChild("Token").getText());
    assertNull(reversal.getChild("OriginalTransaction"));
    assertEquals("T42", reversal.getChild("PrivateData").getChild("OmniChannel").getAttributeValue("SixTransRefNum"));
    XMLElement payment = request(3);
    assertEquals("CardPayment", payment.getAttributeValue("RequestType"));
    // The second EFTLink restarts at 0, so the refund is transaction 1 and its reversal, sent as a
    // CardPayment, is 2.
    assertEquals("2", payment.getAttributeValue("TransactionNumber"));
    assertNull(payment.getChild("OriginalTransaction"));
  }

  @Test
  public void lostResponseIsRecoveredWithRepeatLastMessage() throws Exception
  {
    terminal("lose");
    String out = host("payment 12.50\nquit\n");
    // After the lost response the recovery request reuses the first request's RequestID instead of
    // taking a new one.
    assertEquals("RepeatLastMessage", request(1).getAttributeValue("RequestType"));
    assertEquals(request(0).getAttributeValue("RequestID"), request(1).getAttributeValue("RequestID"));
    assertTrue(out.contains("CUSTOMER COPY\n  CardPayment\n  CHF 12.50\n  APPROVED\nresult: approved"));
    assertTrue(out.contains("miscellaneous data: TokenDomainID=TD01"));
    // a RequestID that the terminal doesn't hold gets a failed answer, left as it came
    SixpayMPDOPIClient client = new SixpayMPDOPIClient();
    EPSProperties properties = new EPSProperties();
    properties.setProperty("TerminalPort", String.valueOf(server.getLocalPort()));
    // No reader is given, so this part must raise no yes/no question; only TerminalPort is set.
    client.init(new EFTLink(null, System.out), null, properties);
    XMLElement lost = XMLFactory.createXMLElement("CardServiceRequest");
    lost.setAttribute("RequestType", "CardPayment");
    lost.setAttribute("RequestID", "77");
    XMLElement answer = client.messageRecovery(new OPISession(lost));
    assertEquals("77", answer.getAttributeValue("RequestID"));
    assertEquals("Failure", answer.getAttributeValue("OverallResult"));
    // a RepeatLastMessage that the host asks for itself, with no recovery under way
    assertFalse(client.processRequest(new EPSRequest(14)).isSuccessful());
  }

  @Test
  public void loginAndLogoffDisplaysDoNotReachTheHost() throws Exception
  {
    terminal();
    String out = host("login\nlogoff\nquit\n");
    assertTrue(out.contains("login done\n> logoff done"));
    assertFalse(out.contains("display"));
    // The terminal's device requests are still answered Success though the host shows nothing.
    assertEquals(2, messages("DeviceResponse").stream().filter(m -> "Success".equals(m.getAttributeValue("OverallResult"))).count());
  }
}
