/*
 * Shows one button per color in the array given to setColors, tinting the same image with each
 * color.
 */
package yudo.work.saitosan.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import yudo.work.saitosan.R;

public class ColorButtonAdapter extends BaseAdapter {

	public LayoutInflater inflater;
	public int[] colors;

	public ColorButtonAdapter(Context context) {
		super();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Stores the caller's array reference. Until this is called the adapter has zero rows, and a
	 * new array shows only after notifyDataSetChanged.
	 */
	public void setColors(int[] colors){
		this.colors = colors;
	}

	@Override
	public int getCount() {
		return colors == null ? 0 : colors.length;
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
		if(convertView == null){
			convertView = inflater.inflate(R.layout.view_color_button, parent, false);
		}
		((ImageView)convertView).setColorFilter(colors[position], PorterDuff.Mode.MULTIPLY);
		return convertView;
	}

}
