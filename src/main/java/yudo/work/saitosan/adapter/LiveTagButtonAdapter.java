/*
 * Lays out tags two per row as pairs of buttons: row n shows tags 2n and 2n+1, and the second
 * button is hidden on the last row when the tag count is odd. Rows themselves are not clickable;
 * each button passes its tag string to the listener through notifyTagSelected. The public fields
 * tags and inflater have to be set before the list asks for rows.
 */
package yudo.work.saitosan.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.util.ArrayList;

import yudo.work.saitosan.R;

/**
 * タグ用ボタン表示アダプタ
 */
public class LiveTagButtonAdapter extends BaseAdapter
{
    // インターフェース：各部クリックリスナ
    public interface OnTagSelectListener {
        void onTagSelected(String tag);
    }

    public ArrayList<String>   tags;                       // タグ一覧
    public LayoutInflater      inflater;
    public OnTagSelectListener listener;


    @Override
    public int getCount() {
        // Rounds up: 5 tags give (5+1)/2 = 3 rows and 4 tags give 2.
        return (tags.size() + 1) / 2;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean isEnabled(int i) {
        // Rows report as disabled, so only the buttons inside react to taps.
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        // View生成
        View rowView = convertView;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.row_tag_button, viewGroup, false);
        }

        Button   tagButton1 = rowView.findViewById(R.id.Button_TagOne);
        Button   tagButton2 = rowView.findViewById(R.id.Button_TagTwo);

        // リスナの上書きで再利用
        tagButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is final, so each handler captures the row index of this bind.
                notifyTagSelected(position * 2);
            }
        });
        tagButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyTagSelected(position * 2 + 1);
            }
        });

        tagButton1.setText(tags.get(position * 2));
        tagButton1.setVisibility(View.VISIBLE);

        // For 5 tags, row 2 starts at index 4; index 5 is not below 5, so the second button is
        // hidden.
        if (position * 2 + 1 < tags.size()) {

            tagButton2.setText(tags.get(position * 2 + 1));
            tagButton2.setVisibility(View.VISIBLE);
        }
        else {
            tagButton2.setVisibility(View.GONE);
        }

        return rowView;
    }

    public final void notifyTagSelected(int index) {
        if(listener != null) {
            listener.onTagSelected(tags.get(index));
        }
    }
}
