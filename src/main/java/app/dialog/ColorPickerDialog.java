/*
 * Lets the user choose a color with a ColorPicker. The starting color and the current pick are
 * shown side by side, with shortcuts back to the origin color and the starting color. newInstance
 * stores the colors and the listener in plain fields, not arguments, and onCreateView wires the
 * picker and buttons and then selects oldColor. selectedColor changes through applyColor
 * (shortcuts and initial setup) and updatePreview (picker moves). onDismiss passes it to the
 * listener only when OK set confirmed, so Cancel or any other dismissal reports nothing.
 */
package app.dialog;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.ui.callback.IntListener;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;
import yudo.work.saitosan.view.colorpicker.ColorPicker;

public class ColorPickerDialog extends BaseDialog {

    public int originColor;
    public int oldColor;
    public int selectedColor;

    public ColorPicker colorPicker;
    public View        newColorView;
    public View        oldColorView;

    public IntListener colorListener;
    public boolean     confirmed;

    public ColorPickerDialog() {
        super();
    }

    public static ColorPickerDialog newInstance(int originColor, int oldColor,
                                                IntListener listener) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        dialog.originColor = originColor;
        dialog.oldColor = oldColor;
        dialog.colorListener = listener;
        return dialog;
    }

    // override DialogFragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(Globals.getDialogLayout(), container, false);
        LinearLayout bodyLayout = view.findViewById(R.id.Layout_Body);

        // close button
        if(bodyLayout.findViewById(R.id.Button_Close) != null) {
            bodyLayout.findViewById(R.id.Button_Close).setVisibility(View.GONE);
        }

        View content = inflater.inflate(R.layout.dialog_color_picker, bodyLayout);
        ImageButton originButton = content.findViewById(R.id.Button_OriginColor);
        // MULTIPLY tints the button's image by the origin color, so the button previews that
        // color.
        originButton.setColorFilter(originColor, PorterDuff.Mode.MULTIPLY);
        originButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyColor(originColor);
            }
        });
        newColorView = content.findViewById(R.id.view_new_color);

        oldColorView = content.findViewById(R.id.view_old_color);
        oldColorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyColor(oldColor);
            }
        });

        colorPicker = (ColorPicker)content.findViewById(R.id.color_picker);
        colorPicker.setOnColorChangeListener(new IntListener() {
            @Override
            public void onChanged(int newColor) {
                // Uses updatePreview instead of applyColor, so a change that comes from the picker
                // does not set the picker's color again.
                updatePreview(newColor);
            }
        });
        // Must come after colorPicker, oldColorView and newColorView are assigned, since
        // applyColor uses all three. Pressing OK with no changes therefore returns oldColor.
        applyColor(oldColor);

        View btnCancel = content.findViewById(R.id.Button_Cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
        View btnOk = content.findViewById(R.id.Button_Ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = true;
                closeDialog();
            }
        });
        return view;
    }

    // interface DialogInterface
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // selectedColor holds the last value from applyColor or updatePreview.
        if(confirmed && colorListener != null) {
            colorListener.onChanged(selectedColor);
        }
    }

    /**
     * Sets the picker as well as both swatches. The old swatch is always repainted with oldColor,
     * and the new swatch with the chosen color.
     */
    public final void applyColor(int color) {
        selectedColor = color;
        colorPicker.setColor(color);
        oldColorView.setBackgroundColor(oldColor);
        newColorView.setBackgroundColor(color);
    }

    public final void updatePreview(int color) {
        selectedColor = color;
        newColorView.setBackgroundColor(color);
    }
}
