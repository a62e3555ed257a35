/*
 * Supplies tab views, each showing one title, from a list of strings. The list is null until
 * addTitle creates it or setTitles installs the caller's list by reference, and b() reports 0
 * while it is null.
 */
package app.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import yudo.work.saitosan.R;

public class RankingTabAdapter extends e.c.a.b.a<RankingTabAdapter.TabViewHolder> {

	public class TabViewHolder extends e.c.a.b.a.a_2 {

		private TextView titleText;

		public TabViewHolder(@NonNull View itemView) {
			super(itemView);
			titleText = (TextView) itemView.findViewById(R.id.Text_Title);
		}
	}

	private ArrayList<String> titles;
	private LayoutInflater inflater;
	private Context context;

	public RankingTabAdapter(Context context) {
		this.context = context;
		titles = null;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int b() {
		return titles != null ? titles.size() : 0;
	}

	public void addTitle(String title) {
		if (titles == null)
			titles = new ArrayList<>();
		titles.add(title);
	}

	/**
	 * Out-of-range positions and a missing list give null instead of throwing.
	 */
	public CharSequence getTitle(int position) {
		if (titles != null && position >= 0 && position < titles.size())
			return titles.get(position);
		else
			return null;
	}

	@Override
	public void h(@NonNull TabViewHolder viewHolder) {

	}

	@Override
	public void f(@NonNull TabViewHolder viewHolder, int position) {
		// There is no bounds check here; positions are expected to stay below b().
		viewHolder.titleText.setText(titles.get(position));
	}

	@NonNull
	@Override
	public TabViewHolder g(ViewGroup container) {
		// The view is inflated without being attached to the container.
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.view_ranking_tab, container, false);
		return new TabViewHolder(view);
	}

	public void setTitles(ArrayList<String> items) {
		titles = items;
	}
}
