/*
 * RelativeLayout with the same height-based keyboard detection as the FrameLayout variant. Each
 * onMeasure compares the offered height with the current laid-out height and calls onKeyboardShown
 * when it shrank and onKeyboardHidden when it grew. There is no addListener here, so callers add
 * to the public listeners list directly.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * RelativeLayoutを継承したキーボード検知レイアウト<br/>
 * キーボードの開閉でハンドラを設けることで役には立つ
 */
public class KeyboardDetectorRelativeLayout extends RelativeLayout
{
    // リスナーの一覧
    public ArrayList<KeyboardListener> listeners = new ArrayList<KeyboardListener>();

    public KeyboardDetectorRelativeLayout(Context context, AttributeSet attr)
    {
        super(context, attr);
    }
    public KeyboardDetectorRelativeLayout(Context context, AttributeSet attr, int style)
    {
        super(context, attr, style);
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
        // Before the first layout getHeight returns 0, so the first positive measure reports
        // hidden. Repeated measures that still differ notify again each time.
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
