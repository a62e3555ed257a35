/*
 * Lets the user draw an image on a 200x200 canvas with a pen, fill, eraser, eyedropper and zoom,
 * then save it as a PNG icon for the logged-in user under the slot index taken from the launching
 * intent. `setTool` is the single point that switches modes: it updates the tool button icons, the
 * zoom gesture state, the brush size and the palette highlight. The nine-slot palette lives in the
 * static `colors` array. `loadColors` fills it from preferences in `onCreate`, and
 * `applyColorToSlot` writes it back whenever a slot is recoloured, either from the color picker
 * dialog or from the canvas eyedropper.
 */
package yudo.work.saitosan.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.lanlarel.and.lib.tegakicanvas.CanvasView;

import app.log.CommonUtils;

import app.dialog.CloudAlertDialog;
import app.dialog.TegakiCancelDialog;
import app.dialog.ColorPickerDialog;
import app.fragment.live.UserActionFragment;
import app.util.IconCache;
import app.ui.callback.IntListener;

import yudo.work.saitosan.R;
import yudo.work.saitosan.adapter.ColorButtonAdapter;
import yudo.work.saitosan.fragment.parts.HeaderFragment;
import yudo.work.saitosan.view.ZoomView;

public class TegakiCanvasFragment extends UserActionFragment implements ZoomView.ZoomListener {
    /**
     * Factory colors, one per palette slot; they are handed to the color picker as the slot's
     * default and are never written.
     */
    public static int[] DEFAULT_COLORS = new int[] { Color.BLACK, Color.WHITE, Color.parseColor("#fffa64c8"), Color.RED, Color.parseColor("#fffa8c1e"), Color.YELLOW, Color.GREEN, Color.parseColor("#ff64c8f0"), Color.BLUE };
    /**
     * Current palette, static so every instance of the fragment shares it; its length of nine is
     * what `loadColors` checks stored data against.
     */
    public static int[] colors = new int[] { Color.BLACK, Color.WHITE, Color.parseColor("#fffa64c8"), Color.RED, Color.parseColor("#fffa8c1e"), Color.YELLOW, Color.GREEN, Color.parseColor("#ff64c8f0"), Color.BLUE };
    public GridView colorGrid;
    public ColorButtonAdapter colorAdapter;
    public CanvasView canvasView;
    public CanvasView.PaintMode tool;
    public CanvasView.PaintMode previousTool;
    public ZoomView zoomView;
    public ImageView zoomButton;
    public ImageView drawButton;
    public ImageView eraseButton;
    public ImageView pickColorButton;
    public ImageView fillButton;
    /**
     * Palette slot whose color is the current paint color; it starts at 0 and keeps its value when
     * ERASE or ZOOM clears the highlight.
     */
    public int selectedIndex;
    public IconCache imageStore;
    public int subIndex;
    /**
     * True only when an icon already existed for this slot at startup; `onSaveClicked` reads it to
     * decide whether to ask before overwriting.
     */
    public boolean hasImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tegaki_canvas, container, false);

        final View fullscreenView = v.findViewById(R.id.View_FullscreenClickable);
        final View tutorialView = v.findViewById(R.id.Image_Tutorial);
        // The preference is set to false as soon as the tutorial is shown, so the overlay appears
        // on the first launch only; tapping the full-screen layer hides both views.
        if (prefs.getBoolean("KEY_TUTORIAL_PICK_COLOR", true)) {
            tutorialView.setVisibility(View.VISIBLE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("KEY_TUTORIAL_PICK_COLOR", false);
            editor.apply();
            fullscreenView.setVisibility(View.VISIBLE);
            fullscreenView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tutorialView.setVisibility(View.GONE);
                    fullscreenView.setVisibility(View.GONE);
                }
            });
        } else {
            tutorialView.setVisibility(View.GONE);
            fullscreenView.setVisibility(View.GONE);
        }

        // setup view
        zoomView = (ZoomView) v.findViewById(R.id.View_Zoom);
        zoomView.setMaxZoom(32.0f);
        zoomView.setListner(this);
        canvasView = (CanvasView) v.findViewById(R.id.View_Canvas);
        // Size is passed as (200, 200); any stored bitmap is loaded after this, into the resized
        // canvas.
        canvasView.resizeCanvas(200, 200);
        // The eyedropper stores the sampled color in the selected slot, which also switches the
        // tool back to DRAW.
        canvasView.setOnPickColorListener(new CanvasView.PickColorListener() {
            @Override
            public void onColorPicked(int color) {
                applyColorToSlot(color);
            }
        });
        subIndex = getActivity().getIntent().getIntExtra("KEY_SUB_INDEX", 0);
        imageStore = new IconCache();
        // A null result means this slot has no saved icon, so the canvas stays blank and
        // `hasImage` stays false.
        Bitmap hasBitmap = imageStore.loadIconBitmap(getActivity(), app.getLoginUserId(), subIndex, false);
        if (hasBitmap != null) {
            hasImage = true;
            canvasView.loadBitmap(hasBitmap);
        }

        // init buttons
        colorAdapter = new ColorButtonAdapter(getActivity());
        colorGrid = (GridView) v.findViewById(R.id.grid_view);
        colorGrid.setAdapter(colorAdapter);
        // Hides the grid's own press highlight; selection is shown instead by the frame images
        // that `highlightColor` sets.
        colorGrid.getSelector().setAlpha(0);
        colorAdapter.setColors(colors);
        colorAdapter.notifyDataSetChanged();
        colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // Tapping a different slot selects it. Tapping the slot that is already selected
                // opens the color picker, the same as a long press.
                if (selectedIndex != index) {
                    trySelectColor(index);
                } else {
                    onColorLongPressed(index);
                }
            }
        });
        colorGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long l) {
                onColorLongPressed(index);
                return true;
            }
        });
        drawButton = (ImageView) v.findViewById(R.id.Button_Draw);
        drawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTool(CanvasView.PaintMode.DRAW);
            }
        });
        fillButton = (ImageView) v.findViewById(R.id.Button_Fill);
        fillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTool(CanvasView.PaintMode.FILL);
            }
        });
        eraseButton = (ImageView) v.findViewById(R.id.Button_Erase);
        eraseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTool(CanvasView.PaintMode.ERASE);
            }
        });
        v.findViewById(R.id.Button_Clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showClearConfirm();
            }
        });
        pickColorButton = (ImageView) v.findViewById(R.id.Button_PickColor);
        pickColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTool(CanvasView.PaintMode.PICK_COLOR);
            }
        });
        zoomButton = (ImageView) v.findViewById(R.id.Button_Zoom);
        zoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onZoomClicked();
            }
        });
        v.findViewById(R.id.Button_Undo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                canvasView.undo();
            }
        });
        v.findViewById(R.id.Button_Redo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                canvasView.redo();
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The header is looked up in the fragment manager, not in this view; when it is absent,
        // back and save have no header buttons.
        HeaderFragment f = (HeaderFragment) getFragmentManager().findFragmentById(R.id.Fragment_Header);
        if (f != null) {
            f.setBackClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           handleBack();
                                       }
                                   });
            f.setProfileButtonResource(R.drawable.button_save);
            f.setProfileClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSaveClicked();
                }
            });
        }
        // Cleared so that the deferred `setTool(DRAW)` below is never skipped by the "mode
        // unchanged" check.
        tool = null;

        // Posted instead of called directly so it runs on a later pass of the UI thread.
        // `highlightColor` reads grid children through `getChildAt`, which returns null for
        // children the grid has not laid out yet.
        zoomView.postDelayed(new Runnable() {
            @Override
            public void run() {
                setTool(CanvasView.PaintMode.DRAW);
            }
        }, 10L);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the palette here, before `onCreateView` hands `colors` to the adapter.
        loadColors();
    }

    public void handleBack() {
        // Having any commands on the canvas counts as unsaved work, so the cancel dialog is shown
        // instead of closing straight away.
        if (canvasView.hasCommands()) {
            showInfoDialog();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Toggles zoom mode and remembers the tool that was active when zoom was entered, so a second
     * press restores it. If no tool was set yet, `previousTool` is null and `setTool(null)` just
     * resets the zoom button.
     */
    public final void onZoomClicked() {
        if (tool != CanvasView.PaintMode.ZOOM) {
            // zoom mode
            previousTool = tool;
            setTool(CanvasView.PaintMode.ZOOM);
            zoomView.setEnableZoom(true);
        } else {
            setTool(previousTool);
            zoomView.setEnableZoom(false);
        }
    }

    public final void onSaveClicked() {
        // Asks before saving only when an existing icon was loaded and then edited; a new icon, or
        // an unedited loaded one, is saved at once.
        if (hasImage && canvasView.hasCommands()) {
            showDialog(null,
                    null,
                    getString(R.string.override_avatar_confirm),
                    getString(R.string.yes),
                    getString(R.string.no)).
                    setPositiveListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            saveAndFinish();
                        }
                    });
        } else {
            saveAndFinish();
        }
    }

    public final void onColorLongPressed(int index) {
        // Only DRAW and FILL can open the picker, so long presses do nothing in ERASE, PICK_COLOR
        // or ZOOM.
        if (!isDrawingTool()) {
            return;
        }
        trySelectColor(index);
        int defColor = DEFAULT_COLORS[index];
        int lastColor = colors[index];
        // The picker gets the slot's factory color and its current color. Its result goes through
        // `applyColorToSlot`, which writes into `selectedIndex`; `trySelectColor` just above has
        // already made that index equal `index`.
        ColorPickerDialog.newInstance(defColor, lastColor, new IntListener() {
            @Override
            public void onChanged(int newColor) {
                applyColorToSlot(newColor);
            }
        }).showDialog(getFragmentManager(), null);
    }

    public final void saveAndFinish() {
        // The icon is stored under the logged-in user id and `subIndex`, the same key used to load
        // it in `onCreateView`. RESULT_OK then tells the caller that a new image was written.
        imageStore.saveIconFile(canvasView.toPng(), getActivity(), app.getLoginUserId(), subIndex);
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    public final void showInfoDialog() {
        TegakiCancelDialog d = TegakiCancelDialog.newInstance();
        d.showDialog(getFragmentManager(), TegakiCancelDialog.class.toString());
    }

    public final void trySelectColor(int index) {
        // Selecting a slot is ignored in ERASE and ZOOM, where no paint color applies; in those
        // modes `selectedIndex` does not move.
        if (isDrawingTool() || tool == CanvasView.PaintMode.PICK_COLOR) {
            highlightColor(index);
        }
    }

    public final void highlightColor(int index) {
        // unselected frame on the previous slot, selected frame on the new one
        ImageView button = (ImageView) colorGrid.getChildAt(selectedIndex);
        if (button != null) {
            button.setImageResource(2131231223);
        }
        button = (ImageView) colorGrid.getChildAt(index);
        if (button != null) {
            button.setImageResource(2131231224);
        }
        selectedIndex = index;
        canvasView.setPaintColor(colors[index]);
    }

    public final void clearGridHighlights() {
        for (int i = 0; i < colorGrid.getChildCount(); i++) {
            ImageView button = (ImageView) colorGrid.getChildAt(i);
            button.setImageResource(2131231223);
        }
    }

    /**
     * Returns early when the mode is unchanged. Otherwise it restores the old tool's normal icon,
     * stores the new mode and enables zoom gestures only for ZOOM. When the mode is null it stops
     * there. For any other mode it passes the mode to the canvas and sets the selected icon; DRAW
     * and ERASE also set the brush size.
     */
    public final void setTool(CanvasView.PaintMode mode) {
        if (mode == tool) {
            // no update when mode is unchanged
            return;
        }
        // reset current button
        if (tool != null) {
            switch (tool) {
                case DRAW:
                    drawButton.setImageResource(R.drawable.button_icon_pen);
                    break;
                case ERASE:
                    eraseButton.setImageResource(R.drawable.button_icon_eraser);
                    break;
                case PICK_COLOR:
                    pickColorButton.setImageResource(R.drawable.button_icon_pick);
                    break;
                case FILL:
                    fillButton.setImageResource(R.drawable.button_icon_filling);
                    break;
                case ZOOM:
                    zoomButton.setImageResource(R.drawable.button_icon_zoom);
                    break;
            }
        }
        tool = mode;
        zoomView.setEnableZoom(tool == CanvasView.PaintMode.ZOOM);

        if (tool == null) {
            return;
        }
        canvasView.setPaintMode(tool);
        switch (tool) {
            case DRAW:
                // `tool` has already been assigned here, so `computePaintSize` sees the new mode
                // when it picks the pen or eraser range.
                canvasView.setPaintSize(computePaintSize());
                drawButton.setImageResource(R.drawable.button_icon_pen_selected);
                // Re-applies the highlight, which also sets the canvas paint color again from
                // `colors[selectedIndex]`.
                highlightColor(selectedIndex);
                break;
            case ERASE:
                canvasView.setPaintSize(computePaintSize());
                eraseButton.setImageResource(R.drawable.button_icon_eraser_selected);
                // ERASE and ZOOM clear every palette frame without changing `selectedIndex`, so
                // the old slot is highlighted again on return to a color tool.
                clearGridHighlights();
                break;
            case PICK_COLOR:
                pickColorButton.setImageResource(R.drawable.button_icon_pick_selected);
                highlightColor(selectedIndex);
                break;
            case FILL:
                fillButton.setImageResource(R.drawable.button_icon_filling_selected);
                highlightColor(selectedIndex);
                break;
            case ZOOM:
                zoomButton.setImageResource(R.drawable.button_icon_zoom_selected);
                clearGridHighlights();
                break;
        }
    }

    @Override
    public void onZoomChanged(float value, float centerX, float centerY) {
        // Only the canvas zoom is updated here; the brush size is recomputed only when `setTool`
        // switches to DRAW or ERASE.
        canvasView.setZoom(value);
    }

    @Override
    public void onZoomEnd(float value, float centerX, float centerY) {
    }

    public final boolean isDrawingTool() {
        return CanvasView.PaintMode.DRAW == tool ||
                CanvasView.PaintMode.FILL == tool;
    }

    public final void showClearConfirm() {
        CloudAlertDialog dialog = CloudAlertDialog.configure(null,
                null,
                getString(R.string.tegaki_clear_message),
                getString(R.string.yes),
                getString(R.string.no));
        dialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                canvasView.clearCanvas();
            }
        });
        dialog.showDialog(getFragmentManager(), null);
    }

    /**
     * Maps zoom to brush size, falling linearly from `max` toward 1 and reaching 1 at zoom 16 and
     * above. The range is 1–7 for DRAW and FILL and 1–14 otherwise (the eraser). Example at zoom
     * 1: diff = 2/32 = 0.0625; the pen gets 6 × 0.9375 + 1 = 6.625, truncated to 6, and the eraser
     * gets 13 × 0.9375 + 1 = 13.1875, truncated to 13.
     */
    public final int computePaintSize() {
        int max = isDrawingTool() ? 7 : 14;
        int min = 1;
        float zoom = zoomView.getZoom();
        float diff = Math.min(zoom * 2.0f / 32.0f, 1.0f);
        return (int) ((max - min) * (1 - diff) + min);
    }

    public final void loadColors() {
        // The stored value is a comma-separated list of signed ARGB ints, as written by
        // `saveColors`.
        String data = prefs.getString("KEY_COLORS", null);
        if (CommonUtils.isEmpty(data)) {
            return;
        }
        String[] cs = data.split(",");
        // A stored list whose count differs from the palette length is ignored whole, so the
        // palette keeps its current values.
        if (cs.length != colors.length) {
            return;
        }
        for (int i = 0; i < cs.length; i++) {
            colors[i] = Integer.parseInt(cs[i]);
        }
    }

    public final void saveColors() {
        // Every entry, the last one included, is followed by a comma, e.g.
        // "-16777216,-1,…,-16776961,". `String.split` drops the trailing empty field, so
        // `loadColors` still gets nine entries.
        String data = "";
        for (int i = 0; i < colors.length - 1; i++) {
            data += colors[i] + ",";
        }
        data += colors[colors.length - 1] + ",";

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_COLORS", data);
        editor.apply();
    }

    public final void applyColorToSlot(int color) {
        // Writes into whichever slot is selected; when called from the eyedropper, that is the
        // slot selected before the pick.
        colors[selectedIndex] = color;
        colorAdapter.notifyDataSetChanged();
        // Refreshes the frame and the paint color for the new value; in PICK_COLOR this applies,
        // and `setTool(DRAW)` then highlights the slot again.
        trySelectColor(selectedIndex);
        saveColors();
        setTool(CanvasView.PaintMode.DRAW);
    }
}
