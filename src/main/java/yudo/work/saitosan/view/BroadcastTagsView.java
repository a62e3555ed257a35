/*
 * Lays out tag names as small text labels that flow left to right and wrap onto new lines. setTags
 * replaces the whole set while addTags appends to it, and both build each label through
 * createTagView and record it in tagViews as well as adding it as a child. Public tags come first,
 * then private tags, and the two differ only in their background drawable.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;

import yudo.work.saitosan.R;

public class BroadcastTagsView extends FlexboxLayout {

    /**
     * Mirrors the labels added by addTags; setTags clears it together with the children so the two
     * stay in step.
     */
    public ArrayList<View> tagViews;

    public BroadcastTagsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BroadcastTagsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public final TextView createTagView(String tagName, int leftRightMargin, int topBottomMargin) {
        TextView tagView = new TextView(getContext());
        tagView.setText(tagName);
        tagView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        tagView.setTextColor(getResources().getColor(R.color.text_blue_dark));
        FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
        // Margins go only on the right and bottom, which leaves a gap after each label and below
        // each row and none before the first.
        layoutParams.setMargins(0, 0, leftRightMargin, topBottomMargin);
        tagView.setLayoutParams(layoutParams);
        return tagView;
    }

    public final void init() {
        tagViews = new ArrayList<>();
        setFlexDirection(FlexDirection.ROW);
        setFlexWrap(FlexWrap.WRAP);
    }

    public final void addTags(ArrayList<String> tags, ArrayList<String> privateTags) {
        float density = getResources().getDisplayMetrics().density;
        // 3 dp converted to pixels and rounded; at density 1.5 this is 4.5, which rounds to 5 px.
        int leftRightMargin = Math.round(3.0f * density);
        int topBottomMargin = Math.round(3.0f * density);

        // Ids count up from 10 across both lists, so two public tags and one private tag get 10,
        // 11 and 12; each call restarts at 10, so calling addTags twice repeats ids.
        int generatedId = 10;
        // A null list is skipped, so either list may be null.
        if (tags != null) {
            for (String tag : tags) {
                TextView tv = createTagView(tag, leftRightMargin, topBottomMargin);
                tv.setId(generatedId++);
                tv.setBackgroundResource(R.drawable.bg_cloud_tag);
                addView(tv);
                tagViews.add(tv);
            }
        }
        if (privateTags != null) {
            for (String tag : privateTags) {
                TextView tv = createTagView(tag, leftRightMargin, topBottomMargin);
                tv.setId(generatedId++);
                tv.setBackgroundResource(R.drawable.bg_cloud_tag_private);
                addView(tv);
                tagViews.add(tv);
            }
        }
    }

    /**
     * Always returns true; passing two null lists simply leaves the view empty.
     */
    public boolean setTags(ArrayList<String> tags, ArrayList<String> privateTags) {
        removeAllViews();
        tagViews.clear();
        addTags(tags, privateTags);
        return true;
    }
}
