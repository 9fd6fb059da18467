/*
 * Mutable request bean; getMiscellaneousData(key) splits the miscellaneous data at ';' and returns
 * the rest of the first pair beginning with key=, so 'a=1;b=2' with key b gives '2', and an absent
 * key or null data gives null.
 */
package valrorel.eft.interfaces;

import java.math.BigDecimal;
import java.util.List;

/**
 * Stand-in for the EFT host framework's request. Actions: 1 payment, 2 refund, 3 reversal, 5
 * authorisation, 14 repeat last message.
 */
public class EPSRequest
{

  /**
   * A sale item.
   */
  public record Product(String code, BigDecimal amount)
  {
  }

  private int action;
  private BigDecimal value;
  private String currency;
  private int transactionNumber;
  private String clerkID;
  private EPSCard card;
  private List<Product> products;
  private EPSOriginalTransaction originalTransaction;
  private String miscellaneousData;

  public EPSRequest(int action)
  {
    this.action = action;
  }

  public int getAction()
  {
    return action;
  }

  public void setAction(int action)
  {
    this.action = action;
  }

  public BigDecimal getValue()
  {
    return value;
  }

  public void setValue(BigDecimal value)
  {
    this.value = value;
  }

  public String getCurrency()
  {
    return currency;
  }

  public void setCurrency(String currency)
  {
    this.currency = currency;
  }

  public int getTransactionNumber()
  {
    return transactionNumber;
  }

  public void setTransactionNumber(int transactionNumber)
  {
    this.transactionNumber = transactionNumber;
  }

  public String getClerkID()
  {
    return clerkID;
  }

  public void setClerkID(String clerkID)
  {
    this.clerkID = clerkID;
  }

  public EPSCard getCard()
  {
    return card;
  }

  public void setCard(EPSCard card)
  {
    this.card = card;
  }

  public List<Product> getProducts()
  {
    return products;
  }

  public void setProducts(List<Product> products)
  {
    this.products = products;
  }

  public EPSOriginalTransaction getOriginalTransaction()
  {
    return originalTransaction;
  }

  public void setOriginalTransaction(EPSOriginalTransaction originalTransaction)
  {
    this.originalTransaction = originalTransaction;
  }

  /**
   * key=value pairs separated by ';'.
   */
  public String getMiscellaneousData()
  {
    return miscellaneousData;
  }

  public void setMiscellaneousData(String miscellaneousData)
  {
    this.miscellaneousData = miscellaneousData;
  }

  /**
   * The value of one key of the miscellaneous data, or null.
   */
  public String getMiscellaneousData(String key)
  {
    if (miscellaneousData != null) {
      for (String pair : miscellaneousData.split(";")) {
        if (pair.startsWith(key + "=")) {
          return pair.substring(key.length() + 1);
        }
      }
    }
    return null;
  }
}
