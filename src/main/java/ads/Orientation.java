/*
 * Orientation choices; AdConfig uses AUTO as its default.
 */
package ads;

public enum Orientation
{
  AUTO,  PORTRAIT,  LANDSCAPE;
}
