package app.model;

import org.json.JSONObject;

/**
 * お知らせを表すクラス
 */
public class Notice extends NoticeBase {
	public String memo;

	public boolean read;

	public boolean alertable;

	public String title;

	/**
	 * Set by invalidate, when the owner has been blocked.
	 */
	public boolean blocked;

	/**
	 * 読んだことがあるか否か
	 */
	public boolean isRead() {
		return read;
	}

	/**
	 * 「お知らせ」アラートを表示すべきか否か
	 */
	public boolean needsAlert() {
		return alertable && !read;
	}

	/**
	 * 「読んだ」をマークする
	 */
	public void markRead() {
		read = true;
	}

	/**
	 * In use while it has an owner and has not been invalidated.
	 */
	public boolean isInUse() {
		return !blocked && owner != null;
	}

	public boolean isBlocked() {
		return blocked;
	}

	/**
	 * Marks the notice as blocked; it stays in the list.
	 */
	public void invalidate() {
		blocked = true;
	}

	/**
	 * A new notice starts unread and not alertable, so needsAlert stays false until alertable is
	 * set.
	 */
	public Notice( ) {
		super();
		this.read = false;
		this.alertable = false;
	}

	/**
	 * A special slot's live also carries its title.
	 */
	@Override
	public void readFrom(JSONObject json) {
		super.readFrom(json);
		title = json.optString("title");
	}

	@Override
	public boolean isVisible() {
		return true;
	}
}
