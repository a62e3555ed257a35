/*
 * Feeds a list of four fixed menu rows, each using one shared row layout whose text is chosen by
 * position through the MenuItem2 enum. The adapter holds no data: the row count comes from the
 * TYPE_NUM marker's ordinal and getItem returns null, so a click handler has to work from the
 * position or id alone.
 */
package yudo.work.saitosan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import yudo.work.saitosan.R;

public class AboutListAdapter extends BaseAdapter {

	/**
	 * TYPE_NUM is a count marker, not a row: its ordinal, 4, equals the number of constants
	 * declared before it.
	 */
	public enum MenuItem2 {
		TERMS,
		PP,
		TOKUSHO,
		LICENSE,
		TYPE_NUM;
		/**
		 * Scans values() in order; an ordinal that matches no constant gives null.
		 */
		public static MenuItem2 fromOrdinal(int ordinal) {
			MenuItem2[] items = MenuItem2.values();
			for(MenuItem2 item : items) {
				if(item.ordinal() == ordinal) {
					return item;
				}
			}
			return null;
		}
	}

	public LayoutInflater inflater;

	public AboutListAdapter(Context context) {
		super();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return MenuItem2.TYPE_NUM.ordinal();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if( convertView == null ){
			LayoutInflater inflater = this.inflater;
			convertView = inflater.inflate(R.layout.row_menu_list, parent, false);
		}

		ImageView imageNew = convertView.findViewById(R.id.Image_New);
		ImageView imageIcon = convertView.findViewById(R.id.Image_Icon);
		TextView name = convertView.findViewById(R.id.Text_Name);

		// Both images are set on every bind, so these rows show neither image, whatever state a
		// recycled row had.
		imageNew.setVisibility(View.INVISIBLE);
		imageIcon.setVisibility(View.GONE);

		switch( MenuItem2.fromOrdinal(position) ){
		case TERMS:
			name.setText(R.string.about_terms);
			break;
		case PP:
			name.setText(R.string.about_pp);
			break;
		case TOKUSHO:
			name.setText(R.string.about_tokusho);
			break;
		case LICENSE:
			name.setText(R.string.about_license);
			break;
		default:
			break;
		}
		return convertView;
	}
}
