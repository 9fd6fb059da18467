package valrorel.eft.interfaces;

/**
 * Stand-in for the EFT host framework's reference to an earlier transaction, taken from its
 * result.
 */
public class EPSOriginalTransaction
{

  private final int action;
  private final String stan;
  private final String acquirerTransactionReference;

  public EPSOriginalTransaction(EPSResult result)
  {
    action = result.getAction();
    stan = result.getStan();
    acquirerTransactionReference = result.getAcquirerTransactionReference();
  }

  public int getAction()
  {
    return action;
  }

  public String getStan()
  {
    return stan;
  }

  public String getAcquirerTransactionReference()
  {
    return acquirerTransactionReference;
  }
}
