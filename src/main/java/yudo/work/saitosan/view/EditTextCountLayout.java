/*
 * Shows how many characters remain in a child EditText by writing the count into a sibling
 * TextView. The children are found on the first layout pass. At that point the EditText's length
 * limit is read from its LengthFilter and this layout registers as its TextWatcher, so every later
 * text change recalculates the remaining count. Without a length limit, the count text is never
 * written.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

/**
 * EditTextの文字数をカウントし、残り文字数を表示する
 * ・子EditText
 * ・子TextView
 * を１つずつ必ず持つLayout
 */
public class EditTextCountLayout extends FrameLayout implements TextWatcher {
    public EditText editText;
    public TextView countText;
    public int maxLength;

    public EditTextCountLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextCountLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //EditTextから最大文字数制限を読む
    public final int readMaxLength(EditText text) {
        // Returns the limit of the first LengthFilter whose private mMax field can be read by
        // reflection. A failed read prints the trace and the search continues; no match yields 0.
        InputFilter[] filters = text.getFilters();
        for (InputFilter f : filters) {
            if (f instanceof InputFilter.LengthFilter) {
                try {
                    Class<?> c = f.getClass();
                    Field field = c.getDeclaredField("mMax");
                    field.setAccessible(true);
                    int maxLength = field.getInt(f);
                    return maxLength;
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        this.updateCount();
    }

    public final void updateCount() {
        // A limit of 0 or below means no usable LengthFilter was found, so the count text is left
        // as it is.
        if (this.maxLength <= 0) {
            return;
        }

        if (this.countText == null || this.editText == null) {
            return;
        }

        int len = this.editText.getText().toString().length();
        // Example: a limit of 140 with 25 characters typed shows 115.
        int remain = this.maxLength - len;

        this.countText.setText(String.valueOf(remain));
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Children are looked up only once; later layout passes skip this, so views added
        // afterwards are not picked up.
        if (this.editText != null) {
            return;
        }

        int count = this.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = this.getChildAt(i);

            // EditText is itself a TextView, so it has to be tested first. Any other TextView
            // becomes the count view, and if there are several, the last one found is used.
            if (child instanceof EditText) {
                this.editText = (EditText) child;
                this.maxLength = readMaxLength(this.editText);
                this.editText.addTextChangedListener(this);
            } else if (child instanceof TextView) {
                this.countText = (TextView)child;
            }
        }

        // Fills in the initial count for any text already present before the watcher was attached.
        updateCount();
    }
}
