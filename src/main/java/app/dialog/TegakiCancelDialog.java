/*
 * Asks the user to confirm cancelling: the positive button finishes the hosting activity, and the
 * negative button only closes this dialog.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

public class TegakiCancelDialog extends BaseDialog {

	public static TegakiCancelDialog newInstance(){
		TegakiCancelDialog dialog = new TegakiCancelDialog();
		return dialog;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View layout = inflater.inflate(Globals.getDialogLayout(), container, false);

		LinearLayout bodyLayout = layout.findViewById(R.id.Layout_Body);
		
		// The close button is hidden only when the frame layout provides one inside its body.
		if(bodyLayout.findViewById(R.id.Button_Close) != null)
			bodyLayout.findViewById(R.id.Button_Close).setVisibility(View.GONE);
		
		// The confirmation content is inflated without a parent and then added to the frame's body
		// layout.
		View view = inflater.inflate(R.layout.dialog_tegaki_cancel, null);
		bodyLayout.addView( view );
		
		view.findViewById(R.id.Button_Posi).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		
		view.findViewById(R.id.Button_Nega).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();
			}
		});
			
		return layout;
	}
}
