/*
 * Checked exception carrying only an AdErrorType; no message or cause reaches Exception.
 */
package ads;

public class AdException
  extends Exception
{
  public AdErrorType errorType;
  
  public AdException(AdErrorType errorType)
  {
    this.errorType = errorType;
  }
  
  public final AdErrorType getErrorType()
  {
    return this.errorType;
  }
}
