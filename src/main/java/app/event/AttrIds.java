package app.event;

// Attribute resource ids used for styled attribute lookups
public final class AttrIds {
	/**
	 * Styled lookups read values by array index, so keep this order.
	 */
	public static final int[] attrs = { 16842927, 2130969079, 2130969174 };
	public static final int[] legacyAttrs = { 16842931 };
}
