/*
 * Holds a genre label and a count, with no behaviour.
 */
package app.karaoke.model;

public class Genre {
  public String label;
  public int count;
}
