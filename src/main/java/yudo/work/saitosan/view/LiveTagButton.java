/*
 * Button that applies the tag look in every constructor: 12 dip text, the text_blue_dark color,
 * the button_live_genre background, and padding given in dp and scaled by screen density.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatButton;

import yudo.work.saitosan.R;

/**
 * タグボタン
 */
public class LiveTagButton extends AppCompatButton
{
    // コンストラクタ
    public LiveTagButton(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        applyStyle();
    }
    public LiveTagButton(Context context, AttributeSet attributeSet, int defStyle)
    {
        super(context, attributeSet, defStyle);
        applyStyle();
    }
    public LiveTagButton(Context context)
    {
        super(context);
        applyStyle();
    }

    // メソッド系
    public final void applyStyle()
    {
        float density = getResources().getDisplayMetrics().density;
        // At density 2 the padding is 18 px left and right, 12 px top and 16 px bottom.
        int p9 = Math.round(9.0f * density);
        int p6 = Math.round(6.0f * density);
        int p8 = Math.round(8.0f * density);

        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
        setTextColor(getResources().getColor(R.color.text_blue_dark));
        setBackgroundResource(R.drawable.button_live_genre);
        setPadding(p9, p6, p9, p8);
    }
}
