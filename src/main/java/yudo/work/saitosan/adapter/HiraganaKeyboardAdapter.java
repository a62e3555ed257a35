package yudo.work.saitosan.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Kana keys of the song index, five to a row in the order of the kana table. Empty strings are
 * blank cells that keep each row aligned.
 */
public class HiraganaKeyboardAdapter extends BaseAdapter {

	public static final String[] KEYS = {
			"あ", "い", "う", "え", "お",
			"か", "き", "く", "け", "こ",
			"さ", "し", "す", "せ", "そ",
			"た", "ち", "つ", "て", "と",
			"な", "に", "ぬ", "ね", "の",
			"は", "ひ", "ふ", "へ", "ほ",
			"ま", "み", "む", "め", "も",
			"や", "", "ゆ", "", "よ",
			"ら", "り", "る", "れ", "ろ",
			"わ", "", "", "", "",
	};

	public Context context;

	public HiraganaKeyboardAdapter(Context context) {
		super();
		this.context = context;
	}

	@Override
	public int getCount() {
		return KEYS.length;
	}

	@Override
	public Object getItem(int position) {
		return KEYS[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView keyView = (TextView) convertView;
		if (keyView == null) {
			keyView = new TextView(context);
			keyView.setGravity(Gravity.CENTER);
		}
		keyView.setText(KEYS[position]);
		return keyView;
	}
}
