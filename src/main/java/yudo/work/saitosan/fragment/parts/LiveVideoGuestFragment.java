/*
 * Plays the video at the path held in BroadcastState's coverUrl inside a SurfaceView added to
 * hostCameraLayout, as the guest's view of a live broadcast. Playback is first started from
 * surfaceChanged, and startPlayback reschedules itself one second later whenever the surface is
 * not ready, the path is empty, player setup throws or the player reports an error, but only while
 * the fragment is resumed. When the player is prepared, the host icons are hidden and playback
 * begins. Reported video sizes are stored so the surface can be fitted to the current bounds, here
 * and again in applyBounds. Players are released on a separate thread, and pause or surface loss
 * releases one only when BroadcastState has no instance.
 */
package yudo.work.saitosan.fragment.parts;

import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.home.VideoFragment;
import app.model.user.User;
import app.util.CrashReporter;
import app.live.BroadcastState;
import app.log.CommonUtils;
import app.log2.Logger;

import yudo.work.saitosan.R;

/**
 * Guest video display
 * 
 */
public class LiveVideoGuestFragment extends VideoFragment implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, MediaPlayer.OnVideoSizeChangedListener {
    public MediaPlayer mediaPlayer;
    
    public ImageView hostVideoIcon;
    public ImageView hostMicIcon;
    
	/**
	 * Starts true and is set again in each onResume; surfaceChanged uses it up so that playback is
	 * started once per resume.
	 */
	public boolean playPending = true;
	public boolean surfaceReady;
	/**
	 * Holds the last delayed startPlayback so that startPlayback, onPause and surfaceDestroyed can
	 * cancel it.
	 */
	public Runnable retryRunnable;
	
	public SurfaceView surfaceView;

	/**
	 * Last size reported by the player; both stay zero until the first report, so applyBounds
	 * skips resizing until then.
	 */
	public int videoWidth;
	public int videoHeight;
    
    public void stopPlayback() {
    	releasePlayer();
    }
    
    public void startPlayback() {
    	// Drops the stored queued retry so that a direct call does not also fire it later.
    	handler.removeCallbacks(retryRunnable);
    	retryRunnable = null;
    	
    	// Returns without queuing a retry when videoHost is hidden, so the retry loop stops here.
    	if (videoHost.getVisibility() != View.VISIBLE) return;
    	
    	String path = BroadcastState.getInstance().coverUrl;
    	Logger.debug("VideoPlayer", "playMedia: " + path);
    	if (surfaceReady && !CommonUtils.isEmpty(path)) {
    		onPlaybackPrepare();
    		
    		// Any earlier player is released before the field is replaced.
    		releasePlayer();
    		
    		mediaPlayer = new MediaPlayer();
    		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    		mediaPlayer.setOnPreparedListener(this);
    		mediaPlayer.setOnErrorListener(this);
    		mediaPlayer.setOnVideoSizeChangedListener(this);
        	
        	try {
				mediaPlayer.setDataSource(path);
				// The display needs a live surface holder, which is why surfaceReady is checked
				// first.
				mediaPlayer.setDisplay(surfaceView.getHolder());
	    		// Returns at once; onPrepared or onError is called later through the listeners set
	    		// above.
	    		mediaPlayer.prepareAsync();
			} catch (Exception e) {
				e.printStackTrace();
				// Retries only while resumed, so a paused fragment does not keep polling.
				if (isResumed()) {
					scheduleRetry(1000);
				}
			}
    	} else {
    		// 再試行
    		if (isResumed()) {
    			scheduleRetry(1000);
    		}
    	}
    }
    
    public final void onPlaybackPrepare() {
    }
    
    public final void onMediaReady() {
    	hostVideoIcon.setVisibility(View.GONE);
    	hostMicIcon.setVisibility(View.GONE);
    }
    
    /**
     * Overwrites retryRunnable without cancelling the one it held; startPlayback clears it when
     * the retry runs.
     */
    public final void scheduleRetry(int delay) {
    	retryRunnable = new Runnable() {
			public void run() {
				startPlayback();
			}
		};
    	handler.postDelayed(retryRunnable, delay);
    }
    
    /**
     * The field is cleared before release so a new player can be created at once, and release runs
     * on a new thread so the caller does not wait for it.
     */
    public final void releasePlayer() {
    	if (mediaPlayer != null) {
    		MediaPlayer kill = mediaPlayer;
    		mediaPlayer = null;
        	new Thread(new Runnable() {
				
				public void run() {
					kill.release();
				}
			}).start();
    	}
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		surfaceView = new SurfaceView(getActivity());
		surfaceView.getHolder().addCallback(this);
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		surfaceView.setLayoutParams(lp);
		hostCameraLayout.addView(surfaceView);
		
		surfaceView.setBackgroundColor(Color.TRANSPARENT);
		hostCameraLayout.setBackgroundColor(Color.TRANSPARENT);
		
		this.hostVideoIcon = (ImageView) v.findViewById(R.id.Image_HostVideo);
		this.hostVideoIcon.setVisibility(View.GONE);
		
		this.hostMicIcon = (ImageView) v.findViewById(R.id.Image_HostMic);
		this.hostMicIcon.setVisibility(View.GONE);
		
		this.videoHost.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				User user = BroadcastState.getInstance().broadcaster;
				if (user != null) {
					openProfile(user.id);
				}
			}
		});
		
		return v;
	}
	    
	@Override
	public void applyBounds() {
		super.applyBounds();
				
		// Skipped until the player has reported a size.
		if (videoWidth > 0 && videoHeight > 0) {
			resizeSurface(videoWidth, videoHeight);
		}
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (isResumed()) {
			scheduleRetry(1000);
		}
		// Returning false tells MediaPlayer the error was not handled; no completion listener is
		// set here.
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();

		if (retryRunnable != null) {
			handler.removeCallbacks(retryRunnable);
		}
		// While a BroadcastState instance exists, the player is kept alive across the pause.
		if (!BroadcastState.hasInstance()) {
			releasePlayer();
		}
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		onMediaReady();
		
		// Sets full volume on both the left and right channels.
		mp.setVolume(1f, 1f);
		try {
			mp.start();
		} catch (Exception e) {
			e.printStackTrace();
			CrashReporter.recordException2(e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		playPending = true;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		this.videoWidth = width;
		this.videoHeight = height;
		
		resizeSurface(width, height);
	}

	public final void resizeSurface(int videoWidth, int videoHeight) {
		// A zero dimension would divide by zero in the scaling below.
		if (videoWidth == 0 || videoHeight == 0) return;
		
		// スケールしてセット
		Rect rc = getCurrentBounds();
		int availableWidth = rc.width();
		int availableHeight = rc.height();
		
		// Compares aspect ratios by cross-multiplying in long to avoid int overflow. Example:
		// bounds 1080x1920 and video 640x360 give 388800 < 1228800, so the width fills and the
		// height becomes ceil(360*1080/640) = 608, giving a 1080x608 centred surface.
		boolean landscape = (long) availableWidth * videoHeight < (long) videoWidth * availableHeight;
		if (landscape) {
			availableHeight = (int) Math.ceil(videoHeight * availableWidth * 1f / videoWidth);
		} else {
			// Otherwise the height fills and the width is scaled the same way.
			availableWidth = (int) Math.ceil(videoWidth * availableHeight * 1f / videoHeight);
		}
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(availableWidth, availableHeight, Gravity.CENTER);
		surfaceView.setLayoutParams(lp);
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Playback starts only on the first change after a resume; later size changes just keep
		// surfaceReady set.
		surfaceReady = true;
		if (playPending) {
			startPlayback();
			playPending = false;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// With surfaceReady false, startPlayback takes the retry branch instead of using a dead
		// surface.
		surfaceReady = false;
		if (retryRunnable != null) {
			handler.removeCallbacks(retryRunnable);
		}
		if (!BroadcastState.hasInstance()) {
			releasePlayer();
		}
	}
}
