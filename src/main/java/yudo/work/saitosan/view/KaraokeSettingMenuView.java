/*
 * Karaoke live settings menu that inflates its layout into itself, forwards the user list, name
 * toggle, share and volume button taps to a MenuListener, and drives one info text line.
 * showMessage is the single entry point for text: it stops any pending fade or delayed hint, shows
 * the text at full opacity and, for temporary messages, posts hideRunnable after 1500 ms.
 * hideRunnable fades the text out over 300 ms. When the fade ends and isInfoVisible holds, the
 * text is hidden and closeHintRunnable restores the lasting close hint 500 ms later. initViews
 * fills the view fields, so it must run before any other method.
 */
package yudo.work.saitosan.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import yudo.work.saitosan.R;

/**
 * カラオケライブ設定メニュー
 */
public class KaraokeSettingMenuView extends FrameLayout
{
    // 変数系
    public ViewGroup chipsRoot;
    public TextView infoText;
    public ImageView nameButton;
    /**
     * Receives button taps. It may stay null, and then each tap is dropped by the null checks.
     */
    public MenuListener listener;

    // コンストラクタ
    public KaraokeSettingMenuView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        initViews(context);
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public KaraokeSettingMenuView(Context context, AttributeSet attributeSet, int defStyle)
    {
        super(context, attributeSet, defStyle);
        initViews(context);
    }

    // 隠す
    public void hide() { setVisibility(GONE); }

    // 遅延処理系
    public Runnable hideRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            fadeOutInfo();
        }
    };
    public Runnable closeHintRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            showMessage(getContext().getString(R.string.karaoke_setting_close_hint), false);
        }
    };

    // 情報テキストをフェードアウトし、表示中なら閉じ方のヒントに戻す
    public final void fadeOutInfo()
    {
        // The fade leaves alpha at 0, which is why showMessage sets it back to 1 before showing
        // new text.
        infoText.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // When the menu itself has been hidden, neither step runs: the text stays in place
                // at alpha 0 and no hint is scheduled.
                if (isInfoVisible())
                {
                    infoText.setVisibility(GONE);
                    infoText.postDelayed(closeHintRunnable, 500);
                }
            }
        });
    }
    // メソッド系
    public final void initViews(Context context)
    {
        // inflate attaches the layout to this view, so the lookups below search this view's own
        // tree.
        View view = inflate(context, R.layout.view_karaoke_setting_menu, this);

        this.chipsRoot = (ViewGroup) view.findViewById(R.id.Layout_Chips_Root);

        this.infoText = (TextView) view.findViewById(R.id.Text_Info);
        // The info text starts hidden until showWithHint or showMessage makes it visible.
        this.infoText.setVisibility(GONE);

        // イベント系
        view.findViewById(R.id.Button_UserList).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (listener == null) return;

                listener.onUserList();
            }
        });
        this.nameButton = (ImageView) view.findViewById(R.id.Image_Name_Button);
        this.nameButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (listener == null) return;

                listener.onNameToggle();
            }
        });
        view.findViewById(R.id.Button_Share).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Share and volume go through the dispatch methods, which apply the same null
                // check as the other two buttons and can also be called from code.
                dispatchShare();
            }
        });
        view.findViewById(R.id.Button_Volume).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dispatchVolume();
            }
        });
    }
    public boolean isInfoVisible()
    {
        // Reports this menu's own visibility, not the info text's.
        return getVisibility() == VISIBLE;
    }
    public final void dispatchShare()
    {
        if (listener == null) return;

        listener.onShare();
    }
    public final void dispatchVolume()
    {
        if (listener == null) return;

        listener.onVolume();
    }
    public interface MenuListener
    {
        public void onUserList();
        public void onNameToggle();
        public void onShare();
        public void onVolume();
    }

    /**
     * isHidden picks one of two fixed icons for the name button. With showHint true the matching
     * string is also shown as a temporary message, and with false only the icon changes.
     */
    public void setNameHidden(boolean isHidden, boolean showHint)
    {
        if (isHidden)
        {
            this.nameButton.setImageResource(2131232104);
            if (showHint)
            {
                showTemporaryMessage(getContext().getString(R.string.karaoke_setting_hide_name_off));
            }
        }
        else
        {
            this.nameButton.setImageResource(2131232105);
            if (showHint)
            {
                showTemporaryMessage(getContext().getString(R.string.karaoke_setting_hide_name_on));
            }
        }
    }

    public void showWithHint()
    {
        setVisibility(VISIBLE);
        // The close hint is shown with tmp false, so it stays until another message replaces it.
        showMessage(getContext().getString(R.string.karaoke_setting_close_hint), false);
    }

    public final void showTemporaryMessage(String message)
    {
        showMessage(message, true);
    }
    public final void showMessage(String message, boolean tmp)
    {
        // Cancelling the fade comes first so that anything its end listener does, hiding the text
        // or posting the close hint, is undone by the steps that follow.
        this.infoText.animate().cancel();
        // Both pending runnables are dropped so an earlier temporary message cannot hide or
        // replace this one.
        this.infoText.removeCallbacks(hideRunnable);
        this.infoText.removeCallbacks(closeHintRunnable);
        this.infoText.clearAnimation();
        // A finished or cancelled fade leaves alpha at 0, so without this reset the new text would
        // stay invisible.
        this.infoText.setAlpha(1.0f);
        this.infoText.setVisibility(VISIBLE);
        this.infoText.setText(message);

        if (tmp)
        {
            // Only temporary messages schedule the fade. Calling again within 1500 ms restarts
            // this timer, because the old callback was removed above.
            this.infoText.postDelayed(hideRunnable, 1500);
        }
    }
    public void setListener(MenuListener listener)
    {
        this.listener = listener;
    }
}
