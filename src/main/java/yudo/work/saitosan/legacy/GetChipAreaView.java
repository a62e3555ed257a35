/*
 * Downloads chip images by address, caches them, and draws the selected ones as one composite
 * image aligned inside an 8-pixel margin. addChip either reuses a cached index or fetches the
 * image through SignedHttpTask, and the callback decodes it and appends it. Both paths then call
 * rebuildComposite, which renders a new bitmap from getWidth and getHeight, so the view must
 * already be laid out. The new bitmap is stored as pendingBitmap, and onDraw swaps it in and
 * recycles the bitmap it replaced.
 */
package yudo.work.saitosan.legacy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import app.net.SignedHttpTask;

import java.util.ArrayList;

public class GetChipAreaView extends View
{
	public Bitmap staleBitmap, pendingBitmap;
	public Bitmap currentBitmap;
	public ArrayList<String> chipNames;
	public ArrayList<Bitmap> bitmaps;
	/**
	 * Holds indexes into the parallel bitmaps and chipNames lists, one per chip to draw. The same
	 * index can appear more than once and is then drawn more than once.
	 */
	public ArrayList<Integer> selectedIndices;
	public int offsetX, offsetY;
	public boolean isMe;
	public Handler handler;

	public GetChipAreaView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public GetChipAreaView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public final void init()
	{
		handler = new Handler();
		chipNames = new ArrayList<String>();
		bitmaps = new ArrayList<Bitmap>();
		selectedIndices = new ArrayList<Integer>();
		staleBitmap = null;
		currentBitmap = null;
		pendingBitmap = null;
		offsetX = 0;
		offsetY = 0;
		isMe = false;
	}

	public void addChip(final String address)
	{
		int index;

		if (address == null || address.length() <= 0)
		{
			return;
		}

		// A cached address only appends its existing index again, with no new download.
		for (index=0; index<chipNames.size(); index++)
		{
			if (address.equals(chipNames.get(index)))
			{
				selectedIndices.add(index);
				rebuildComposite();
				return;
			}
		}

		{
			SignedHttpTask task;

			task = new SignedHttpTask(handler);
			task.setUrl(address);
			task.setCallback(new SignedHttpTask.ResponseCallback(null)
			{
				@Override
				public void handleResponse(byte[] data)
				{
					Bitmap bitmap;
					// Data that cannot be decoded gives null, and then nothing is cached or
					// selected.
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					if (bitmap == null)
					{
						return;
					}
					// The address is cached only after a successful decode. Error and cancel do
					// nothing, so a later addChip fetches the same address again.
					chipNames.add(address);
					bitmaps.add(bitmap);
					selectedIndices.add(bitmaps.size() - 1);
					rebuildComposite();
				}

				@Override
				public void onError()
				{
				}

				@Override
				public void onCancel()
				{
				}
			});
			task.execute(true);
		}
	}

	public final void rebuildComposite()
	{
		Paint paint;
		Bitmap bitmap;

		Canvas canvas;
		Rect s, d;
		int chipSize, areaWidth, areaHeight, count, columns, width, height, x, y, i;
		areaWidth = getWidth() - 16;
		areaHeight = getHeight() - 16;
		count = selectedIndices.size();

		// With a view height of 616, the area is 600 high and each chip is 100 square.
		chipSize = areaHeight / 6;

		// Add columns, each overlapping the previous one by a third, while they fit the area width.
		s = new Rect();
		d = new Rect(0, 0, chipSize, chipSize);
		columns = 1;
		if (1 < count)
		{
			width = chipSize;
			for (columns = 1; columns < count; columns++)
			{
				// With chipSize 100, each column adds 67. In an area 300 wide, widths go 100, 167,
				// 234, and 301 does not fit, so there are at most 3 columns. The loop also stops
				// at count.
				if (width + chipSize - (chipSize / 3) > areaWidth)
				{
					break;
				}
				width += chipSize - (chipSize / 3);
			}
			// Rows are count divided by columns, rounded up: 5 chips in 3 columns give 2 rows, so
			// a height of 200.
			height = (((count - 1) / columns) + 1) * chipSize;
		}
		else
		{
			height = chipSize;
			width = height;
		}
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		// Each row is filled from right to left; rows stack upward from the bottom
		// for me and downward from the top otherwise.
		canvas = new Canvas(bitmap);
		paint = new Paint();
		// Starts one chip outside the image, because the first chip of each row moves y by
		// chipSize before it is drawn. For isMe the first row therefore lands at height minus
		// chipSize.
		y = isMe ? height : -chipSize;
		x = 0;
		for (i = 0; i < selectedIndices.size(); i++)
		{
			Bitmap srcBitmap;
			srcBitmap = bitmaps.get(selectedIndices.get(i));
			s.right = srcBitmap.getWidth();
			s.bottom = srcBitmap.getHeight();
			if (i % columns == 0)
			{
				// Each row starts at the right edge. Each later chip steps left and covers the
				// left third of the one drawn before it.
				x = width - chipSize;
				if (isMe)
				{
					y -= chipSize;
				}
				else
				{
					y += chipSize;
				}
			}
			else
			{
				x -= chipSize - (chipSize / 3);
			}

			d.left = x;
			d.top = y;
			d.right = x + chipSize;
			d.bottom = y + chipSize;

			canvas.drawBitmap(srcBitmap, s, d, paint);
		}
		// Right-aligns the composite: getWidth minus 8 minus width.
		this.offsetX = areaWidth - width + 8;
		if (isMe)
		{
			this.offsetY = areaHeight - height + 8;
		}
		else
		{
			this.offsetY = 8;
		}
		pendingBitmap = bitmap;

		// invalidate is posted so it runs on the UI thread, because rebuildComposite is also
		// called from the download callback.
		this.post(new Runnable()
		{
			@Override
			public void run()
			{
				invalidate();
			}
		});
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		// Draw the pending bitmap if set, otherwise the current one.
		// Release the bitmap that was replaced.

		if (pendingBitmap != null)
		{
			// The replaced bitmap is kept only until the new one has been drawn, then recycled
			// below.
			staleBitmap = currentBitmap;
			currentBitmap = pendingBitmap;
			pendingBitmap = null;
		}
		if (currentBitmap != null)
		{
			Paint paint;
			paint = new Paint();
			paint.setAntiAlias(false);

			canvas.drawBitmap(currentBitmap, offsetX, offsetY, paint);
		}
		if (staleBitmap != null)
		{
			if (!staleBitmap.isRecycled())
			{
				staleBitmap.recycle();
			}
			staleBitmap = null;
		}
	}

	/**
	 * Takes effect on the next rebuildComposite call.
	 */
	public void setIsMe(boolean isMe)
	{
		this.isMe = isMe;
	}
}
