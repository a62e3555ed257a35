/*
 * One row of a message list, built either for the user's own messages or for the partner's. The
 * constructor picks the layout by the mine flag, finds the child views, underlines the action link
 * and hides the read marker. bindMessage then fills the views from a ChatMessage and calls
 * bindStatus for the chip area. Views missing from one of the layouts, such as statusImage (own
 * layout only), readText, actionText and tempOpenButton, stay null and are checked before use.
 * Click handlers come from the setter methods and from MessageListener, which is read at click
 * time.
 */
package app.ui2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.log.CommonUtils;

import app.model.ChatMessage;
import app.model.UserProfile;
import app.util.ChipListLoader;

import yudo.work.saitosan.R;
import yudo.work.saitosan.view.ChipsIconNumberView;

/**
 * メッセージ一覧の一行を表示するView.<br>
 *
 */
public class MessageView extends FrameLayout {
	public View rootView;
	public TextView nameText;
	public TextView readText;
	public TextView dateText;
	public TextView messageText;
	public Button presentButton;
	public Button openButton;
	public Button tempOpenButton;
	public ChipsIconNumberView chipsView;
	public ImageView statusImage;
	public TextView actionText;
	public Resources resources;
	/**
	 * Fixed at construction. It decides the layout and each own-versus-partner branch in binding.
	 */
	public boolean isSelf;	//自分自身ならtrue
	/**
	 * Supplies the chip definitions that bindStatus passes to chipsView.
	 */
	public ChipListLoader delegate;

	public MessageListener listener;

	public interface MessageListener {
		public void onActionClick(String url);
	}

	public MessageView(Context context, boolean mine, ChipListLoader delegate) {
		super(context);
		isSelf = mine;
		this.delegate = delegate;
		resources = context.getResources();

		if (isSelf) {
			rootView = LayoutInflater.from(context).inflate(R.layout.row_message_list_me, this);

			// Only the own-message layout has this image, so it stays null for partner rows.
			statusImage = (ImageView)rootView.findViewById(R.id.Image_Present_Status);
		}
		else {
			rootView = LayoutInflater.from(context).inflate(R.layout.row_message_list_partner, this);
		}

		this.nameText = (TextView)rootView.findViewById(R.id.Text_Name);
		this.readText = (TextView)rootView.findViewById(R.id.Text_Read);
		this.dateText = (TextView)rootView.findViewById(R.id.Text_Date);
		this.messageText = (TextView)rootView.findViewById(R.id.Text_Message);
		this.presentButton = (Button)rootView.findViewById(R.id.Button_Present);
		this.openButton = (Button)rootView.findViewById(R.id.Button_Open);
		this.tempOpenButton = (Button)rootView.findViewById(R.id.Button_TempOpen);
		this.chipsView = (ChipsIconNumberView)rootView.findViewById(R.id.ChipsNumberView);

		// アクションのデザイン調整.
		actionText = (TextView)rootView.findViewById(R.id.Text_Action);
		if (actionText != null) {
			actionText.setPaintFlags(actionText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			actionText.setText(getContext().getString(R.string.view_target));
		}

		//既読、未読の表示は初期状態では隠しておく
		if (readText != null) {
			// INVISIBLE keeps the space reserved, so the row does not shift when bindMessage
			// reveals the marker.
			readText.setVisibility(View.INVISIBLE);
		}
		
		//自分のメッセージ一覧のチップのデザインを変更する
		if (isSelf) {
			// ChipsNumberviewのアイコンデザインを変更
			chipsView.setChipIconResourceLayout(R.layout.view_chip_icon_count_small);
		}
	}

	/**
	 * open says whether the message body may be shown. readText, openButton and actionText get
	 * their visibility set again on each call, so a reused row takes on the state of the new
	 * message.
	 */
	public void bindMessage(String fromName, UserProfile user, ChatMessage message, boolean open) {
		if (message == null) return;

		// 自分のメッセージ一覧画面以外の場合は名前を表示
		if (!isSelf && user != null) {
			nameText.setText(user.getDisplayName(getResources()));
		}

		//メッセージ送信日
		dateText.setText(message.getCreatedAt());

		bindStatus(message);

		//相手が自分のメッセージを見たかどうかの文言
		if (readText != null) {
			readText.setVisibility(View.VISIBLE);

			//メッセージの既読、未読表示
			if (message.isVisible) {
				// isVisible marks that the partner has read the message: blue already-read text,
				// otherwise red unread text.
				readText.setText(R.string.message_already_read);
				readText.setTextColor(resources.getColor(R.color.text_blue_sub));
			}
			else {
				readText.setText(R.string.message_unread);
				readText.setTextColor(resources.getColor(R.color.text_meat_red));
			}
		}

		//メッセージを読むボタン
		if (open) {
			//HTML指定をする場合
			if (message.getHtml() != null) {
				// A null body shows as empty text. Opening also hides both open buttons.
				messageText.setText(Html.fromHtml(message.getHtml()));
				}

			else messageText.setText("");

			openButton.setVisibility(View.GONE);
			if (tempOpenButton != null) tempOpenButton.setVisibility(View.GONE);
		}
		else {
			// 自分のメッセージは相手から受取ったメッセージは処理を分け、自身のメッセージの場合は処理を分ける
			if (isSelf) {
				// 自分のメッセージの場合は普通に表示させる
				if (message.getHtml() != null) {
					messageText.setText(Html.fromHtml(message.getHtml()));
				}
				else {
					messageText.setText("");
				}
				
			} else {
				// 相手からのメッセージの場合はポイントを使用しないと読めない設定にする
				messageText.setText(R.string.message_use_point_to_read);
				// Partner messages that are not yet opened show a placeholder asking for points
				// and reveal tempOpenButton. This branch uses tempOpenButton without a null check,
				// so the partner layout must contain it.
				tempOpenButton.setVisibility(View.VISIBLE);
			}
			openButton.setVisibility(View.VISIBLE);
		}


		// アクションは、自分のメッセージも他人のメッセージも表示する.
		if (actionText != null) {
			// Captured as final so the click handler reports this message's URL. A listener set
			// after binding still receives it.
			final String appUrl = message.getAppUrl();

			if (CommonUtils.isNotEmpty(appUrl)) {
				actionText.setVisibility(View.VISIBLE);
				actionText.setText(getContext().getString(R.string.view_target));
				actionText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onActionClick(appUrl);
						}
					}
				});
			}
			else {
				actionText.setVisibility(View.GONE);
			}
		}
	}

	public final void bindStatus(ChatMessage message) {
		// Without chips, the chip view, present button and status image are all hidden and nothing
		// else is bound.
		if (message.hasChips() == false) {

			//チップがなければ非表示
			chipsView.setVisibility(View.GONE);
			presentButton.setVisibility(View.GONE);
			if (statusImage != null) statusImage.setVisibility(View.GONE);
			return;
		}

		//自分が送信者だった場合
		if (isSelf) {
			// The icon switches between two drawable resources, depending on whether the partner
			// has received the chips.
			if (statusImage != null) {
				// 受取済みかどうかでアイコンを切り替える
				statusImage.setImageResource(message.received ? 2131231852 : 2131231853);
				statusImage.setVisibility(View.VISIBLE);
			}
		}

		//自分が送信者か、チップが受取済みの場合
		if (isSelf || message.received) {
			// Chips are listed when the user is the sender or the partner's chips were already
			// received. Otherwise the present button is shown so the user can receive them.
			presentButton.setVisibility(View.GONE);
			chipsView.setVisibility(View.VISIBLE);

			chipsView.setChipDatas(delegate.getChips());
			chipsView.showCountItems(message.chips);
		}
		else {	//相手からでチップがゲットされてない場合
			chipsView.setVisibility(View.GONE);
			presentButton.setVisibility(View.VISIBLE);
		}
	}

	public void setOriginalLinkMovementMethod(LinkMovementMethod method){
		// Looks up the same view held in messageText, so link taps in HTML bodies go through the
		// given method.
		TextView textView = rootView.findViewById(R.id.Text_Message);
		textView.setMovementMethod(method);
	}

	public void setOnGetPresentButtonClick(View.OnClickListener clickListener) {
		presentButton.setOnClickListener(clickListener);
	}

	public void setOnOpenMessageButtonClick(View.OnClickListener clickListener) {
		openButton.setOnClickListener(clickListener);
	}

	public void setOnTempOpenButtonClick(View.OnClickListener clickListener) {
		if (tempOpenButton != null) {
			tempOpenButton.setOnClickListener(clickListener);
		}
	}

	/**
	 * Callback method, which gets fired when the window gains or loses focus.
	 * Invoked when the window gains/loses input focus.
	 * The focused view can change to another view, or to null (no view has focus).
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}

	public void setListener(MessageListener listener) {
		this.listener = listener;
	}
}
