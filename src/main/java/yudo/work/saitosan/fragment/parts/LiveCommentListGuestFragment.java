/*
 * Guest-side comment list whose only change is keeping comments hidden.
 */
package yudo.work.saitosan.fragment.parts;

import app.home.LiveCommentFragment;

public class LiveCommentListGuestFragment extends LiveCommentFragment {
	@Override
	public boolean shouldShowComments() {
		return false;
	}
}
