/*
 * Shows one chip's icon, name, point value and description inside the common dialog frame, and
 * closes when OK is tapped. newInstance stores the item as a serializable argument, and onCreate
 * reads it back into chipData and takes the shared Picasso instance. onCreateView then inflates
 * the chip layout into the frame's body and fills it from chipData. onCreate has to run before
 * onCreateView, because the view code uses both iconLoader and chipData.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.log2.Logger;
import app.model2.ItemBase;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import yudo.work.saitosan.R;

@SuppressLint("ValidFragment")
public class ChipInfoDialog extends BaseDialog {

    public Picasso iconLoader;
    public ItemBase chipData;

    public ChipInfoDialog() {super();}

    public static ChipInfoDialog newInstance(ItemBase chipData) {
        ChipInfoDialog dialog = new ChipInfoDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("chipData", chipData);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iconLoader = Picasso.get();
        Bundle arg = getArguments();
        // Without arguments chipData keeps its default; newInstance always sets them.
        if (null == arg) {
            return;
        }
        if (arg.getSerializable("chipData") != null) {
            chipData = (ItemBase) arg.getSerializable("chipData");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frame_common_dialog, container, false);
        LinearLayout layoutBody = view.findViewById(R.id.Layout_Body);
        // With layoutBody as root, the chip layout is attached to the body and the body itself is
        // returned, so the lookups below search inside it.
        View content = inflater.inflate(R.layout.dialog_chip_info, layoutBody);
        Logger.log(tag, "onCreateView ");
        ImageView   imageIcon  = content.findViewById(R.id.Image_BI_ItemIcon);
        RequestCreator   imageRequest = iconLoader.load(this.chipData.getIcon());
        // The icon is requested at 150 by 150 pixels. onlyScaleDown leaves smaller images at their
        // own size instead of enlarging them, and centerCrop fills the square and cuts off
        // whatever overflows.
        int size = 150;
        imageRequest.resize(size, size);
        imageRequest.onlyScaleDown();
        imageRequest.centerCrop();
        imageRequest.into(imageIcon);
        TextView textName = content.findViewById(R.id.TextView_BI_ItemName);
        textName.setText(chipData.name);
        TextView textPoint = content.findViewById(R.id.TextView_BI_ItemPoint);
        textPoint.setText(String.valueOf(chipData.point));
        TextView textDesc = content.findViewById(R.id.TextView_BI_ItemDesc);
        textDesc.setText(chipData.description);
        View btnOk = content.findViewById(R.id.Button_Ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
        return view;
    }
}
