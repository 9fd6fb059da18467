package valrorel.eft.interfaces;

/**
 * Stand-in for the EFT host framework's card: masked PAN and token.
 */
public class EPSCard
{

  private final String maskedPAN;
  private String token;

  public EPSCard(String maskedPAN, String token)
  {
    this.maskedPAN = maskedPAN;
    this.token = token;
  }

  public String getMaskedPAN()
  {
    return maskedPAN;
  }

  public String getToken()
  {
    return token;
  }

  public void setToken(String token)
  {
    this.token = token;
  }
}
