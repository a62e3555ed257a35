/*
 * ArrayAdapter of strings for a spinner. The closed view shows the selected string with a ▼ marker
 * in front, in a row_spinner_text_padding_0 row. The drop-down entries use ArrayAdapter's default
 * view with the constructor's layout resource.
 */
package yudo.work.saitosan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import yudo.work.saitosan.R;

public class TextSpinnerAdapter extends ArrayAdapter<String> {
	
	public LayoutInflater inflater;
	
	public TextSpinnerAdapter(Context cont, int res) {
		super(cont, res);
		inflater = LayoutInflater.from(cont);
	}

	@Override
	public View getDropDownView (int position, View convertView, ViewGroup parent) {
		// Going to the superclass getView bypasses the override, so the drop-down entries carry no
		// ▼ prefix.
		return super.getView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated on every call; convertView is not reused.
		View v = inflater.inflate(R.layout.row_spinner_text_padding_0, parent, false);
		TextView tv = v.findViewById(R.id.Text_1);
		tv.setText("▼" + getItem(position));
		return v;
	}
}
