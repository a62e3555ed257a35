/*
 * Shows one timeline post with its comment thread, and lets the user post comments or act on a
 * comment: delete their own, or view the profile of, report or block its author. Setting postId,
 * through setPostId or onCreateView, starts loadPostDetail, whose success binds the post and calls
 * reloadComments. Older pages load when the list is scrolled to its top after loadMoreEnabled is
 * set. The four network calls share the inherited pendingRequest slot, so a call started while
 * another is pending is dropped silently. Count changes go through updateCommentCount, which
 * rebinds the post view and stores the new count in prefs.
 */
package yudo.work.saitosan.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import app.log.CommonUtils;

import app.net.JsonClient;

import app.model.TimelineShout;
import app.model.TimelineReaction;
import j.a.f.g.paging.OffsetPaging;
import app.dialog.CloudAlertDialog;
import app.fragment.live.TimelinePostBaseFragment;
import app.ui.LineLimitWatcher;
import app.util.RateLimiter;

import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.ReportActivity;
import yudo.work.saitosan.adapter.TimelinePostDetailAdapter;
import yudo.work.saitosan.view.RowTimelinePostView;

/**
 * Listens to its own ListView: scroll events drive paging of older comments and long clicks open
 * the comment menu.
 */
public class TimelinePostFragment extends TimelinePostBaseFragment
implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener {

	public EditText commentEditText;
	public ImageButton sendButton;

	public ListView listView;
	public View arrowView;
	public RowTimelinePostView postView;

	/**
	 * Holds the paging state with the largest offset seen so far; loadComments replaces it only
	 * when a response carries a larger offset.
	 */
	public OffsetPaging pagination;
	public TimelinePostDetailAdapter commentAdapter;
	/**
	 * Stays false until 200 ms after a scroll-to-bottom load, so onScroll does not request older
	 * pages while the list still sits at position 0 before the jump to the last row.
	 */
	public boolean loadMoreEnabled;
	public TimelineReaction post;
	/**
	 * Zero means no post yet; loadComments and loadPostDetail return early while it is zero.
	 */
	public int postId;

	public void confirmDeleteComment(final TimelineShout comment) {
		// Only comments written by the logged-in user can be deleted; anything else returns
		// without a dialog.
		if (comment == null || comment.user == null || !comment.user.id.equals(app.getLoginUserId())) {
			return;
		}
		CloudAlertDialog dialog = CloudAlertDialog.configure(new CloudAlertDialog(), null, getString(R.string.timeline_delete_comment_confirm), getString(R.string.yes), getString(R.string.no));
		dialog.setPositiveListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The shout's postId field is what gets sent as comment_id and later removed from
				// the adapter.
				requestDeleteComment(comment.postId);
			}

		});
		dialog.show(getFragmentManager(), null);
	}

	public final void requestDeleteComment(final int commentId) {
		// One request at a time: a delete tapped while another call is pending is ignored.
		if (pendingRequest != null) {
			return;
		}
		setProgressVisibility(View.VISIBLE);
		pendingRequest = app.getApiClient().newApiCall(handler, "timeline_comment_delete");
		pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
			@Override
			public void onError() {
				pendingRequest = null;
				setProgressVisibility(View.GONE);
				showNetworkErrorDialog(null);
			}

			@Override
			public void onFailure(JSONObject json) {
				// Server-side failures show the server's message.
				pendingRequest = null;
				setProgressVisibility(View.GONE);
				createDialogFromJson(json);
			}

			@Override
			public void onSuccess(JSONObject json) {
				pendingRequest = null;
				setProgressVisibility(View.GONE);
				showOkDialog(getString(R.string.timeline_delete_comment_success));
				// The comment is removed locally instead of reloading the thread, and the post's
				// count drops by one.
				commentAdapter.removePost(commentId);
				commentAdapter.notifyDataSetChanged();
				updateCommentCount(-1);
			}

			@Override
			public void onCancel() {
				pendingRequest = null;
			}

		});
		pendingRequest.putInt("comment_id", commentId);
		pendingRequest.execute(false);
	}

	public void showCommentMenu(final TimelineShout comment) {
		if (comment == null || comment.user == null) {
			return;
		}
		// Comments whose user id equals "1" get no menu at all.
		if (comment.user.id.compareTo("1") == 0) {
			return;
		}
		// The item order here must match the indexes in handleOwnCommentAction and
		// handleCommentAction: delete/cancel for one's own comments, profile/report/block/cancel
		// for others.
		if (comment.user.id.equals(app.getLoginUserId())) {
			final String[] items = {
				getString(R.string.do_delete),
				getString(R.string.cancel)
			};
			final Context context = new ContextThemeWrapper(getActivity(), R.style.CommentActionsDialogTheme);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(comment.user.displayName(getResources()));
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handleOwnCommentAction(which, comment);
				}

			});
			builder.create().show();
		} else {
			final String[] items = {
				getString(R.string.ac_comment_show_profile),
				getString(R.string.report_start),
				getString(R.string.block_start),
				getString(R.string.cancel)
			};
			final Context context = new ContextThemeWrapper(getActivity(), R.style.CommentActionsDialogTheme);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(comment.user.displayName(getResources()));
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handleCommentAction(which, comment);
				}

			});
			builder.create().show();
		}
	}

	public final void handleOwnCommentAction(int which, TimelineShout comment) {
		// Index 0 is delete; index 1 is cancel and does nothing.
		switch (which) {
			case 0:
				confirmDeleteComment(comment);
				break;
			case 1:
				break;
		}
	}

	public final void handleCommentAction(int which, TimelineShout comment) {
		// Index 3 (cancel) matches no case and does nothing.
		switch (which) {
			case 0:
				onUserClick(comment.user);
				break;
			case 1:
				startActivity(ReportActivity.createProfileReportIntent(getActivity(), comment.user.id));
				break;
			case 2:
				confirmBlockPerson(comment.user);
				break;
		}
	}

	public final void postComment(final String content) {
		if (pendingRequest != null) {
			return;
		}
		// The send button stays disabled until the call ends, which blocks double sends; error,
		// failure and success re-enable it.
		sendButton.setEnabled(false);
		setProgressVisibility(View.VISIBLE);
		pendingRequest = app.getApiClient().newApiCall(handler, "timeline_post_comment");
		pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
			@Override
			public void onError() {
				pendingRequest = null;
				sendButton.setEnabled(true);
				setProgressVisibility(View.GONE);
				showNetworkErrorDialog(null);
			}

			@Override
			public void onFailure(JSONObject json) {
				pendingRequest = null;
				sendButton.setEnabled(true);
				setProgressVisibility(View.GONE);
				createDialogFromJson(json);
			}

			@Override
			public void onSuccess(JSONObject json) {
				pendingRequest = null;
				commentEditText.getText().clear();
				sendButton.setEnabled(true);
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);
				}
				updateCommentCount(1);
				// Recording the sent text lets trySendComment reject an identical repeat and
				// enforce the rate limit for this post.
				RateLimiter limiter = RateLimiter.getInstance();
				limiter.record(postId, content);
				// pendingRequest was cleared above, so this reload is not dropped by the
				// pending-call guard.
				reloadComments();
			}

			@Override
			public void onCancel() {
				pendingRequest = null;
			}

		});
		pendingRequest.putInt("post_id", postId);
		pendingRequest.putString("content", content);
		pendingRequest.execute(false);
	}

	public final void reloadComments() {
		// Reloads from offset 0 and jumps to the newest comment at the bottom.
		loadComments(0, true);
	}

	public final void loadComments(int offset, boolean scrollToBottom) {
		if (pendingRequest != null) {
			return;
		}
		if (postId == 0) {
			return;
		}
		setProgressVisibility(View.VISIBLE);
		pendingRequest = app.getApiClient().newApiCall(handler, "timeline_post_comments");
		pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
			@Override
			public void onError() {
				pendingRequest = null;
				setProgressVisibility(View.GONE);
				showNetworkErrorDialog(null);
			}

			@Override
			public void onFailure(JSONObject json) {
				// Server failures are handled exactly like network errors.
				onError();
			}

			@Override
			public void onSuccess(JSONObject json) {
				pendingRequest = null;
				setProgressVisibility(View.GONE);
				JSONObject data = json.optJSONObject("data");
				OffsetPaging newPagination = new OffsetPaging(data.optJSONObject("pagination"));
				// A reload from offset 0 must not rewind paging: with stored offset 20 and a
				// response at offset 0, the stored state is kept.
				if (pagination == null || pagination.offset < newPagination.offset) {
					pagination = newPagination;
				}
				// The first visible row, the current item count and that row's bottom edge are
				// captured before adding items so the viewport can be restored afterwards.
				int firstIndex = listView.getFirstVisiblePosition();
				int count = commentAdapter.getCount();
				View firstView = listView.getChildAt(0);
				int top = (firstView == null) ? 0 : firstView.getBottom();
				commentAdapter.addPostsFromJson(data.optJSONArray("comments"));
				commentAdapter.notifyDataSetChanged();
				if (commentAdapter.getCount() > 0) {
					arrowView.setVisibility(View.VISIBLE);
					if (scrollToBottom) {
						// Jumps to the last row; loadMoreEnabled is turned on only after the delay
						// so this jump is not read as reaching the top.
						listView.setSelection(commentAdapter.getCount() - 1);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								loadMoreEnabled = true;
							}
						}, 200);
					} else {
						// If older rows are inserted ahead of the existing ones, this keeps the
						// view still: firstIndex 0, count 20 and 20 new rows give 0 + 40 - 20 + 1
						// = 21, placed at the old first row's bottom, where old row 1 used to sit.
						listView.setSelectionFromTop(firstIndex + commentAdapter.getCount() - count + 1, top);
					}
				}
			}

			@Override
			public void onCancel() {
				pendingRequest = null;
			}

		});
		pendingRequest.putInt("post_id", postId);
		pendingRequest.putInt("offset", offset);
		pendingRequest.execute(false);
	}

	public final void loadMoreComments() {
		// Without paging state or with no next page, nothing is requested.
		if (pagination == null || !pagination.hasNext) {
			return;
		}
		loadComments(pagination.endOffset(), false);
	}

	public final void loadPostDetail() {
		if (pendingRequest != null) {
			return;
		}
		// The adapter is created in onCreateView, so setPostId before the view exists only stores
		// the id and onCreateView performs the load.
		if (postId == 0 || commentAdapter == null) {
			return;
		}
		setProgressVisibility(View.VISIBLE);
		pendingRequest = app.getApiClient().newApiCall(handler, "timeline_post_detail");
		pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
			@Override
			public void onError() {
				pendingRequest = null;
				setProgressVisibility(View.GONE);
				showError(getString(R.string.network_error_common_message));
			}

			@Override
			public void onFailure(JSONObject json) {
				pendingRequest = null;
				setProgressVisibility(View.GONE);
				String reason = json.optString("reason", null);
				// A reason containing DATA_NOT_FOUND gets its own message; every other failure
				// shows the generic network message.
				if (reason != null && reason.contains("DATA_NOT_FOUND")) {
					showError(getString(R.string.error_data_not_found));
				} else {
					showError(getString(R.string.network_error_common_message));
				}
			}

			@Override
			public void onSuccess(JSONObject json) {
				pendingRequest = null;
				JSONObject data = json.optJSONObject("data");
				post = new TimelineReaction(data.optJSONObject("post"));
				// The post view is bound and shown only here, after the first successful detail
				// load; comments are fetched afterwards.
				postView.bind(0, post);
				postView.setVisibility(View.VISIBLE);
				postView.setEnableExpand(true);
				postView.setExpandContent(true);
				reloadComments();
			}

			@Override
			public void onCancel() {
				pendingRequest = null;
			}

			// Used for every detail-load error: the OK dialog is passed to finishOnDismiss.
			public final void showError(String message) {
				CloudAlertDialog dialog = showOkDialog(message);
				finishOnDismiss(dialog);
			}

		});
		pendingRequest.putInt("post_id", postId);
		pendingRequest.execute(false);
	}

	@Override
	public void onBlockSuccess(int userId) {
		// Skipped once the fragment is detached, since the adapter and views are used below.
		if (!isAdded()) {
			return;
		}
		super.onBlockSuccess(userId);
		// The count of removed comments is subtracted from the post: three removed comments give
		// updateCommentCount(-3).
		int decreaseCount = commentAdapter.removePostsByUser(userId);
		commentAdapter.notifyDataSetChanged();
		updateCommentCount(-decreaseCount);
	}

	@Override
	public void onUserBlocked(String userId) {
		super.onUserBlocked(userId);
		// Comments by a blocked user stay in the list and are only flagged in the adapter.
		commentAdapter.updateUserFlag(userId, true);
	}

	public final void trySendComment() {
		// Accounts without an email cannot comment; the dialog explains why.
		if (!app.getLoginUser().hasEmail) {
			showOkDialog(getString(R.string.need_confirm_email));
			return;
		}
		// Trimmed first, so text made only of whitespace counts as empty.
		String content = commentEditText.getText().toString().trim();
		if (CommonUtils.isEmpty(content)) {
			Toast.makeText(getActivity(), getString(R.string.timeline_send_nothing), Toast.LENGTH_SHORT).show();
			return;
		}
		RateLimiter limiter = RateLimiter.getInstance();
		// An identical text for the same post is rejected before the rate check is reached.
		if (limiter.matches(postId, content)) {
			showOkDialog(getString(R.string.timeline_same_content));
			return;
		}
		if (!limiter.isAllowed(postId)) {
			showOkDialog(getString(R.string.timeline_too_many_request));
			return;
		}
		postComment(content);
	}

	public void setPostId(int id) {
		postId = id;
		loadPostDetail();
	}

	public void updateCommentCount(int delta) {
		if (post != null) {
			// No-op before the post has loaded; otherwise the count is saved as "postId:count",
			// for example "42:5" for post 42 with five comments.
			post.commentCount += delta;
			postView.bind(0, post);
			prefs.edit().putString("KEY_TIMELINE_UPDATE_COMMENTS", post.postId +":"+ post.commentCount).apply();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_timeline_post, container, false);
		postView = (RowTimelinePostView)rootView.findViewById(R.id.View_TimelinePost);
		// The post view and arrow stay invisible until the detail and comments arrive.
		postView.setVisibility(View.INVISIBLE);
		arrowView = rootView.findViewById(R.id.Image_Arrow);
		arrowView.setVisibility(View.INVISIBLE);

		commentAdapter = new TimelinePostDetailAdapter(getActivity());
		commentAdapter.setApp(app);
		listView = (ListView)rootView.findViewById(R.id.List_View);
		listView.setOnScrollListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setAdapter(commentAdapter);

		commentEditText = (EditText)rootView.findViewById(R.id.EditText_Comment);
		commentEditText.addTextChangedListener(new LineLimitWatcher(commentEditText));
		sendButton = (ImageButton)rootView.findViewById(R.id.Button_Send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				trySendComment();
			}
		});

		// Reset so a recreated view does not page until its first scroll-to-bottom load finishes.
		loadMoreEnabled = false;
		loadPostDetail();
		return rootView;
	}

	@Override
	public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
		if (commentAdapter.getCount() <= 0) {
			return;
		}
		if (loadMoreEnabled) {
			// Reaching the top row (first visible position 0) is what requests the next, older
			// page.
			if (first == 0) {
				loadMoreComments();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// ignore
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning true consumes the long click.
		showCommentMenu((TimelineShout)commentAdapter.getItem(position));
		return true;
	}
}
