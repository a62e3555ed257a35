/*
 * Extends the guest player controls with an election vote button and a chip toggle. On each
 * resume, the election_check call asks the server whether voting is active for the current
 * broadcast and how many tickets the user holds; an active result reveals the election button.
 * Tapping that button opens a confirm dialog, then sends election_vote for the current broadcaster
 * and refreshes ticketCount from the reply. pendingRequest holds the call in flight, and every
 * callback clears it. The chip image flips chipOn on each tap and reports the new state to an
 * optional ChipListener.
 */
package yudo.work.saitosan.fragment.parts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import app.home.PlayerControlFragment;
import app.net.JsonClient;
import app.live.BroadcastState;

import org.json.JSONObject;

import yudo.work.saitosan.R;

public class LiveCenterGuestFragment extends PlayerControlFragment   {

    public static interface ChipListener {
        void onChipToggled(boolean enabled);
    }

    /**
     * Local toggle state only; it starts off and is not read from the server.
     */
    public boolean chipOn = false;
    /**
     * Last active flag from election_check.
     */
    public boolean active;
    /**
     * Tickets left according to the last server reply; zero or less blocks voting with a message
     * instead of the confirm dialog.
     */
    public int ticketCount;
    public ImageButton electionButton;
    public ImageView chipImage;
    public ChipListener chipListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_center_guest, container, false);

        bindControls(view);

        this.chipImage = (ImageView)view.findViewById(R.id.Image_Chip_Button);
        this.chipImage.setOnClickListener((v) -> onChipClicked(v));

        this.electionButton = (ImageButton)view.findViewById(R.id.Button_Election);
        // Stays hidden until checkElection reports an active election.
        this.electionButton.setVisibility(View.GONE);
        this.electionButton.setOnClickListener((v) -> onElectionClicked(v));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the screen re-queries the election state and
        // ticket count.
        checkElection();
    }

    private void onElectionClicked(View v) {
        showVoteConfirm();
    }

    public final void checkElection() {
        // The new call is stored in pendingRequest, replacing whatever reference was held there.
        this.pendingRequest = app.getApiClient().newApiCall(this.handler, "election_check");
        this.pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onSuccess(JSONObject resultObject) {
                pendingRequest = null;

                JSONObject voteObject = resultObject.optJSONObject("data");
                active = voteObject.optBoolean("active");
                ticketCount = voteObject.optInt("ticket_count");

                // The button is only ever shown here; an inactive result leaves its visibility as
                // it was.
                if (active) {
                    electionButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(JSONObject failureObject) {
                onError();
            }

            @Override
            public void onError() {
                pendingRequest = null;
            }

            @Override
            public void onCancel() {
                pendingRequest = null;
            }
        });

        this.pendingRequest.putInt("broadcast_id", BroadcastState.getInstance().streamId);
        this.pendingRequest.execute(false);
    }

    public final void showVoteConfirm() {
        // With a ticketCount of 0, for example, the no-ticket message is shown and no request is
        // made.
        if (this.ticketCount <= 0) {
            showOkDialog(getString(R.string.election_have_not_ticket));
            return;
        }

        showDialog(null, null, getString(R.string.election_vote_confirm), getString(R.string.yes), getString(R.string.no))
                .setPositiveListener(v -> onVoteConfirmed(v));
    }

    private void onVoteConfirmed(View v) {
        castVote();
    }

    /**
     * Returns without a request or progress indicator when no broadcaster is known. Otherwise
     * progress is shown before the call and hidden in every callback.
     */
    public final void castVote() {
        final BroadcastState broadcastState = BroadcastState.getInstance();

        if (broadcastState.broadcaster == null) {
            return;
        }

        setProgressVisibility(View.VISIBLE);

        this.pendingRequest = app.getApiClient().newApiCall(this.handler, "election_vote");
        this.pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onSuccess(JSONObject resultObject) {
                pendingRequest = null;
                setProgressVisibility(View.GONE);

                JSONObject voteObject = resultObject.optJSONObject("data");
                // Only the ticket count is taken from the reply; active and the button stay as
                // they were.
                ticketCount = voteObject.optInt("ticket_count");
            }

            @Override
            public void onFailure(JSONObject failureObject) {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                // Failure replies are turned into a dialog built from their JSON, while transport
                // errors show the generic network dialog.
                createDialogFromJson(failureObject);
            }

            @Override
            public void onError() {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                showNetworkErrorDialog(null);
            }

            @Override
            public void onCancel() {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
            }
        });
        this.pendingRequest.putString("user_id", broadcastState.broadcaster.id);
        this.pendingRequest.putInt("broadcast_id", broadcastState.streamId);
        this.pendingRequest.execute(false);
    }

    public void setChipListener(ChipListener listener) {
        this.chipListener = listener;
    }

    public final void updateChipImage(boolean bOn) {
        this.chipImage.setImageResource(bOn ? R.drawable.chips_on : R.drawable.chips_off);
    }

    private void onChipClicked(View v) {
        // The flag flips first so the icon and the listener both get the new state; going from off
        // to on, for example, shows chips_on and calls onChipToggled(true).
        this.chipOn = !this.chipOn;
        updateChipImage(this.chipOn);

        if (this.chipListener != null) {
            this.chipListener.onChipToggled(this.chipOn);
        }
    }
}
