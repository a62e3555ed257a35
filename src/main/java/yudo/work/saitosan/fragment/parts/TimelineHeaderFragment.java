/*
 * Header bar with a title, a back button that finishes the activity, and a settings button that
 * opens TimelineSettingDialog. setTitle may be called before the view exists; the title is kept in
 * a field and applied in onCreateView. When the settings dialog is dismissed, dismissListener is
 * told only if the fragment is still added and the activity is not finishing.
 */
package yudo.work.saitosan.fragment.parts;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.dialog.BaseDialog;
import app.dialog.TimelineSettingDialog;
import app.fragment.live.UserActionFragment;

import yudo.work.saitosan.R;

/**
 * タイトルと設定ボタンを表示するフラグメント
 * 
 */
public class TimelineHeaderFragment extends UserActionFragment {
	public TextView titleView;
	public String title;
	public DismissListener dismissListener;
	
	/**
	 * Always stores the title, but updates the view only once it exists; otherwise onCreateView
	 * applies the stored value.
	 */
	public void setTitle(String title) {
		this.title = title;
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	/**
	 * Callback for when the settings dialog closes; dismissListener may be null, and then nothing
	 * is notified.
	 */
	public interface DismissListener {
		void onDismissed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_timeline_header, container, false);
		this.titleView = (TextView)v.findViewById(R.id.Text_Title);
		this.titleView.setText(title);
		
		v.findViewById(R.id.Button_Back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                // The isAdded check keeps getActivity from being used after the fragment is
                // detached.
                if (isAdded()) {
    				getActivity().finish();
                }
			}
		});
		v.findViewById(R.id.Button_Setting).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BaseDialog dialog = TimelineSettingDialog.newInstance();
				dialog.showDialog(getFragmentManager(), null);
				// The dismiss listener is attached after showDialog has been called.
				dialog.setDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
                        // Skipped when detached or finishing, so owners are not notified while
                        // tearing down.
                        if (isAdded() && !getActivity().isFinishing()) {
							if (dismissListener != null) {
								dismissListener.onDismissed();
							}
						}
					}
				});
			}
		});
		return v;
	}
}
