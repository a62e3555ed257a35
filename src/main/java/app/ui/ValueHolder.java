/*
 * Mutable box for a single value, where null means no value is set.
 */
package app.ui;

public class ValueHolder<T> {
	public T value;

	public ValueHolder()
	{
		value = null;
	}

	public boolean hasValue() { return value != null; }

	public void setValue(T newVal)
	{
		value = newVal;
	}

	public T getValue()
	{
		return value;
	}

	public T getValueOr(T defaultValue)
	{
		// A stored null counts as no value, so the default is returned.
		return hasValue() ? value : defaultValue;
	}
}
