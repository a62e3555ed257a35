/*
 * Fixed ad sizes, each a width and height pair.
 */
package ads;

public enum AdSize2
{
  BUNNER(320, 50),
  LARGE_BANNER(320, 100),
  MEDIUM_RECTANGLE(300, 250);
  
  public final int height;
  public final int width;
  
  /**
   * Width comes first, so MEDIUM_RECTANGLE(300, 250) is 300 wide and 250 high.
   */
  private AdSize2(int width, int height)
  {
    this.width = width;
    this.height = height;
  }
  
  public final int getHeight()
  {
    return this.height;
  }
  
  public final int getWidth()
  {
    return this.width;
  }
}
