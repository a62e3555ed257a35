/*
 * Shows a list of chips with how many of each were obtained, and reports when the user leaves
 * through the send button. newInstance flattens the chips into the arguments as one ItemBase per
 * indexed key plus a count. onActivityCreated rebuilds them and asks a ChipListLoader to fetch any
 * obtained id not already present. refreshChips fills the adapter from the loader and the obtained
 * ids, once right away and again when loading finishes.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.model2.BitmapItem;
import app.model2.ItemBase;
import app.util.ChipListLoader;

import java.util.ArrayList;

import yudo.work.saitosan.R;
import yudo.work.saitosan.legacy.ChipResultAdapter;

public class ChipResultDialog2 extends BaseDialog {
    private ListView chipList;
    private ArrayList<BitmapItem> chips;
    private ChipResultAdapter adapter;
    private ArrayList<Integer> gotChipIds;
    private ChipListLoader chipManager;
    /**
     * Set only by the send button. onDismiss checks it, so leaving through the close button or any
     * other dismissal does not call onSend.
     */
    private boolean sent = false;

    private DismissListener dismissListener3;

    public static interface DismissListener {
        void onSend();
    }

    /**
     * Index 2 gives "KEY_CHIP_DATA2". newInstance and onActivityCreated must build keys the same
     * way.
     */
    private static String chipDataKey(int idx) {
        return "KEY_CHIP_DATA" + idx;
    }

    public static ChipResultDialog2 newInstance(ArrayList<BitmapItem> chips, ArrayList<Integer> gotChips) {
        ChipResultDialog2 frg = new ChipResultDialog2();

        Bundle args = new Bundle();

        // With a null list no count is stored, so getInt later returns 0 and the dialog starts
        // with none of its own chips.
        if (chips != null) {
            for(int i=0; i< chips.size(); i++) {
                ItemBase data = new ItemBase(chips.get(i));
                args.putSerializable(chipDataKey(i), data);
            }
            args.putInt("KEY_CHIP_COUNT", chips.size());
        }
        args.putIntegerArrayList("KEY_GOT_CHIP_IDS", gotChips);

        frg.setArguments(args);
        return frg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_message_chip_result, null);

        chipList = (ListView) v.findViewById(R.id.ListView_Chips);
        chipList.setScrollingCacheEnabled(false);

        v.findViewById(R.id.Button_Send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sent = true;
                closeDialog();
            }
        });

        v.findViewById(R.id.Button_Close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new ChipResultAdapter(getActivity());
        chipList.setAdapter(adapter);

        Bundle args = getArguments();
        if (args == null) {
            return;
        }

        chips = new ArrayList<>();
        ArrayList<Integer> chipIds = new ArrayList<>();

        int count = args.getInt("KEY_CHIP_COUNT");
        for (int i=0; i< count; i++) {
            ItemBase data = (ItemBase)args.getSerializable(chipDataKey(i));
            if (data != null) {
                chips.add(new BitmapItem(data));
                chipIds.add(data.chipId);
            }
        }

        gotChipIds = args.getIntegerArrayList("KEY_GOT_CHIP_IDS");
        ArrayList<Integer> imageLoadChipIds = new ArrayList<>();
        // Queues each obtained id that is neither among the passed chips nor already queued. For
        // example, got ids [5, 7, 7] with a chip 5 present queue only [7].
        for(int cha: gotChipIds) {
            if (!chipIds.contains(cha) && !imageLoadChipIds.contains(cha)) {
                imageLoadChipIds.add(cha);
            }
        }

        chipManager = new ChipListLoader();
        chipManager.addChips(chips);
        chipManager.setCallback(new ChipListLoader.ChipCallback() {
            @Override
            public void onAllLoaded() {
                // Loading finishes asynchronously, so the dialog may already be detached; the
                // refresh is then skipped.
                if (!isAdded() || adapter == null) {
                    return;
                }
                refreshChips();
            }
        });
        chipManager.queueChipIds(imageLoadChipIds);

        refreshChips();
    }

    private void refreshChips() {
        // Counts are applied to the chips just set, and removeEmptyChips runs on that result
        // before the redraw.
        adapter.setChips(chipManager.getChips());
        adapter.updateCounts(gotChipIds);
        adapter.removeEmptyChips();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener3 != null && sent) {
            dismissListener3.onSend();
        }
    }

    public void setListener(DismissListener listener) {
        this.dismissListener3 = listener;
    }
}
