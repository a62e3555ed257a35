/*
 * Subclass of android.view.SurfaceView that declares only the two layout-inflation constructors
 * and keeps the platform behavior.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.util.AttributeSet;

public class SurfaceView extends android.view.SurfaceView {

	public SurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
