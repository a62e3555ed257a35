/*
 * Shows chips three to a row in a list, with each chip's count and its icon loaded through
 * Picasso. getCount, getItemId and getView derive rows from the single chips list, and
 * updateCounts, setChips and removeEmptyChips replace or filter that list. None of them calls
 * notifyDataSetChanged.
 */
package yudo.work.saitosan.legacy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.model2.BitmapItem;

import java.util.ArrayList;

import yudo.work.saitosan.R;

// A BaseAdapter that packs BitmapItem chips into rows of three.
public class ChipResultAdapter extends BaseAdapter
{
	public ArrayList<BitmapItem> chips;
	public LayoutInflater inflater;
	public Picasso requestManager;

	@Override
	public int getCount()
	{
		if (chips.size() <= 0)
		{
			return 0;
		}
		else
		{
			// Rounds the row count up: 7 chips give 7/3 = 2 full rows plus 1 partial row, so 3.
			return chips.size()/3 + (chips.size()%3>0?1:0);
		}
	}

	@Override
	public Object getItem(int position)
	{
		// Rows hold up to three chips, so no single item object is returned.
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View layout;
		View chipLayout;
		TextView textView;
		ImageView imageView;
		int maxIndex;
		// A recycled row is reused, so every column's visibility is set again below; otherwise
		// chips from the row's previous position would stay visible.
		if (convertView != null)
		{
			layout = convertView;
		}
		else
		{
			layout = inflater.inflate(R.layout.row_chip_result_small, parent, false);
		}

		// Each list position is a row of three chips; columns past the end of the list are hidden.
		maxIndex = chips.size();
		for (int i=0; i<3; i++)
		{
			switch (i)
			{
			case 0:
				chipLayout = layout.findViewById(R.id.Layout_Chip0);
				imageView = (ImageView)layout.findViewById(R.id.Image_Icon0);
				textView = (TextView)layout.findViewById(R.id.Text_Count0);
				break;
			case 1:
				chipLayout = layout.findViewById(R.id.Layout_Chip1);
				imageView = (ImageView)layout.findViewById(R.id.Image_Icon1);
				textView = (TextView)layout.findViewById(R.id.Text_Count1);
				break;
			case 2:
				chipLayout = layout.findViewById(R.id.Layout_Chip2);
				imageView = (ImageView)layout.findViewById(R.id.Image_Icon2);
				textView = (TextView)layout.findViewById(R.id.Text_Count2);
				break;
			default:
				continue;
			}
			BitmapItem chip;
			// Maps row and column to a list index: position 2, column 1 gives chip 7.
			int index = position*3+i;
			if (maxIndex>index)
			{
				// A chip without an icon is hidden.
				chip = chips.get(index);
				if (chip.getIcon() != null)
				{
					chipLayout.setVisibility(View.VISIBLE);
					textView.setText(String.valueOf(chip.count));
					RequestCreator rq = requestManager.load(chip.getIcon());
					// Icons larger than 150 by 150 are shrunk to fit inside that box with their
					// aspect ratio kept. Smaller icons keep their size.
					rq.resize(150, 150);
					rq.onlyScaleDown();
					rq.centerInside();
					rq.into(imageView);
				}
				else
				{
					// INVISIBLE rather than GONE keeps the column's space, so the other chips stay
					// aligned.
					chipLayout.setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				chipLayout.setVisibility(View.INVISIBLE);
			}
		}
		return layout;
	}

	public ChipResultAdapter(Context context)
	{
		chips = new ArrayList<BitmapItem>();
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		requestManager = Picasso.get();
	}

	/**
	 * Resets every count, then adds one for each id in the list to every chip with that chipId.
	 * With ids [4, 4, 7], chip 4 counts 2 and chip 7 counts 1. Ids with no matching chip are
	 * ignored, and a null list leaves every count at zero, so the list ends up empty.
	 */
	public void updateCounts(ArrayList<Integer> animateSourceIndices)
	{
		int index;
		for (BitmapItem item : chips)
		{
			item.count = 0;
		}
		if (animateSourceIndices != null)
		{
			for (Integer idx : animateSourceIndices)
			{
				index = idx;
				for (BitmapItem item : chips)
				{
					if (item.chipId == index)
					{
						item.count++;
					}
				}
			}
		}
		removeEmptyChips();
	}

	public void setChips(ArrayList<BitmapItem> chips)
	{
		// A null argument keeps the current list.
		if (chips != null)
		{
			this.chips = chips;
		}
	}

	/**
	 * Builds a new list instead of removing in place, so no removal happens while the list is
	 * being iterated. Only chips with a count above zero are kept.
	 */
	public void removeEmptyChips()
	{
		ArrayList<BitmapItem> newList = new ArrayList<BitmapItem>();
		for (BitmapItem item : chips)
		{
			if (item.count>0)
			{
				newList.add(item);
			}
		}
		chips = newList;
	}
}
