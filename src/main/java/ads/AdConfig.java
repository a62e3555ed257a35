/*
 * Constant defaults: boxed true and false, AUTO orientation, and two off flags that both alias
 * FALSE_VALUE.
 */
package ads;

public final class AdConfig
{
  public static final Boolean FALSE_VALUE = Boolean.valueOf(false);
  public static final Orientation DEFAULT_ORIENTATION = Orientation.AUTO;
  public static final Boolean DEFAULT_OFF = FALSE_VALUE;
  public static final Boolean INITIAL_OFF = DEFAULT_OFF;
  public static final Boolean TRUE_VALUE = Boolean.valueOf(true);
}
