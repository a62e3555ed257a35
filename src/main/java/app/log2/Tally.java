/*
 * Holds two int counters, both starting at zero, that reset() sets back to zero together.
 */
package app.log2;

public class Tally {
	public int first = 0;
	public int second = 0;
	public void reset(){
		first = 0;
		second = 0;
	}
}
