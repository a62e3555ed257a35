/*
 * Header for viewers of a live room: the back button leaves the room, and the report button opens
 * a report, block or cancel menu. Back first defers to backClickListener if one was set. Otherwise
 * it tells the socket server the viewer left and finishes the activity. Report launches
 * ReportActivity with request code 1, and a RESULT_OK reply closes the room; block asks for
 * confirmation, and onBlockSuccess closes the room after an OK dialog. reportClickListener is
 * built in onCreate so it exists when onCreateView attaches it.
 */
package yudo.work.saitosan.fragment.parts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import app.live.BroadcastState;
import app.live.SocketManager;
import app.home.PlayerHeaderFragment;

import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.ReportActivity;

public class LiveHeaderGuestFragment extends PlayerHeaderFragment
{
    public View.OnClickListener backClickListener;
    public View.OnClickListener reportClickListener;


    /**
     * which is the dialog row index from onCreate: 0 is report and 1 is block, while 2 (cancel)
     * matches no case and does nothing. Both actions use the current broadcaster from the
     * BroadcastState singleton.
     */
    public final void onReportMenuSelected(int which)
    {
        BroadcastState info = BroadcastState.getInstance();

        switch (which) {
            case 0:
                //report
                Intent it = ReportActivity.createBroadcastReportIntent(getActivity(), info.broadcaster.id, info.streamId);
                // Request code 1 is what onActivityResult checks before closing the room.
                startActivityForResult(it, 1);
                break;
            case 1:
                //block
                confirmBlockPerson(info.broadcaster);
                break;
        }
    }

    public static void dispatchReportMenuItem(LiveHeaderGuestFragment fragment, int which) {
        fragment.onReportMenuSelected(which);
    }

    @Override
    public void onBlockSuccess(int result)
    {
        if (!isAdded())
            return;

        // The activity finishes only when the user taps the dialog's positive button.
        showOkDialog(getString(R.string.block_success)).setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                getActivity().finish();
            }
        });
    }

    public final void handleBackClick(View v)
    {
        // A set listener fully replaces the default leave behaviour.
        if (backClickListener != null) {
            backClickListener.onClick(v);
            return;
        }

        if (SocketManager.isConnected()) {
            // Marks the socket idle and sends room_leave with an empty JSON payload, but only when
            // connected; the activity finishes either way.
            SocketManager.getInstance().markIdle();
            SocketManager.getInstance().getSocket().emit("room_leave", "{}");
        }

        getActivity().finish();
    }

    public static void dispatchBackClick(LiveHeaderGuestFragment fragment, View v) {
        fragment.handleBackClick(v);
    }

    public void setBackClickListener(View.OnClickListener listener)
    {
        backClickListener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode) {
            case 1:
                // Only code 1 with RESULT_OK finishes and breaks. Code 1 with any other result
                // falls through into default and reaches super, as do all other codes.
                if (Activity.RESULT_OK == resultCode) {
                    //トークルーム退出
                    getActivity().finish();
                    break;
                }
            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        reportClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                //report item, block item
                String[] actionItems = new String[]{
                        getString(R.string.report_start), getString(R.string.block_start),
                        getString(R.string.cancel)};

                // The theme wrapper styles the item dialog; the item order must match the indexes
                // in onReportMenuSelected.
                ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.CommentActionsDialogTheme);
                AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
                builder.setItems(actionItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dispatchReportMenuItem(LiveHeaderGuestFragment.this, i);
                    }
                });
                builder.create().show();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        ImageButton button = root.findViewById(R.id.Button_Back);
        // The shared header layout is reused with a pink back icon and a visible report button.
        button.setImageResource(R.drawable.button_back_pink);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                dispatchBackClick(LiveHeaderGuestFragment.this, view);
            }
        });

        root.findViewById(R.id.Button_Report).setVisibility(View.VISIBLE);
        root.findViewById(R.id.Button_Report).setOnClickListener(reportClickListener);

        return root;
    }
}
