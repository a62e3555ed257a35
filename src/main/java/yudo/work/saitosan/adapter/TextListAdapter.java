/*
 * ArrayAdapter of strings whose closed view is a freshly inflated row_text_list row, stretched to
 * the parent's width. Its drop-down rows come from ArrayAdapter's standard view, built with the
 * layout resource given to the constructor.
 */
package yudo.work.saitosan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import yudo.work.saitosan.R;

public class TextListAdapter extends ArrayAdapter<String> {
	
	public LayoutInflater inflater;
	
	public TextListAdapter(Context cont) {
		this(cont, R.layout.row_text_list);
	}

	public TextListAdapter(Context context, int resource) {
		super(context, resource);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getDropDownView (int position, View convertView, ViewGroup parent) {
		// Calls the superclass getView, not this class's override, so drop-down entries use the
		// constructor's layout resource.
		return super.getView(position, convertView, parent);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call; convertView is not reused.
		View v = inflater.inflate(R.layout.row_text_list, parent, false);
		// Sets the row width to the parent's current pixel width, which is 0 until the parent has
		// been laid out.
		v.getLayoutParams().width = parent.getWidth();
		TextView tv = v.findViewById(android.R.id.text1);
		tv.setText(getItem(position));
		return v;
	}
}
