/*
 * Displays songs as rows showing the title and the artist name looked up from the SongMasterData
 * singleton. Favorites are marked by wrapping the title in a format string, and one selected row
 * is highlighted. The setters only replace fields and never call a notify method, and the listener
 * setters reach only holders created afterwards.
 */
package app.ui.list;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.karaoke.model.Artist;
import app.karaoke.model.Song;
import app.karaoke.model.SongMasterData;
import yudo.work.saitosan.R;

public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.SongViewHolder> {

	public class SongViewHolder extends RecyclerView.ViewHolder {
		public View itemView;
		public TextView artistText;
		public TextView nameText;

		public SongViewHolder(View v, View.OnClickListener listenerOnClick, View.OnLongClickListener listenerOnLongClick) {
			super(v);
			itemView = v;
			nameText = (TextView)v.findViewById(R.id.Text_Name);
			artistText = (TextView)v.findViewById(R.id.Text_Artist);
			if (listenerOnClick != null) {
				v.setTag(this);
				v.setOnClickListener(listenerOnClick);
			}
			if (listenerOnLongClick != null) {
				// The same tag is set for both listeners so either handler can recover the holder
				// from the view.
				v.setTag(this);
				v.setOnLongClickListener(listenerOnLongClick);
			}
		}
	}

	/**
	 * Never null: the constructor and setSongs always assign a list.
	 */
	private ArrayList<Song> songs;
	private ArrayList<Integer> favoriteIds;
	private Context context;
	private Resources resources;
	private LayoutInflater inflater;
	private View.OnClickListener clickListener;
	private View.OnLongClickListener longClickListener;
	/**
	 * NO_POSITION (-1) matches no row, so nothing is highlighted.
	 */
	private int selectedPosition = RecyclerView.NO_POSITION;

	public SongListAdapter(Context context) {
		super();

		this.context = context;
		resources = context.getResources();
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		songs = new ArrayList<>();
		favoriteIds = new ArrayList<>();
	}

	public Song getSong(int position) {
		return songs.get(position);
	}

	@Override
	public void onBindViewHolder(@NonNull SongViewHolder holder, int position) {
		Song song = songs.get(position);
		// The found artist is used without a null check.
		Artist artist = SongMasterData.getInstance().findArtist(song.artistId);
		holder.artistText.setText(artist.artistName);
		String songName = song.title;
		// The favorite list is searched linearly on every bind.
		if (favoriteIds.contains(song.songId)) {
			songName = String.format(resources.getString(R.string.karaoke_select_favorite_song_name), songName);
		}
		holder.nameText.setText(songName);
		boolean isSelected = (position == selectedPosition);
		// This is set on every bind so a recycled view does not keep another row's selection.
		holder.itemView.setSelected(isSelected);
	}

	@NonNull
	@Override
	public SongViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
		View view = inflater.inflate(R.layout.row_karaoke_select_song, viewGroup, false);
		view.getLayoutParams().width = viewGroup.getWidth();
		return new SongViewHolder(view, clickListener, longClickListener);
	}


	/**
	 * Stores the caller's list itself, so later changes to it show up; null becomes an empty list.
	 */
	public void setSongs(ArrayList<Song> list) {
		if (list != null)
			songs = list;
		else
			this.songs = new ArrayList<>();
	}

	public void setFavoriteIds(ArrayList<Integer> list) {
		if (list != null)
			favoriteIds = list;
		else
			favoriteIds = new ArrayList<>();
	}

	public void setOnClickListener(View.OnClickListener listener) {
		clickListener = listener;
	}

	public void setOnLongClickListener(View.OnLongClickListener listener) {
		longClickListener = listener;
	}

	@Override
	public int getItemCount() {
		return songs.size();
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	@Override
	public long getItemId(int position) {
		// IDs are positions, so they stay stable only while the list is unchanged.
		return position;
	}
}
