/*
 * Lets the user edit a stored karaoke filter with three back/next pickers: friends, block and room
 * lock type. onCreateView loads the filter from prefs, and each button steps one option through
 * KaraokeFilter's previous or next before the labels are refreshed. OK marks the dialog confirmed,
 * saves the filter to prefs and closes it. onDismiss hands the filter to the listener only when it
 * was confirmed, so edits are neither saved nor reported if the dialog ends any other way.
 */
package app.dialog;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.model.KaraokeFilter;

import yudo.work.saitosan.R;

public class FilterDialog extends BaseDialogFragment {
    public TextView friendText;
    public TextView blockText;
    public TextView roomTypeText;

    /**
     * Shared and changed by every picker button; null until onCreateView loads it, so
     * refreshLabels must not run earlier.
     */
    public KaraokeFilter filter;
    /**
     * Set only by OK; onDismiss checks it to tell a confirmed close from a cancel.
     */
    public boolean confirmed;

    public interface FilterListener {
        void onFilterChanged(KaraokeFilter karaokeFilter);
    }

    public FilterListener listener;

    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    public static FilterDialog newInstance() {
        FilterDialog f = new FilterDialog();

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_karaoke_filter, container, false);

        friendText = (TextView) v.findViewById(R.id.Text_Friend);
        blockText = (TextView) v.findViewById(R.id.Text_Block);
        roomTypeText = (TextView) v.findViewById(R.id.Text_RoomType);

        v.findViewById(R.id.Button_Friend_Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filter.friendFilter = KaraokeFilter.FriendOption.previous(filter.friendFilter);
                refreshLabels();
            }
        });
        v.findViewById(R.id.Button_Friend_Next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filter.friendFilter = KaraokeFilter.FriendOption.next(filter.friendFilter);
                refreshLabels();
            }
        });

        v.findViewById(R.id.Button_Block_Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filter.blockFilter = KaraokeFilter.BlockOption.previous(filter.blockFilter);
                refreshLabels();
            }
        });
        v.findViewById(R.id.Button_Block_Next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filter.blockFilter = KaraokeFilter.BlockOption.next(filter.blockFilter);
                refreshLabels();
            }
        });

        v.findViewById(R.id.Button_RoomType_Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filter.lockTypeFilter = KaraokeFilter.RoomLockType.previous(filter.lockTypeFilter);
                refreshLabels();
            }
        });
        v.findViewById(R.id.Button_RoomType_Next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filter.lockTypeFilter = KaraokeFilter.RoomLockType.next(filter.lockTypeFilter);
                refreshLabels();
            }
        });

        v.findViewById(R.id.Button_Ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmed = true;
                filter.save(prefs);

                closeDialog();
            }
        });

        // Loaded after the handlers are wired but before the first label refresh, which needs both
        // the filter and the text views.
        filter = KaraokeFilter.load(prefs);

        refreshLabels();

        return v;
    }

    /**
     * Rebuilds all three labels from the current filter values, so any single option change shows
     * at once.
     */
    public final void refreshLabels() {
        Resources res = getResources();
        friendText.setText(KaraokeFilter.getFriendLabel(res, filter.friendFilter));
        blockText.setText(KaraokeFilter.getBlockLabel(res, filter.blockFilter));
        roomTypeText.setText(KaraokeFilter.getLockTypeLabel(res, filter.lockTypeFilter));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener receives the same filter instance just saved to prefs, and it runs before
        // the base dismissal.
        if (confirmed && (listener != null)) {
            listener.onFilterChanged(filter);
        }

        super.onDismiss(dialog);
    }
}
