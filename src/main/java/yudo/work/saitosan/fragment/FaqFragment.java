/*
 * Builds the FAQ screen from fragment_faq. The banner image gets touch feedback and calls the
 * inherited openFaq when tapped. The info link button starts InfoListActivity with the intent that
 * InfoListActivity.createIntent builds.
 */
package yudo.work.saitosan.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.fragment.live.UserActionFragment;

import app.log.AndroidUtils;

import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.InfoListActivity;

public class FaqFragment extends UserActionFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated with attachToRoot false because the fragment manager attaches the returned view
		// to the container itself.
		View view = inflater.inflate(R.layout.fragment_faq, container, false);
		View bannerView = view.findViewById(R.id.Image_Banner);
		AndroidUtils.enableTouchFeedback(bannerView);
		bannerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFaq();
			}
		});

		view.findViewById(R.id.Button_Info_Link).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(InfoListActivity.createIntent(getActivity()));
			}
		});

		return view;
	}

}
