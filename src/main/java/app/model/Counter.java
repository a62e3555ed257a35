/*
 * Pairs a count with a timestamp. The one-argument constructor sets only the count and leaves
 * timestamp at 0.
 */
package app.model;

public class Counter {
	public long timestamp;
	public int count;

	public Counter()
	{
	}

	public Counter(int count)
	{
		this.count = count;
	}
}
