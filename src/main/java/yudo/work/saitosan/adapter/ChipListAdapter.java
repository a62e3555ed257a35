/*
 * Shows chip items parsed from a JSON array, each row with an icon, a name, a formatted score and
 * a formatted count. loadChips fills the list, and getView reads it by position and loads each
 * icon through Picasso. Loading does not notify observers.
 */
package yudo.work.saitosan.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.log.SafeJsonObject;

import app.model2.BitmapItem;
import app.model2.ItemBase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.R;

public class ChipListAdapter extends BaseAdapter {

	public LayoutInflater inflater;
	public ArrayList<BitmapItem> chips;
	public Picasso imageLoader;
	public Resources resources;

	public ChipListAdapter(Context context) {
		super();
		resources = context.getResources();
		imageLoader = Picasso.get();
		chips = new ArrayList<BitmapItem>();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Appends after any chips already held; a null array is ignored.
	 */
	public void loadChips(JSONArray array) {
		if(array == null){
			return;
		}

		int len = array.length();
		JSONObject object;
		BitmapItem chip;
		SafeJsonObject sObj;
		for(int i = 0; i < len; i++){
			try {
				object = array.getJSONObject(i);
				sObj = SafeJsonObject.fromJsonObject(object);
				chip = new BitmapItem(sObj);
				chips.add(chip);
			} catch (JSONException e) {
				e.printStackTrace();
				break;
			}
		}
	}

	@Override
	public int getCount() {
		return chips.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions outside 0..size-1 give null instead of throwing.
		if( 0 <= position && position < chips.size() ){
			return chips.get(position);
		}else{
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if( convertView == null ){
			convertView = inflater.inflate(R.layout.row_chip_list, parent, false);
		}

		ImageView icon = convertView.findViewById(R.id.Image_Icon);
		TextView name = convertView.findViewById(R.id.Text_Name);
		TextView count = convertView.findViewById(R.id.Text_Count);
		TextView scoreOnce = convertView.findViewById(R.id.Text_ScoreOnce);

		ItemBase chip = (BitmapItem)chips.get(position);

		name.setText(chip.name);
		// The score and count are placed through format strings from resources, so the string
		// resources decide how they read.
		scoreOnce.setText( String.format(resources.getString(R.string.chip_score_format), chip.score) );
		count.setText( String.format(resources.getString(R.string.chip_count_format), chip.count) );

		RequestCreator r =imageLoader.load(chip.getIcon());
		// Icons larger than 150 by 150 are scaled down to fit inside that box with their aspect
		// ratio kept; smaller icons keep their size.
		r.resize(150, 150);
		r.onlyScaleDown();
		r.centerInside();
		r.into(icon);

		return convertView;
	}
}
