package valrorel.eft.interfaces;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the EFT host framework's result, with the text blocks by type (null is the
 * receipt) and what a reversal of it needs.
 */
public class EPSResult
{

  private boolean successful;
  private int errorCode;
  private String operatorMessage;
  private EPSCard card;
  private String miscellaneousData;
  private final Map<String, String[]> texts = new LinkedHashMap<>();
  private int action;
  private String stan;
  private String acquirerTransactionReference;

  public boolean isSuccessful()
  {
    return successful;
  }

  public void setSuccessful(boolean successful)
  {
    this.successful = successful;
  }

  public int getErrorCode()
  {
    return errorCode;
  }

  public void setErrorCode(int errorCode)
  {
    this.errorCode = errorCode;
  }

  public String getOperatorMessage()
  {
    return operatorMessage;
  }

  public void setOperatorMessage(String operatorMessage)
  {
    this.operatorMessage = operatorMessage;
  }

  public EPSCard getCard()
  {
    return card;
  }

  public void setCard(EPSCard card)
  {
    this.card = card;
  }

  public String getMiscellaneousData()
  {
    return miscellaneousData;
  }

  public void setMiscellaneousData(String miscellaneousData)
  {
    this.miscellaneousData = miscellaneousData;
  }

  public Map<String, String[]> getTexts()
  {
    return texts;
  }

  /**
   * Replaces the text block of the type.
   */
  public void setText(String[] lines, String type)
  {
    texts.put(type, lines);
  }

  /**
   * Adds the lines to the text block of the type.
   */
  public void appendText(String[] lines, String type)
  {
    String[] old = texts.getOrDefault(type, new String[0]);
    String[] joined = Arrays.copyOf(old, old.length + lines.length);
    System.arraycopy(lines, 0, joined, old.length, lines.length);
    texts.put(type, joined);
  }

  /**
   * The action of the request this is the result of.
   */
  public int getAction()
  {
    return action;
  }

  public void setAction(int action)
  {
    this.action = action;
  }

  public String getStan()
  {
    return stan;
  }

  public void setStan(String stan)
  {
    this.stan = stan;
  }

  public String getAcquirerTransactionReference()
  {
    return acquirerTransactionReference;
  }

  public void setAcquirerTransactionReference(String acquirerTransactionReference)
  {
    this.acquirerTransactionReference = acquirerTransactionReference;
  }
}
