/*
 * Drives the broadcaster's own camera preview through a CameraPreviewHelper supplied by
 * setVideoController, which calls back through CameraListener. onCameraClosed puts the preview
 * into hostCameraLayout at a capture size chosen from premium status and room lock, fits it to the
 * current bounds, and shows the camera change button when the helper reports multiple cameras.
 * onCameraOpened calls resumeCamera, then hides the preview and the button, and showEndScreen does
 * the same before showing the end layer. Resume restores the preview if it was visible,
 * applyBounds keeps its size in step, and onDestroy releases the camera.
 */
package yudo.work.saitosan.fragment.parts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import app.home.VideoFragment;
import app.model.RoomTicket;
import app.model.User;
import app.util.CameraPreviewHelper;
import app.util.IconCache;
import app.live.BroadcastState;

import yudo.work.saitosan.R;
import yudo.work.saitosan.SaitoApplication;

public class LiveVideoHostFragment extends VideoFragment implements CameraPreviewHelper.CameraListener {
    /** Camera video display */
    public CameraPreviewHelper videoController;

	/** Screen shown when stopped during streaming */
	public View videoEndLayer;		
	
	/** Button to change the camera */
	public ImageButton cameraChangeButton;
	
	public void showEndScreen() {
        onCameraOpened();
		videoEndLayer.setVisibility(View.VISIBLE);
	}

	/**
	 * Null is allowed; every use of videoController in this class checks for null.
	 */
	public void setVideoController(CameraPreviewHelper videoController) {
		this.videoController = videoController;
		if (videoController != null) {
			videoController.setListener(this);
		}
	}

	@Override
	public void onCameraClosed() {
		SaitoApplication app = (SaitoApplication)getContext().getApplicationContext();
		
		int width, height;
		// settings must be non-null here because isLocked is read from it.
		RoomTicket roomTicket = BroadcastState.getInstance().settings;
		// A premium user in a locked room gets 352x198, and anyone else gets 256x144; both sizes
		// are 16:9.
		if (app.isPremium() && roomTicket.isLocked) {
			width = 352;
			height = 198;
		} else {
			width = 256;
			height = 144;
		}
		
		if (this.videoController != null) {
			this.videoController.showCamera(hostCameraLayout, getActivity(), width, height);
			// Sized after showCamera so the preview matches the current fragment bounds.
			this.videoController.setSize(getCurrentBounds());
            this.videoController.setVisibility2(View.VISIBLE);
            if (this.videoController.hasMultipleCameras()) {
            	cameraChangeButton.setVisibility(View.VISIBLE);
            }
		}
	}

	@Override
	public void onCameraOpened() {
		if (videoController != null) {
			videoController.resumeCamera();
		    videoController.setVisibility2(View.GONE);
		}
		// Runs even without a controller, so cameraChangeButton must already be set by
		// onCreateView; INVISIBLE keeps the button's layout space.
		cameraChangeButton.setVisibility(View.INVISIBLE);
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	View v = getView();
    	
    	// Show avatar (use cache if available):
    	User currentUser = app.getLoginUser();
    	IconCache cache = new IconCache();
    	// A cached icon, when loadIcon finds one, is used; otherwise the built-in avatar resource
    	// for avatarId is shown.
    	if (cache.loadIcon(getActivity(), currentUser.id) != null) {
    		((ImageView)v.findViewById(R.id.Image_HostAvatar)).setImageBitmap(cache.getBitmap());
    	} else {
    		((ImageView)v.findViewById(R.id.Image_HostAvatar)).setImageResource(User.AvatarType.getIconRes(currentUser.avatarId));
    	}
    	// The spinner is hidden in both cases, since neither path waits for a download.
    	v.findViewById(R.id.Progress_Avatar).setVisibility(View.GONE);
    	
    	refreshViewers();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		this.videoEndLayer = v.findViewById(R.id.Layout_VideoEnd);
		
		this.cameraChangeButton = (ImageButton)v.findViewById(R.id.Button_CameraChange);
		// The click only forwards to the helper's pauseCamera; the button is shown only by
		// onCameraClosed.
		this.cameraChangeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (videoController != null) {
					videoController.pauseCamera();
				}
			}
		});
		
		return v;
	}
	
	@Override 
	public void onDestroy() {
		// The camera is released before super.onDestroy.
		if (videoController != null) {
			videoController.releaseCamera();
		}
		super.onDestroy();
	}
	
    @Override
    public void onPause() {
        // resumeCamera is called before super.onPause.
        if (videoController != null) {
			videoController.resumeCamera();
        }
        super.onPause();
    }
    
    @Override
    public void onResume() {
		super.onResume();
        // The preview is rebuilt through onCameraClosed only when it was visible going into the
        // resume.
        if (videoController != null && videoController.getVisibility() == View.VISIBLE) {
            onCameraClosed();
		}
    }
	
	@Override
	public void applyBounds() {
		super.applyBounds();
		if (videoController != null) {
			videoController.setSize(getCurrentBounds());
		}
    }
}
