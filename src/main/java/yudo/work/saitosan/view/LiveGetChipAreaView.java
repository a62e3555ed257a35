/*
 * Draws a single row of received chip icons, newest at the right, as one prebuilt bitmap. addChip
 * and clearChips update the chip list and call rebuildBitmap, which draws as many of the last
 * icons as fit into a new bitmap, stores it as pendingBitmap and posts an invalidate. onDraw then
 * swaps pending into current, draws it at offsetX and recycles the bitmap it replaced. Sizes scale
 * by density, which is 1 until setDensity is called.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import app.model.ChatData;

import java.util.ArrayList;

public class LiveGetChipAreaView extends View
{
    // 変数系
    public SparseArray<ChatData> chips;
    /**
     * Every received chip id in arrival order, duplicates included. chips holds one ChatData per
     * id, the first one seen.
     */
    public ArrayList<Integer> chipIds;

    public Bitmap previousBitmap;
    public Bitmap currentBitmap;
    public Bitmap pendingBitmap;
    public Paint paint;

    public float density;
    public int offsetX;

    // コンストラクタ
    public LiveGetChipAreaView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        init();
    }
    public LiveGetChipAreaView(Context context, AttributeSet attributeSet, int defStyle)
    {
        super(context, attributeSet, defStyle);
        init();
    }

    // 定数系
    private static final int ICON_SIZE = 26;
    /**
     * Horizontal step between icons before multiplying by density. It is smaller than ICON_SIZE,
     * so neighbouring icons overlap.
     */
    private static final int ICON_ADVANCE = 17;

    /**
     * 追加したチップは内部でキャッシュして覚える
     */
    public void addChip(ChatData chat)
    {
        int chipId = chat.chipId;
        if (chips.get(chipId) == null)
        {
            chips.put(chipId, chat);
        }
        chipIds.add(chipId);

        // 再生成する
        rebuildBitmap();
    }
    public void clearChips()
    {
        chips.clear();
        chipIds.clear();

        // 再生成する
        rebuildBitmap();
    }
    public final void init()
    {
        chips = new SparseArray<ChatData>();
        chipIds = new ArrayList<Integer>();
        previousBitmap = currentBitmap = pendingBitmap = null;

        paint = new Paint();
        paint.setAntiAlias(false);

        density = 1;
        offsetX = 0;
    }

    public final void rebuildBitmap()
    {
        if (chipIds == null || chipIds.size() == 0)
        {
            // With no chips, a blank 10 by 10 bitmap replaces the current one and offsetX keeps
            // its last value.
            pendingBitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    LiveGetChipAreaView.this.invalidate();
                }
            });
            return;
        }

        int viewWidth = getWidth();
        // Before the view has a width nothing is rebuilt, so a chip added then only appears after
        // a later add or clear.
        if (viewWidth <= 0) return; // viewが描けていなければ何もしない

        int iconSize = Math.round(ICON_SIZE * density);
        int viewHeight = Math.round(ICON_SIZE * density);
        int iconAdvance = Math.round(ICON_ADVANCE * density);

        int chipCount = chipIds.size();

        Rect src = new Rect();
        Rect dst = new Rect(0, 0, iconSize, iconSize);

        // 必要量をまず求める
        int totalWidth = iconSize;
        int cntCount;
        for (cntCount = 0; cntCount < chipCount; cntCount++)
        {
            totalWidth += iconAdvance;
            if (viewWidth + iconSize <= totalWidth) break;
        }

        // 幅をビューの幅に締める／もし横長であれば、その分をoffsetに反映させる
        int offset = 0;
        if (totalWidth > viewWidth)
        {
            // In that example offset is 100 - 128 = -28 and the bitmap is 100 wide, so the first
            // of the five icons is cut off at the left edge.
            offset = viewWidth - totalWidth; // => -255 とか
            totalWidth = viewWidth;
        }

        // 焼き付ける
        Bitmap bitmap = Bitmap.createBitmap(totalWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        // Only the last cntCount chips are drawn, at x = -28, -11, 6, 23 and 40 in the example. A
        // chip without a received icon still takes its step, which leaves a gap.
        int startPoint = chipCount - cntCount;
        for (int i = startPoint; i < chipCount; i++)
        {
            int chipId = chipIds.get(i);
            ChatData chat = chips.get(chipId);

            Bitmap icon = chat.receivedIconBitmap;
            if (icon != null)
            {
                src.right = icon.getWidth();
                src.bottom = icon.getHeight();
                dst.left = offset;
                dst.top = 0;
                dst.right = offset + iconSize;
                dst.bottom = viewHeight;

                canvas.drawBitmap(icon, src, dst, paint);
            }
            offset += iconAdvance;
        }

        // A narrow bitmap is right-aligned: with 2 chips and viewWidth 100 the bitmap is 60 wide
        // and offsetX is 40.
        this.offsetX = viewWidth - totalWidth;
        this.pendingBitmap = bitmap;

        post(new Runnable()
        {
            @Override
            public void run()
            {
                LiveGetChipAreaView.this.invalidate();
            }
        });
    }

    public int getAreaHeight()
    {
        return Math.round(ICON_SIZE * density);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // 次の項目があれば、入れ替える
        if (pendingBitmap != null)
        {
            // The replaced bitmap is kept until after drawing and then recycled, so only a bitmap
            // that is no longer drawn gets recycled.
            previousBitmap = currentBitmap;
            currentBitmap = pendingBitmap;
            pendingBitmap = null;
        }

        if (currentBitmap != null)
        {
            canvas.drawBitmap(currentBitmap, offsetX, 0, paint);
        }

        // 残置物があればここで回収
        if (previousBitmap != null)
        {
            if ( ! previousBitmap.isRecycled()) previousBitmap.recycle();
            previousBitmap = null;
        }
    }

    public void setDensity(float density)
    {
        this.density = density;
    }
}
