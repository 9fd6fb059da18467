package valrorel.eft.sixpay;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Properties;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSFileProperties;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSOriginalTransaction;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.opi.client.OPIClient;
import valrorel.eft.opi.messages.OPICardServiceSession;
import valrorel.eft.opi.messages.OPIDeviceSession;
import valrorel.eft.opi.messages.OPIServiceSession;
import valrorel.eft.opi.messages.OPISession;
import valrorel.eft.opi.messages.xml.XMLAttribute;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLFactory;

/**
 * Sixpay EFT - OPI client with SAF support.
 */
public class SixpayMPDOPIClient extends OPIClient
{

  private static final EPSLogger log = EPSLogger.getEPSLogger(SixpayMPDOPIClient.class);
  public static final String ID = "Sixpay";

  private static final String DEFAULT_SIGNATURE_CHECK_TAG = "Signature:";
  private String signatureCheckTag = DEFAULT_SIGNATURE_CHECK_TAG;
  private static final int DEFAULT_SIGNATURE_CHECK_TIMEOUT = 30; // seconds
  private int signatureCheckTimeout;
  private static final int DEFAULT_REVERSAL_TIMEOUT = 30; // seconds
  private int reversalTimeout;
  private static final String DEFAULT_ERROR_CODE_TAG = "EFT error";
  private String errorCodeTag = DEFAULT_ERROR_CODE_TAG;
  private static final int DEFAULT_DISPLAY_PERSISTENCE_OVERRIDE = 0;
  private int displayPersistenceOverride = DEFAULT_DISPLAY_PERSISTENCE_OVERRIDE; // seconds
  private boolean includeSaleItems = false;
  private boolean embeddedPrinting = false;
  private boolean electronicJournal = false;
  /**
   * 0 means the counter has not been loaded from the file yet.
   */
  private int serializedRequestID = 0;
  private static final String SERIALIZED_REQUEST_ID_FILENAME = "requestid.dat";

  protected String[] merchantPrintLines;
  protected String[] customerPrintLines;
  private String errorMessage = null;
  private OPISession recoverySession = null;

  /**
   * Returns 1 when the operator confirms, 2 when the operator declines, and 0 when device access
   * fails; callers treat anything but 1 as a rejection.
   */
  private int getOperatorConfirmation(
      String prompt, String[] labels, int timeout)
  {
    DeviceRequest request = new DeviceRequest(3);
    request.setText(prompt);
    request.setLabels(labels);
    request.setTimeout(timeout);
    DeviceResponse result = host.deviceAccess(request);
    if (result.isSuccessful()) {
      return result.getOperatorInputBoolean() ? 1 : 2;
    } else {
      return 0;
    }
  }

  public void safeClose(FileInputStream fis)
  {
    if (fis != null) {
      try {
        fis.close();
      }
      catch (IOException e) {
        log.error(e);
      }
    }
  }

  public void safeClose(FileOutputStream fos)
  {
    if (fos != null) {
      try {
        fos.close();
      }
      catch (IOException e) {
        log.error(e);
      }
    }
  }

  /**
   * Request IDs run from 1 to 9999 and wrap from 9999 to 1. The counter is read from the file on
   * first use and written back after every increment, so a restart continues the sequence. An
   * empty or unreadable file leaves the counter at 0, so the first ID is then 1.
   */
  private int allocateRequestID()
  {
    File file = new File(EFTLink.INSTANCE_ROOT(), SERIALIZED_REQUEST_ID_FILENAME);
    if (serializedRequestID == 0) {
      getRequestIDFromFile(file);
    }
    serializedRequestID++;
    if (serializedRequestID > 9999) {
      log.debug("serialized RequestID wrap to 1");
      serializedRequestID = 1;
    }
    writeRequestIDToFile(file);
    return serializedRequestID;
  }

  private void writeRequestIDToFile(File file)
  {
    try (final Writer writer = new FileWriter(file)) {
      writer.write(String.valueOf(serializedRequestID));
    }
    catch (IOException e) {
      log.error("Error writing the request ID to the file", e);
    }
  }

  /**
   * The file is created if absent, so a first run reads an empty file instead of failing. The
   * first line that parses as an integer wins and later lines are ignored; non-numeric lines are
   * skipped. A negative value is made positive, e.g. "-42" becomes 42.
   */
  private void getRequestIDFromFile(File file)
  {
    try {
      file.createNewFile();
      try (BufferedReader fileReader = new BufferedReader(new FileReader(file))) {
        String currentRequestID = null;
        while ((currentRequestID = fileReader.readLine()) != null) {
          try {
            serializedRequestID = Integer.parseInt(currentRequestID.trim());
            if (Integer.signum(serializedRequestID) == -1) {
              serializedRequestID *= -1;
            }
            break;
          }
          catch (NumberFormatException nfe) {
            log.error("Request ID not an integer: " + currentRequestID);
          }
        }
      }
      log.info("serialized RequestID initialised at " + serializedRequestID);
    }
    catch (IOException e) {
      log.error("Error reading the request ID from the file", e);
    }
  }

  /**
   * Later sources override earlier ones: the base property file first, then the optional
   * ".override" file, then the properties passed in. Options are read before super.init so they
   * are set before the base client starts.
   */
  @Override
  public void init(
      EPSHost host, String[] params, EPSProperties properties)
  {
    log.info(getId());
    String propertyFile = ID.toLowerCase() + ".properties";
    EFTLink.checkExists(propertyFile);
    EPSProperties configProperties = new EPSFileProperties(propertyFile);
    if (new File(EFTLink.INSTANCE_ROOT(), propertyFile + ".override").exists()) {
      try {
        EPSFileProperties overrideProperties
            = new EPSFileProperties(propertyFile + ".override");
        overrideProperties.forEach((k, v)
            -> configProperties.setProperty(k.toString(), v.toString()));
        log.info("test/debug property overrides applied\n" + overrideProperties.toString());
      }
      catch (Exception dontCare) {
      }
    }
    // Caller-supplied properties are applied last so they win over both files.
    properties.forEach((k, v)
        -> configProperties.setProperty(k.toString(), v.toString()));
    includeSaleItems = configProperties.getBoolean("IncludeSaleItems", false);
    embeddedPrinting = configProperties.getBoolean("EmbeddedPrinting", false);
    electronicJournal = configProperties.getBoolean("ElectronicJournal", false);
    signatureCheckTag = configProperties.getProperty("SignatureCheckTag", DEFAULT_SIGNATURE_CHECK_TAG);
    signatureCheckTimeout = configProperties.getInteger("SignatureCheckTimeout", DEFAULT_SIGNATURE_CHECK_TIMEOUT);
    reversalTimeout = configProperties.getInteger("ReversalTimeout", DEFAULT_REVERSAL_TIMEOUT);
    errorCodeTag = configProperties.getProperty("ErrorCodeTag", DEFAULT_ERROR_CODE_TAG);
    displayPersistenceOverride = configProperties.getInteger("DisplayPersistenceOverride", DEFAULT_DISPLAY_PERSISTENCE_OVERRIDE);
    reversalAsPayment = configProperties.getBoolean("ProcessTokenisedRefundReversalAsPayment", false);
    // The base client receives only the ID as its parameter list, not the caller's params.
    super.init(host, new String[]
    {
      ID
    }, configProperties);
    Text.add(ID, configProperties);
  }

  @Override
  public String getId()
  {
    return super.getId() + " - " + Main.DESCRIPTION;
  }

  public boolean getCapReversal()
  {
    return true;
  }

  public boolean getCapManualPAN()
  {
    return false;
  }

  public boolean getCapCancellation()
  {
    return false;
  }

  // SAF
  protected XMLElement addElement(XMLElement parent, String name, String value)
  {
    XMLElement element = XMLFactory.createXMLElement(name);
    parent.addChild(element);
    if (value != null) {
      element.setText(value);
    }
    return element;
  }

  /**
   * Per-transaction values taken from the incoming EPS request and from terminal responses. They
   * are replaced with an empty set in customiseEPSRequest at the start of each transaction.
   */
  private Properties sixpayProperties = new Properties();
  public static final String SIX_TRANS_REF_NUM = "SixTransRefNum";
  public static final String TOKEN_DOMAIN_ID = "TokenDomainID";
  public static final String ELEMENT_PRIVATE_DATA = "PrivateData";
  public static final String ELEMENT_OMNI_CHANNEL = "OmniChannel";

  public void setSixPayProperty(String name, String value)
  {
    try {
      log.debug("storing element: " + name + "value: " + value);
      sixpayProperties.setProperty(name, value);
    }
    catch (Exception e) {
      log.error("error setting sixpayProperties");
    }
  }

  public String getSixPayProperty(String name)
  {
    String value = null;
    if (sixpayProperties != null) {
      value = sixpayProperties.getProperty(name);
      if (value == null) {
        log.debug("property " + name + " returned with no value.");
      }
    }
    return value;
  }

  /**
   * The PrivateData element is always added, even when empty. OmniChannel is added only with a
   * stored SixTransRefNum, and TokenDomainID only when one is stored.
   */
  public void addPrivateDataToMsg(XMLElement root)
  {
    log.debug("adding PrivateData element to the message");
    XMLElement privateData = addElement(root, ELEMENT_PRIVATE_DATA);
    if (isPopulated(getSixPayProperty(SIX_TRANS_REF_NUM))) {
      log.debug("adding SixTransRefNum");
      XMLElement omniChannel = addElement(privateData, ELEMENT_OMNI_CHANNEL);
      omniChannel.setAttribute(SIX_TRANS_REF_NUM, getSixPayProperty(SIX_TRANS_REF_NUM));
    }
    if (isPopulated(getSixPayProperty(TOKEN_DOMAIN_ID))) {
      log.debug("adding " + TOKEN_DOMAIN_ID);
      addElement(privateData, TOKEN_DOMAIN_ID, getSixPayProperty(TOKEN_DOMAIN_ID));
    }
  }

  /**
   * When the original action is 1, the reversal is sent as a PaymentRefund. When the original
   * action is 2 and its acquirer reference is "0", the OriginalTransaction element is dropped. It
   * is then sent either as a CardPayment carrying this request's transaction number, or as a
   * reversal with PrivateData, depending on ProcessTokenisedRefundReversalAsPayment.
   */
  public void reversalRequest(XMLElement root, EPSRequest request)
  {
    log.info("reversal request");
    EPSOriginalTransaction origTrans = request.getOriginalTransaction();
    try {
      if (origTrans != null) {
        switch (origTrans.getAction()) {
          case 1:
            log.info("patching Reversal to PaymentRefund");
            root.setAttribute("RequestType", "PaymentRefund");
            break;
          case 2:
            // check to see if the request is a tokenised refund: the acquirer
            // transaction reference of the original transaction is then 0.
            if (origTrans.getAcquirerTransactionReference() != null) {
              if (origTrans.getAcquirerTransactionReference().equals("0")) {
                log.debug("most likely processing a tokenised refund");
                if (reversalAsPayment) {
                  log.info("patching reversal to payment");
                  root.setAttribute("RequestType", "CardPayment");
                  root.setAttribute("TransactionNumber",String.valueOf(request.getTransactionNumber()));
                  root.removeChildren("OriginalTransaction");
                }
                else {
                  addPrivateDataToMsg(root);
                  // remove the OriginalTransaction element
                  log.debug("removing Original Transaction element from sixpay request");
                  root.removeChildren("OriginalTransaction");
                }
              }
            }
            break;
          default:
            log.error("reversalRequest error");
            break;
        }
      } else {
        log.debug("no original transaction");
      }
      // ClerkID and TransactionNumber are removed from POSdata on every path. If any step throws,
      // the error is logged and the message goes out as patched so far.
      XMLElement posData = root.getChild("POSdata");
      posData.removeChild("ClerkID");
      posData.removeChild("TransactionNumber");
    }
    catch (Exception e) {
      log.error("failed to patch Reversal", e);
    }
  }

  /**
   * Reuses the failed session's RequestID so the terminal can match the repeat to the original
   * request. Without a recovery session, the freshly allocated ID stays.
   */
  public void repeatLastMessageRequest(XMLElement root, OPISession session)
  {
    log.info("creating repeat last message request");
    // patch the request to identify the original request which is being repeated
    if (recoverySession != null) {
      try {
        log.info("patching RequestId for recovery session back to original " + recoverySession.getRequestID());
        session.setRequestID(recoverySession.getRequestID());
        root.setAttribute("RequestID", recoverySession.getRequestID());
      }
      catch (Exception e) {
        log.error("failed to patch RepeatLastMessage", e);
      }
    }
  }

  public void sendingXMLRequest(XMLElement doc, OPISession session)
  {
    log.debug("sixpay: sendingXMLRequest");
    XMLElement root = doc.getRootElement();
    // generate a new request number for every new message request sent to Sixpay
    session.setRequestID(String.valueOf(allocateRequestID()));
    root.setAttribute("RequestID", session.getRequestID());
    // check if it's a card request
    if (session instanceof OPICardServiceSession) {
      // get the epsrequest element from the session
      EPSRequest request = ((OPICardServiceSession) session).getRequest();
      switch (request.getAction()) {
        case 2:
          addPrivateDataToMsg(root);
          break;
        case 3:
          reversalRequest(root, request);
          break;
        case 14:
          repeatLastMessageRequest(root, session);
          break;
        default:
          // message type is not one of the expected types. Pass through.
          break;
      }
    }
  }

  public boolean isPopulated(String value)
  {
    if (value == null || value.isEmpty()) {
      return false;
    }
    return true;
  }

  private XMLElement addElement(XMLElement parent, String name)
  {
    return addElement(parent, name, null);
  }

  /**
   * Only top-level PrivateData elements are examined, and only the first OmniChannel child within
   * each. Empty values never overwrite a stored reference.
   */
  public void analyseResponse(XMLElement root)
  {
    log.debug("analysing sixpay Response");
    // Store the transaction reference and token domain ID so that they can be
    // added to a later request.
    String value = null;
    List<XMLElement> elementList = root.getChildren();
    for (int i = 0; i < elementList.size(); i++) {
      XMLElement element = elementList.get(i);
      if (ELEMENT_PRIVATE_DATA.equals(element.getName())) {
        List<XMLElement> childElementList = element.getChildren();
        for (int n = 0; n < childElementList.size(); n++) {
          XMLElement childElement = childElementList.get(n);
          if (ELEMENT_OMNI_CHANNEL.equals(childElement.getName())) {
            value = childElement.getAttributeValue(SIX_TRANS_REF_NUM);
            if (isPopulated(value)) {
              setSixPayProperty(SIX_TRANS_REF_NUM, value);
            }
            break;
          }
        }

        XMLElement tokenDomainID = element.getChild(TOKEN_DOMAIN_ID);
        if (isPopulated(tokenDomainID.getText())) {
          setSixPayProperty(TOKEN_DOMAIN_ID, tokenDomainID.getText());
        }
      }
    }
  }

  public void receivedXMLResponse(XMLElement doc, OPISession session)
  {
    log.debug("sixpay: receivedXMLResponse");
    XMLElement root = doc.getRootElement();
    // collect the SixTransRefNum of any response right away, as it may be
    // needed for SAF.
    analyseResponse(root);
    // check if it's a RepeatLastMessage and the response to the original transaction
    // patch the response to a RepeatLasstMessage request
    if (session.getRequestType().equals("RepeatLastMessage") && recoverySession != null) {
      // A response that echoes the original request type and RequestID is the terminal's replay of
      // the original transaction. It is rewritten to look like a successful RepeatLastMessage
      // response.
      if (root.getAttributeValue("RequestType").equals(recoverySession.getRequestType())
          && root.getAttributeValue("RequestID").equals(recoverySession.getRequestID())) {
        try {
          XMLElement requestRoot = session.getRequestDocument().getRootElement();
          log.info("original " + recoverySession.getRequestType()
              + " response received to RepeatLastMessage request - normalising XML");
          XMLElement originalHeader = XMLFactory.createXMLElement("OriginalHeader");
          root.addChild(originalHeader);
          List<XMLAttribute> attributes = root.getAttributes();
          // Always takes element 0 and relies on removeAttribute shrinking this list; otherwise
          // the loop never ends. All original root attributes end up on OriginalHeader.
          while (attributes.size() > 0) {
            XMLAttribute attribute = attributes.get(0);
            root.removeAttribute(attribute);
            originalHeader.setAttribute(attribute);
          }
          root.setAttribute("RequestType", "RepeatLastMessage");
          root.setAttribute("RequestID", requestRoot.getAttributeValue("RequestID"));
          root.setAttribute("WorkstationID", requestRoot.getAttributeValue("WorkstationID"));
          root.setAttribute("OverallResult", "Success");
          // Encoding is done only for the log, so a failure here does not affect the response.
          try {
            String newXML = OPISession.encodeXML(root).getText();
            log.info("modified XML:\n" + newXML);
          }
          catch (Exception dontCare) {
          }
        }
        catch (Exception e) {
          log.error("failed to patch RepeatLastMessage response", e);
        }
      }
    }
  }

  // standard OPIClient callbacks

  @Override
  protected boolean processDisplayRequest(OPIDeviceSession deviceSession, OPISession activeSession)
  {
    log.debug("sixpay: processDisplayRequest");
    deviceSession.setWorkstationID(workstationId);
    // For action 1 during a service session of type 3 or 4, the display request is acknowledged
    // without being shown.
    if (deviceSession.getDeviceRequest().getAction() == 1) {
      if (activeSession instanceof OPIServiceSession) {
        if (((OPIServiceSession) activeSession).getType() == 3
            || ((OPIServiceSession) activeSession).getType() == 4) {
          log.info("dummy device response for login//logoff");
          return true;
        }
      }
      // Check for the error code tag and take the following line as the error message
      String[] textLines = deviceSession.getDeviceRequest().getText();
      // The line after a line starting with the error code tag is kept as the operator message for
      // a failed transaction.
      if (textLines.length > 1 && textLines[0].startsWith(errorCodeTag)) {
        errorMessage = textLines[1];
        log.info("<" + errorMessage + "> extracted as error message");
      }
      // Override the display persistence demanded by the EFT with the
      // configured timeout - 0 by default.
      if (deviceSession.getDeviceRequest().getTimeout() > displayPersistenceOverride) {
        log.info("overriding display persistence to " + displayPersistenceOverride + "s");
        deviceSession.getDeviceRequest().setTimeout(displayPersistenceOverride);
      }
    }
    return super.processDisplayRequest(deviceSession, activeSession);
  }

  @Override
  protected boolean processPrintRequest(OPIDeviceSession deviceSession, OPISession activeSession)
  {
    log.debug("sixpay: processPrintRequest");
    deviceSession.setWorkstationID(workstationId);
    // During a card session, receipts are buffered rather than printed, and true acknowledges the
    // request. The buffers are printed or journaled in customiseEPSResult. Repeated requests
    // append, e.g. 5 lines then 3 lines give 8.
    if (activeSession instanceof OPICardServiceSession) {
      String[] printLines = deviceSession.getDeviceRequest().getText();
      boolean customerCopy = false;
      try {
        // If the output target cannot be read, the receipt is treated as the merchant copy.
        String outDeviceTarget = deviceSession.getRequestDocument().getRootElement().getChild("Output").getAttributeValue("OutDeviceTarget");
        customerCopy = "PrinterReceipt".equals(outDeviceTarget);
        if (customerCopy) {
          log.info("identified as customer copy");
        }
      }
      catch (Exception dontCare) {
      }
      if (customerCopy) {
        if (customerPrintLines == null) {
          customerPrintLines = printLines;
        } else {
          String[] oldCustomerCopy = customerPrintLines;
          customerPrintLines = new String[oldCustomerCopy.length + printLines.length];
          System.arraycopy(oldCustomerCopy, 0, customerPrintLines, 0, oldCustomerCopy.length);
          System.arraycopy(printLines, 0, customerPrintLines, oldCustomerCopy.length, printLines.length);
        }
      } else if (merchantPrintLines == null) {
        merchantPrintLines = printLines;
      } else {
        String[] oldMerchantCopy = merchantPrintLines;
        merchantPrintLines = new String[oldMerchantCopy.length + printLines.length];
        System.arraycopy(oldMerchantCopy, 0, merchantPrintLines, 0, oldMerchantCopy.length);
        System.arraycopy(printLines, 0, merchantPrintLines, oldMerchantCopy.length, printLines.length);
      }
      return true;
    }
    return super.processPrintRequest(deviceSession, activeSession);
  }

  @Override
  protected boolean processDeviceEvent(OPIDeviceSession deviceEventSession, OPISession activeSession)
  {
    log.debug("sixpay: processDeviceEvent");
    deviceEventSession.setWorkstationID(workstationId);
    return super.processDeviceEvent(deviceEventSession, activeSession);
  }

  // Change authorisation requests to payments and removal of sale items.
  protected boolean customiseEPSRequest(EPSRequest request)
  {
    log.debug("sixpay: customiseEPSRequest");
    // clear the property object ready for a new request
    sixpayProperties = new Properties();

    switch (request.getAction()) {
      case 2:
        if (request.getMiscellaneousData() != null) {
          setSixPayProperty(TOKEN_DOMAIN_ID, request.getMiscellaneousData(TOKEN_DOMAIN_ID));
        }
        if (request.getCard() != null) {
          if (request.getCard().getToken() != null) {
            //Handle Sixpay Omni tokens
            setSixPayProperty(SIX_TRANS_REF_NUM, request.getCard().getToken());
          }
        }
        break;
      // A reversal keeps the card token only when the original's acquirer reference is "0".
      // Otherwise the card is removed from the request.
      case 3:
        // check to see if the original transaction was processed by the acquirer or not.
        // we can tell if a transaction wasn't sent to the bureau by examining the acquirer
        // transaction reference which is 0
        EPSOriginalTransaction origTrans = request.getOriginalTransaction();
        if (origTrans != null
            && origTrans.getAcquirerTransactionReference() != null
            && origTrans.getAcquirerTransactionReference().equals("0")) {
          // it was not processed: keep the card token
          if (request.getCard() != null && request.getCard().getToken() != null) {
            //Handle Sixpay Omni tokens
            setSixPayProperty(SIX_TRANS_REF_NUM,
                request.getCard().getToken());
          } else {
            log.warn("coudn't retrieve card token from CardValue element");
          }
        } else {
          // remove the cardvalue element
          log.debug("removing CardValue element from the request");
          request.setCard(null);
        }
        break;
      case 5:
        request.setAction(1);
        log.debug("altered Authorisation action to Payment");
        break;
      default:
        break;
    }

    // Sale items are sent only when IncludeSaleItems is true.
    if (!includeSaleItems) {
      request.setProducts(null);
    }
    // Cleared here because processPrintRequest appends to these buffers.
    customerPrintLines = null;
    merchantPrintLines = null;
    errorMessage = null;
    recoverySession = null;
    return true;
  }
  private boolean reversalAsPayment;

  // Check the agreed signature if in the response, and reverse the transaction if not ok.
  protected EPSResult customiseEPSResult(EPSResult result, EPSRequest request)
  {
    log.debug("sixpay: customiseEPSResult");

    if (result.getCard() != null) {
      if (isPopulated(getSixPayProperty(SIX_TRANS_REF_NUM))) {
        result.getCard().setToken(getSixPayProperty(SIX_TRANS_REF_NUM));
      }
    }
    if (isPopulated(getSixPayProperty(TOKEN_DOMAIN_ID))) {
      result.setMiscellaneousData("TokenDomainID=" + getSixPayProperty(TOKEN_DOMAIN_ID));
    }

    if (merchantPrintLines != null) {
      boolean signatureNeeded = false;
      boolean reversalNeeded = false;
      for (int i = 0; i < merchantPrintLines.length; i++) {
        String line = merchantPrintLines[i];
        if (line != null && line.indexOf(signatureCheckTag) >= 0) {
          if (result.isSuccessful()) {
            signatureNeeded = true;
            log.info("signature request detected");
          } else {
            log.info("transaction was declined, overriding signature request");
          }
          break;
        }
      }
      if (signatureNeeded) {
        // The merchant receipt is printed before the operator is asked. Without the electronic
        // journal it is cleared so it is not printed a second time below; with the journal it is
        // kept so it can be attached.
        if (host.print(merchantPrintLines)) {
          if (!electronicJournal) {
            merchantPrintLines = null;
          }
          if (getOperatorConfirmation("TXT_SIGNATURE_OK", null, signatureCheckTimeout) == 1) {
            log.info("signature confirmed");
          } else {
            log.info("signature rejected - reversal now needed");
            reversalNeeded = true;
          }
        } else {
          log.warn("signature needed, but print failed - reversal now needed");
          reversalNeeded = true;
        }
      }
      // The reversal uses the original result, value, currency and its own timeout. The customer
      // receipt is held back while the reversal runs. It is dropped after a successful reversal
      // and restored when the reversal fails.
      if (reversalNeeded) {
        String[] customerPrintLinesCopy = customerPrintLines;
        customerPrintLines = null;
        EPSRequest reversalRequest = new EPSRequest(3);
        reversalRequest.setOriginalTransaction(new EPSOriginalTransaction(result));
        reversalRequest.setValue(request.getValue());
        reversalRequest.setCurrency(request.getCurrency());
        EPSResult reversalResult = sendCardRequest(reversalRequest, reversalTimeout);
        if (reversalResult.isSuccessful()) {
          log.info("reversal successful");
          result.setErrorCode(6);
          result.setOperatorMessage("TXT_BAD_SIGNATURE");
        } else {
          host.display("TXT_TRANSACTION_NOT_VOIDED", true);
          customerPrintLines = customerPrintLinesCopy;
        }
      }
    }
    if (merchantPrintLines != null) {
      if (electronicJournal) {
        result.setText(merchantPrintLines, "Journal");
      } else {
        host.print(merchantPrintLines);
      }
    }
    if (customerPrintLines != null) {
      if (embeddedPrinting) {
        result.appendText(customerPrintLines, null);
      } else {
        host.print(customerPrintLines);
      }
    }
    // A failed result always carries the captured error line, or an empty message, replacing any
    // operator message already set.
    if (!result.isSuccessful()) {
      if (errorMessage != null) {
        result.setOperatorMessage(errorMessage);
      } else {
        result.setOperatorMessage("");
      }
    }
    return result;
  }

  protected boolean customiseDeviceRequest(DeviceRequest request)
  {
    log.debug("sixpay: customiseDeviceRequest");
    return true;
  }

  protected void customiseDeviceResponse(DeviceResponse response, DeviceRequest request)
  {
    log.debug("sixpay: customiseDeviceResponse");
  }

  // SAF 
  @Override
  protected XMLElement messageRecovery(OPISession failedSession)
  {
    recoverySession = failedSession;
    return super.messageRecovery(failedSession);
  }
}
