/*
 * Base for sectioned lists: subclasses fill the single items list with header and value rows, and
 * each row keeps the index of its section's header. a maps a row to that index, b writes a header
 * label into its holder, and c builds a header holder through createViewHolder with headerType,
 * which lands in the subclass's onCreateViewHolder.
 */
package app.ui.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import yudo.work.saitosan.R;

public abstract class SectionedListAdapter extends b.h.a.a {

	/**
	 * These are static and shared by every adapter; getItemViewType results are compared against
	 * them, so the two must differ.
	 */
	static int headerType = 1;
	static int itemType = 0;

	abstract class ListItem {
		/**
		 * This is the header index of the row's section: a header's own index, or -1 for rows
		 * added with headers hidden.
		 */
		protected int position;
		ListItem(int position) {
			this.position = position;
		}
		int getPosition() { return position; }
		abstract int getType();
	}

	class HeaderItem extends ListItem {
		String label;
		HeaderItem(String label, int position) {
			super(position);
			this.label = label;
		}
		@Override int getType() { return headerType; }
	}

	public class HeaderViewHolder extends RecyclerView.ViewHolder {
		TextView headerText;
		public HeaderViewHolder(View v) {
			super(v);
			headerText = (TextView)v.findViewById(R.id.Text_Header);
		}
	}

	class ArtistItem extends ListItem {
		Object value;
		ArtistItem(Object value, int position)  {
			super(position);
			this.value = value;
		}
		@Override int getType() { return itemType; }
	}

	public class ArtistViewHolder extends RecyclerView.ViewHolder {
		public TextView nameText;
		public ArtistViewHolder(View v, View.OnClickListener listenerOnClick) {
			super(v);
			nameText = (TextView)v.findViewById(R.id.Text_Name);
			if (listenerOnClick != null) {
				// The holder is stored as the tag so the shared listener can find the clicked row.
				v.setTag(this);
				v.setOnClickListener(listenerOnClick);
			}
		}
	}

	ArrayList<ListItem> items = new ArrayList<>();

	public SectionedListAdapter(Context context) {}

	@Override
	public int a(int position) { // headerのStartPositionを返す。
		// A row stored with -1 also yields -1, the value of NO_POSITION.
		return ((position >= 0) && (position < items.size()))
				? items.get(position).getPosition() : RecyclerView.NO_POSITION;
	};

	@Override
	public void b(RecyclerView.ViewHolder holder, int position) { // ヘッダの文字を表示。setTextするだけ。
		// Throws ClassCastException if the position is not a header row.
		HeaderItem h = (HeaderItem)items.get(position);
		HeaderViewHolder vh = (HeaderViewHolder) holder;
		vh.headerText.setText(h.label);
	}

	@Override
	public RecyclerView.ViewHolder c(ViewGroup viewGroup) { // headerのViewHolderを返す。
		return createViewHolder(viewGroup, headerType);
	};

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position).getType();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
