/*
 * Builds a message dialog with a title, optional icon, scrollable message and up to two buttons
 * through chained with-methods. Each setter stores its value and, once the views exist, applies it
 * to them at once; onCreateView calls every setter again to push the stored values into the new
 * views, so the setters may be called before or after showing. A button click only records which
 * button was pressed and dismisses, and onDismiss then runs the matching callback. When neither
 * button text is set, the positive button gets the OK text.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ad.listener.Callback;

import yudo.work.saitosan.R;

public class MessageDialog3 extends BaseDialog {
	public Callback negativeCallback, positiveCallback;
	public boolean negativeClicked, positiveClicked;
	public Button negativeButton, positiveButton;
	public TextView messageView;
	public ImageView iconView;
	public String title, message;
	public String negativeText, positiveText;
	public int iconResId;

	public MessageDialog3 withCancelable(boolean cancelable) {
		super.setCancelable(cancelable);

		return this;
	}

	public MessageDialog3 withIcon(int iconResId) {
		this.iconResId = iconResId;
		// Before onCreateView the views are null, so the value is only stored and applied later.
		if (this.iconView != null) {
			// A resource id of 0 or less, including the default 0, hides the icon.
			if (iconResId > 0) {
				this.iconView.setImageResource(iconResId);
				this.iconView.setVisibility(View.VISIBLE);
			} else {
				this.iconView.setVisibility(View.GONE);
			}
		}

		return this;
	}

	public MessageDialog3 withMessage(String message) {
		this.message = message;
		if (this.messageView != null) {
			this.messageView.setText(message);
		}

		return this;
	}

	public MessageDialog3 withNegativeCallback(Callback callback) {
		this.negativeCallback = callback;

		return this;
	}

	public MessageDialog3 withNegativeButton(String negativeText) {
		this.negativeText = negativeText;
		if (this.negativeButton != null) {
			// A null text hides the button instead of showing it empty.
			if (negativeText != null) {
				this.negativeButton.setVisibility(View.VISIBLE);
				this.negativeButton.setText(negativeText);
			} else {
				this.negativeButton.setVisibility(View.GONE);
			}
		}

		return this;
	}

	public MessageDialog3 withPositiveCallback(Callback callback) {
		this.positiveCallback = callback;

		return this;
	}

	public MessageDialog3 withPositiveButton(String positiveText) {
		this.positiveText = positiveText;
		if (this.positiveButton != null) {
			if (positiveText != null) {
				this.positiveButton.setVisibility(View.VISIBLE);
				this.positiveButton.setText(positiveText);
			} else {
				this.positiveButton.setVisibility(View.GONE);
			}
		}

		return this;
	}

	public MessageDialog3 withTitle(String title) {
		this.title = title;
		super.setTitleText(title);

		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.frame_common_dialog, container, false);
		LinearLayout bodyLayout = root.findViewById(R.id.Layout_Body);
		// Closeボタンを消す
		View closeButton= root.findViewById(R.id.Button_Close);
		if (closeButton != null) {
			closeButton.setVisibility(View.GONE);
		}
		// メッセージ枠追加
		View messageLayout = inflater.inflate(R.layout.dialog_common_message, null);
		bodyLayout.addView(messageLayout);
		// タイトル
		withTitle(title);
		// アイコン
		this.iconView = ((ImageView) messageLayout.findViewById(R.id.Image_Header));
		withIcon(iconResId);
		// メッセージ
		this.messageView = (TextView) messageLayout.findViewById(R.id.Text_Message);
		// Lets a long message scroll inside its TextView.
		this.messageView.setMovementMethod(new ScrollingMovementMethod());
		withMessage(message);

		// キャンセルボタン設定
		this.negativeButton = (Button) messageLayout.findViewById(R.id.Button_Negative);
		withNegativeButton(negativeText);
		this.negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				negativeClicked = true;
				dismiss();
			}
		});
		// ボタン文字列が指定されていないければ、OKを設定する
		if (this.negativeText == null && this.positiveText == null) {
			this.positiveText = getString(R.string.ok);
		}
		// OKボタン設定
		this.positiveButton = (Button) messageLayout.findViewById(R.id.Button_Positive);
		withPositiveButton(this.positiveText);
		this.positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				positiveClicked = true;
				dismiss();
			}
		});
		// クリック状態を初期化
		this.positiveClicked = false;
		this.negativeClicked = false;

		return root;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Each button sets only its own flag before dismissing, so dismissal by any other means
		// runs neither callback.
		if (this.positiveClicked && this.positiveCallback != null) {
			this.positiveCallback.call();
		}
		if (this.negativeClicked && this.negativeCallback != null) {
			this.negativeCallback.call();
		}
	}
}
