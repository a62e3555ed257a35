/*
 * FrameLayout that infers keyboard show and hide from height changes during measuring and notifies
 * each registered KeyboardListener. Each onMeasure compares the height offered now with the height
 * from the last layout. A smaller height means shown, a larger one means hidden, and an equal one
 * sends no call.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * FrameLayoutを継承したキーボード検知レイアウト<br/>
 * キーボードの開閉でハンドラを設けることで役には立つ
 */
public class KeyboardDetectorFrameLayout extends FrameLayout
{
    // リスナーの一覧
    public ArrayList<KeyboardListener> listeners = new ArrayList<KeyboardListener>();

    public KeyboardDetectorFrameLayout(Context context, AttributeSet attr)
    {
        super(context, attr);
    }
    public KeyboardDetectorFrameLayout(Context context, AttributeSet attr, int style)
    {
        super(context, attr, style);
    }

    // リスナーを追加する
    public void addListener(KeyboardListener keyboardListener)
    {
        // Listeners are never removed and duplicates are kept, so one added twice is called twice.
        listeners.add(keyboardListener);
    }

    // キーボードを閉じた
    public final void notifyKeyboardHidden()
    {
        for (KeyboardListener keyboardListener : listeners)
        {
            keyboardListener.onKeyboardHidden();
        }
    }

    // キーボードを開いた
    public final void notifyKeyboardShown()
    {
        for (KeyboardListener keyboardListener : listeners)
        {
            keyboardListener.onKeyboardShown();
        }
    }

    // 高さの変化でキーボードの開閉を判定する
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int proposedHeight = MeasureSpec.getSize(heightMeasureSpec);
        // getHeight is 0 before the first layout, so the first measure with a positive height
        // reports hidden. A notice is sent on every measure pass that differs, not once per
        // change.
        final int actualHeight = getHeight();
        if (actualHeight > proposedHeight){
            notifyKeyboardShown();
        } else if ( actualHeight < proposedHeight){
            notifyKeyboardHidden();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // リスナー用のインターフェース
    public interface KeyboardListener
    {
        public void onKeyboardShown();
        public void onKeyboardHidden();
    }
}
