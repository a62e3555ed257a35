/*
 * Shows a list of Genre rankings with an OK button that closes the dialog. setRankings can be
 * called before or after the view exists: it always stores the list and, once onCreateView has
 * built the adapter, also pushes the list into it and refreshes. onCreateView in turn hands the
 * adapter whatever list was stored before it ran.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import app.karaoke.model.Genre;
import yudo.work.saitosan.R;
import yudo.work.saitosan.adapter.KaraokeRoomRankingAdapter;

public class RankingDialog extends BaseDialog {

	private ArrayList<Genre> rankings;
	
	private ListView listView;

	private KaraokeRoomRankingAdapter adapter;
	
	public static RankingDialog newInstance(){
		RankingDialog dlg = new RankingDialog();
		return dlg;
	}
	
	public void setRankings(ArrayList<Genre> r) {
		rankings=r;
		if (adapter != null) {
			adapter.setRankings(rankings);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View layout=inflater.inflate(R.layout.dialog_karaoke_ranking, container, false);
		
		// set up the list
		listView=(ListView) layout.findViewById(R.id.List_View);
		adapter=new KaraokeRoomRankingAdapter(getActivity());
		listView.setAdapter(adapter);
		adapter.setRankings(rankings);
		adapter.notifyDataSetChanged();
		
		// OK button
		View btn=layout.findViewById(R.id.Button_Ok);
		btn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();
			}
		});
		
		return layout;
	}

}
