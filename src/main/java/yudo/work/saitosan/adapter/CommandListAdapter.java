/*
 * Shows UserAction entries through an ArrayAdapter. getView builds full-width rows showing each
 * action's note, and getDropDownView uses ArrayAdapter's default row built from the constructor's
 * resource.
 */
package yudo.work.saitosan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.UserAction;

import yudo.work.saitosan.R;

public class CommandListAdapter extends ArrayAdapter<UserAction> {

	public LayoutInflater inflater;

	public CommandListAdapter(Context context) {
		this(context, R.layout.row_command_list);
	}

	public CommandListAdapter(Context context, int resource) {
		super(context, resource);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return super.getView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call, and convertView is not reused.
		final View view = inflater.inflate(R.layout.row_command_list, parent, false);

		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// Stretches the row to the parent's current width; inflating with the parent gives the row
		// layout params that can be changed.
		lp.width = parent.getWidth();

		final TextView text = view.findViewById(android.R.id.text1);

		text.setText(getItem(position).note);

		return view;
	}
}
