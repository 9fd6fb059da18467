/*
 * Turns requests into OPI XML and runs each over its own TCP connection to the terminal host, port
 * and timeout that init sets, so init must come first. cardSession maps the action to a
 * CardServiceRequest type, numbers it from a RequestID counter shared with service requests, and
 * adds POS data, amount, token, original STAN and sale items. exchange writes it, answers each
 * DeviceRequest through the display, print or event hook with a Success or Failure DeviceResponse,
 * and returns the first other message. When none comes, sendCardRequest sends a RepeatLastMessage
 * and takes the result from its OriginalHeader when present, with STAN, acquirer reference and
 * card number.
 */
package valrorel.eft.opi.client;

import static valrorel.eft.opi.messages.xml.XMLFactory.addChild;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.time.OffsetDateTime;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSOriginalTransaction;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.opi.messages.OPICardServiceSession;
import valrorel.eft.opi.messages.OPIDeviceSession;
import valrorel.eft.opi.messages.OPIServiceSession;
import valrorel.eft.opi.messages.OPISession;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLFactory;

/**
 * Stand-in for the EFT host framework's OPI client: one TCP connection to the terminal per
 * request, the terminal's device requests handed to the host, and the hooks a core overrides.
 */
public class OPIClient
{

  private static final EPSLogger log = EPSLogger.getEPSLogger(OPIClient.class);

  protected EPSHost host;
  protected String workstationId;
  private String[] params = {};
  private String terminalHost;
  private int terminalPort;
  private int responseTimeout;
  private int requestCounter;

  /**
   * Takes TerminalHost, TerminalPort, WorkstationID and ResponseTimeout (seconds) from the
   * properties.
   */
  public void init(EPSHost host, String[] params, EPSProperties properties)
  {
    this.host = host;
    this.params = params;
    terminalHost = properties.getProperty("TerminalHost", "localhost");
    terminalPort = properties.getInteger("TerminalPort", 20002);
    workstationId = properties.getProperty("WorkstationID", "POS");
    responseTimeout = properties.getInteger("ResponseTimeout", 60);
  }

  public String getId()
  {
    return String.join(" ", "OPIClient", String.join(" ", params)).trim();
  }

  public boolean getCapReversal()
  {
    return false;
  }

  public boolean getCapManualPAN()
  {
    return false;
  }

  public boolean getCapCancellation()
  {
    return false;
  }

  public EPSResult processRequest(EPSRequest request)
  {
    customiseEPSRequest(request);
    return customiseEPSResult(sendCardRequest(request, responseTimeout), request);
  }

  /**
   * Runs one card session, without the customise hooks; a lost response is recovered.
   */
  protected EPSResult sendCardRequest(EPSRequest request, int timeout)
  {
    OPICardServiceSession session = cardSession(request);
    XMLElement response = exchange(session, timeout);
    if (response == null) {
      response = messageRecovery(session);
    }
    EPSResult result = new EPSResult();
    result.setAction(request.getAction());
    if (response != null) {
      // a recovered response holds the original OverallResult in its OriginalHeader
      XMLElement header = response.getChild("OriginalHeader");
      result.setSuccessful("Success".equals((header == null ? response : header).getAttributeValue("OverallResult")));
      if (response.getChild("Terminal") != null) {
        result.setStan(response.getChild("Terminal").getAttributeValue("STAN"));
      }
      if (response.getChild("Tender") != null) {
        result.setAcquirerTransactionReference(response.getChild("Tender").getAttributeValue("AcqTransRef"));
      }
      if (response.getChild("CardValue") != null) {
        result.setCard(new EPSCard(response.getChild("CardValue").getChild("CardPAN").getText(), null));
      }
    }
    return result;
  }

  /**
   * Type 3 login, 4 logoff; true when the terminal answers Success.
   */
  public boolean serviceRequest(int type)
  {
    XMLElement root = XMLFactory.createXMLElement("ServiceRequest");
    root.setAttribute("RequestType", switch (type) {
      case 3 -> "Login";
      case 4 -> "Logoff";
      default -> throw new IllegalArgumentException("service type " + type);
    });
    setHeader(root);
    XMLElement response = exchange(new OPIServiceSession(root, type), responseTimeout);
    return response != null && "Success".equals(response.getAttributeValue("OverallResult"));
  }

  /**
   * Sends a RepeatLastMessage card request and returns the root of its response, or null.
   */
  protected XMLElement messageRecovery(OPISession failedSession)
  {
    log.info("recovering the response to request " + failedSession.getRequestID());
    return exchange(cardSession(new EPSRequest(14)), responseTimeout);
  }

  private void setHeader(XMLElement root)
  {
    root.setAttribute("WorkstationID", workstationId);
    root.setAttribute("RequestID", String.valueOf(++requestCounter));
  }

  private OPICardServiceSession cardSession(EPSRequest request)
  {
    XMLElement root = XMLFactory.createXMLElement("CardServiceRequest");
    root.setAttribute("RequestType", switch (request.getAction()) {
      case 1 -> "CardPayment";
      case 2 -> "PaymentRefund";
      case 3 -> "PaymentReversal";
      case 14 -> "RepeatLastMessage";
      default -> throw new IllegalArgumentException("card action " + request.getAction());
    });
    setHeader(root);
    XMLElement posData = addChild(root, "POSdata", null);
    addChild(posData, "POSTimeStamp", OffsetDateTime.now().toString());
    if (request.getClerkID() != null) {
      addChild(posData, "ClerkID", request.getClerkID());
    }
    if (request.getTransactionNumber() != 0) {
      addChild(posData, "TransactionNumber", String.valueOf(request.getTransactionNumber()));
    }
    if (request.getValue() != null) {
      addChild(root, "TotalAmount", request.getValue().toPlainString()).setAttribute("Currency", request.getCurrency());
    }
    if (request.getCard() != null && request.getCard().getToken() != null) {
      addChild(addChild(root, "CardValue", null), "Token", request.getCard().getToken());
    }
    EPSOriginalTransaction original = request.getOriginalTransaction();
    if (original != null) {
      addChild(root, "OriginalTransaction", null).setAttribute("STAN", original.getStan());
    }
    if (request.getProducts() != null) {
      for (EPSRequest.Product product : request.getProducts()) {
        XMLElement item = addChild(root, "SaleItem", null);
        addChild(item, "ProductCode", product.code());
        addChild(item, "Amount", product.amount().toPlainString());
      }
    }
    return new OPICardServiceSession(root, request);
  }

  /**
   * Sends the session's request and answers the terminal's device requests until its response
   * comes; null when none comes within the timeout or the connection fails first.
   */
  private XMLElement exchange(OPISession session, int timeout)
  {
    XMLElement root = session.getRequestDocument();
    sendingXMLRequest(root, session);
    try (Socket socket = new Socket(terminalHost, terminalPort)) {
      socket.setSoTimeout(timeout * 1000);
      DataOutputStream out = new DataOutputStream(socket.getOutputStream());
      DataInputStream in = new DataInputStream(socket.getInputStream());
      OPISession.write(out, root);
      while (true) {
        XMLElement message = OPISession.read(in);
        if (!"DeviceRequest".equals(message.getName())) {
          receivedXMLResponse(message, session);
          return message;
        }
        OPIDeviceSession device = new OPIDeviceSession(message);
        boolean done = switch (device.getDeviceRequest().getAction()) {
          case 1 -> processDisplayRequest(device, session);
          case 2 -> processPrintRequest(device, session);
          default -> processDeviceEvent(device, session);
        };
        XMLElement response = XMLFactory.createXMLElement("DeviceResponse");
        response.setAttribute("RequestType", message.getAttributeValue("RequestType"));
        response.setAttribute("RequestID", message.getAttributeValue("RequestID"));
        response.setAttribute("WorkstationID", device.getWorkstationID());
        response.setAttribute("OverallResult", done ? "Success" : "Failure");
        OPISession.write(out, response);
      }
    }
    catch (IOException e) {
      log.warn("no response to " + session.getRequestType() + " " + session.getRequestID() + ": " + e);
      return null;
    }
  }

  private boolean toHost(OPIDeviceSession deviceSession)
  {
    DeviceRequest request = deviceSession.getDeviceRequest();
    if (!customiseDeviceRequest(request)) {
      return false;
    }
    DeviceResponse response = host.deviceAccess(request);
    customiseDeviceResponse(response, request);
    return response.isSuccessful();
  }

  protected boolean processDisplayRequest(OPIDeviceSession deviceSession, OPISession activeSession)
  {
    return toHost(deviceSession);
  }

  protected boolean processPrintRequest(OPIDeviceSession deviceSession, OPISession activeSession)
  {
    return toHost(deviceSession);
  }

  protected boolean processDeviceEvent(OPIDeviceSession deviceEventSession, OPISession activeSession)
  {
    return toHost(deviceEventSession);
  }

  protected boolean customiseEPSRequest(EPSRequest request)
  {
    return true;
  }

  protected EPSResult customiseEPSResult(EPSResult result, EPSRequest request)
  {
    return result;
  }

  protected boolean customiseDeviceRequest(DeviceRequest request)
  {
    return true;
  }

  protected void customiseDeviceResponse(DeviceResponse response, DeviceRequest request)
  {
  }

  /**
   * Called on every CardServiceRequest and ServiceRequest just before it is sent.
   */
  protected void sendingXMLRequest(XMLElement doc, OPISession session)
  {
  }

  /**
   * Called on every CardServiceResponse and ServiceResponse as it arrives.
   */
  protected void receivedXMLResponse(XMLElement doc, OPISession session)
  {
  }
}
