/*
 * Flattens a list of artists into header rows and artist rows in the superclass's shared items
 * list. A new section starts whenever the normalized first character of the phonetic reading
 * differs from the previous artist's, and each row stores the index of its section header. The
 * click listener reaches view holders only when they are created, so it must be set before rows
 * are first inflated.
 */
package app.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.karaoke.model.Artist;
import app.kana.KanaNormalizer;
import yudo.work.saitosan.R;

public class ArtistListAdapter extends SectionedListAdapter {

	private Context context;
	private LayoutInflater inflater;
	private View.OnClickListener clickListener;

	public ArtistListAdapter(Context context) {
		super(context);
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Returns null for header rows.
	 */
	public Artist getSong(int position) {
		ListItem item = items.get(position);
		if (ArtistItem.class.isInstance(item))
			return (Artist) ((ArtistItem) item).value;
		else
			return null;
	}

	/**
	 * An empty reading throws from substring.
	 */
	private String headerKeyOf(String normalized) {
		return KanaNormalizer.normalize(normalized.substring(0, 1));
	}

	/**
	 * ヘッダの位置を取得する
	 * @param headerLabel ヘッダの文字列
	 * @return 該当位置。ヘッダが無い場合は最上位
	 */
	public int findHeaderPosition(String headerLabel) {
		// Labels hold normalized keys, so the argument must be in the same normalized form to
		// match.
		for (ListItem item : items) {
			if (item instanceof HeaderItem && ((HeaderItem)item).label.equals(headerLabel)) {
				return item.getPosition();
			}
		}
		return 0;
	}

	/**
	 * Only consecutive artists merge: keys A, A, B, A yield headers at 0, 3 and 5, and
	 * findHeaderPosition("A") then returns 0. With headers hidden, every row stores -1.
	 */
	public void setSongs(ArrayList<Artist> list, boolean isHeaderVisible) {
		Artist prev = null;
		int sectionFirstPosition = -1;
		items.clear();
		if (list != null && list.size() != 0) {
			for (int i = 0; i < list.size(); i++) {
				Artist song = list.get(i);
				if (isHeaderVisible) {
					String headerKey = headerKeyOf(song.artistPhonetic);
					if(prev == null || !headerKey.equals(headerKeyOf(prev.artistPhonetic))) {
						sectionFirstPosition = items.size();
						items.add(new HeaderItem(headerKey, sectionFirstPosition));
					}
				}
				items.add(new ArtistItem(song, sectionFirstPosition));
				prev = song;
			}
		}
	}

	public void setOnItemClickListener(View.OnClickListener listener) {
		clickListener = listener;
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
		// Header rows are bound by the superclass's b, which sets the label.
		if (getItemViewType(position) == headerType) {
			b(viewHolder, position);
		}
		else {
			ArtistItem item = (ArtistItem) items.get(position);
			Artist artist = (Artist) item.value;
			ArtistViewHolder holder = (ArtistViewHolder) viewHolder;
			holder.nameText.setText(artist.artistName);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		if (viewType == headerType) {
			View view = inflater.inflate(R.layout.row_karaoke_select_header, viewGroup, false);
			view.getLayoutParams().width = viewGroup.getWidth() - 1;
			return new HeaderViewHolder(view);
		}
		else {
			View view = inflater.inflate(R.layout.row_karaoke_select_artist, viewGroup, false);
			view.getLayoutParams().width = viewGroup.getWidth();
			return new ArtistViewHolder(view, clickListener);
		}
	}
}
