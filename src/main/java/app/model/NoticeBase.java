package app.model;

/**
 * Base of the notice entries shown among the lives of a list (see Notice).
 */
public abstract class NoticeBase extends Live {

	/**
	 * Whether the entry is to be shown.
	 */
	public abstract boolean isVisible();
}
