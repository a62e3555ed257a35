/*
 * Plain holder for a title, a subtitle and body text. It has no behavior.
 */
package app.model;

public class Label {
	public String title;
	public String subtitle;
	public String text;
}
