/*
 * Shows the timeline notes text, read from a raw resource, in a single text view under the shared
 * timeline header.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import app.log.AndroidUtils;

import yudo.work.saitosan.R;

public class TimelineNotesActivity extends TimelineBaseActivity {
	public TextView notesView;

	public static Intent createIntent(Activity parent){
		if(parent == null)return null;
		return new Intent(parent, TimelineNotesActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timeline_notes);
		// This must follow setContentView, because the header fragment exists only once the layout
		// has been inflated.
		setHeaderTitle();
		notesView = (TextView) findViewById(R.id.Text_Notes);

		String str = AndroidUtils.readRawResource(this, R.raw.timeline_notes);
		notesView.setText(str);
	}

}
