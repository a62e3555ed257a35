package app.model;

/**
 * お知らせを表すクラス
 */
public class Notice extends NoticeBase {
	public String memo;

	public boolean read;

	public boolean alertable;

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
	 * A new notice starts unread and not alertable, so needsAlert stays false until alertable is
	 * set.
	 */
	public Notice( ) {
		super();
		this.read = false;
		this.alertable = false;
	}

	@Override
	public boolean isVisible() {
		return true;
	}
}
