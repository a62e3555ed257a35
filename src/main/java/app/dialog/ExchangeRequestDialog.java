/*
 * Shows a dialog that offers an exchange item in return for chips and sends the exchange request
 * to the server. newInstance stores serializable copies of the item and chip in the fragment
 * arguments, and onCreateView rebuilds the item and chip fields from them and fills the views.
 * onActivityCreated then calls bindExchangeState, which shows a sold-out or shortage status or
 * wires up the exchange button. A tap sends a "chip_exchange" call whose callback either restores
 * the button with an error alert or shows a success status and an OK button. OK opens a result
 * screen, and its return finishes the host activity.
 */
package app.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.log.SafeJsonObject;
import app.model.ExchangeItem;
import app.model.ExchangeWithImage;
import app.model2.BitmapItem;
import app.model2.ItemBase;
import app.util.CrashReporter;
import app.net.JsonClient.JsonCallback;

import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.ExchangeResultActivity;

// region class ExchangeRequestDialog
public class ExchangeRequestDialog extends BaseDialog {
    
    /**
     * Rebuilt in onCreateView from the "excItem" argument; a SOLD_OUT failure reply sets its
     * soldOut flag to true before the view is rebound.
     */
    public ExchangeWithImage item;
    
    /**
     * Rebuilt from "excChip"; count fills the owned row, limit fills the cost row, and chipId is
     * sent with the request.
     */
    public BitmapItem chip;
    
    /**
     * Arguments are converted to the ExchangeItem and ItemBase forms because putSerializable takes
     * only Serializable values; a null argument leaves its key absent from the bundle.
     */
    public static ExchangeRequestDialog newInstance(ExchangeWithImage item, BitmapItem chip){
        
        ExchangeRequestDialog instance = new ExchangeRequestDialog();
        
        Bundle arguments = new Bundle();
        if (item != null) {
            arguments.putSerializable("excItem", new ExchangeItem(item));
        }
        if (chip != null) {
            arguments.putSerializable("excChip", new ItemBase(chip));
        }
        
        instance.setArguments(arguments);
        
        return instance;
    }

    /**
     * Needs the inflated view, so it runs only from onActivityCreated or from a response callback.
     * soldOut is checked before shortage, so a sold-out item shows the sold-out text whatever the
     * shortage. For example, shortage 3 with soldOut false hides the button and puts 3 into the
     * not-enough text, while shortage 0 with soldOut false wires the button and shows it.
     */
    public final void bindExchangeState(int shortage, boolean soldOut) {

        View rootView = this.getView();

        if(soldOut) {
            rootView.findViewById(R.id.Button_Exchange).setVisibility(View.GONE);
            ((TextView)rootView.findViewById(R.id.Text_Status)).setText(R.string.exchange_dialog_soldout);
            rootView.findViewById(R.id.Text_Status).setVisibility(View.VISIBLE);
        }
        else {
            if(shortage > 0) {
                rootView.findViewById(R.id.Button_Exchange).setVisibility(View.GONE);
                // The string resource is the format pattern and the shortage is its only argument.
                String statusText = String.format(this.getString(R.string.exchange_dialog_notenough), new Object[]{Integer.valueOf(shortage)});
                ((TextView)rootView.findViewById(R.id.Text_Status)).setText(statusText);
                rootView.findViewById(R.id.Text_Status).setVisibility(View.VISIBLE);
            }
            else {
                rootView.findViewById(R.id.Button_Exchange).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A non-null apiRequest marks a request in flight, so repeat taps are
                        // ignored until a callback sets it back to null.
                        if (apiRequest != null) { return; }

                        // The progress view replaces the button while the call runs, so the user
                        // cannot tap it again.
                        rootView.findViewById(R.id.Progress_Center).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.Button_Exchange).setVisibility(View.GONE);
                        apiRequest = application.getApiClient().newApiCall(handler, "chip_exchange");
                        apiRequest.setCallback(new JsonCallback(ExchangeRequestDialog.this) {
                            @Override
                            public void onCancel() {
                            }

                            // On a transport error the button returns and apiRequest is cleared so
                            // the user can retry; code 0 makes showError use the common network
                            // message.
                            @Override
                            public void onError() {
                                ExchangeRequestDialog.this.getView().findViewById(R.id.Progress_Center).setVisibility(View.GONE);
                                ExchangeRequestDialog.this.getView().findViewById(R.id.Button_Exchange).setVisibility(View.VISIBLE);
                                ExchangeRequestDialog.this.apiRequest = null;
                                this.showError(0);
                            }

                            @Override
                            public void onFailure(JSONObject response) {
                                ExchangeRequestDialog.this.getView().findViewById(R.id.Progress_Center).setVisibility(View.GONE);
                                ExchangeRequestDialog.this.getView().findViewById(R.id.Button_Exchange).setVisibility(View.VISIBLE);
                                ExchangeRequestDialog.this.apiRequest = null;
                                String reason = response.optString("reason");
                                // A missing reason falls back to the generic error.
                                if (reason == null) { this.showError(0); return; }

                                // Lack of chips only shows a message; the button stays visible
                                // because it was restored above.
                                if (reason.equals("LACK_CHIP")) {
                                    this.showError(R.string.exchange_dialog_error_notenough);
                                }
                                else if (reason.equals("SOLD_OUT")) {
                                    // Rebinding with shortage 0 and soldOut true takes the
                                    // sold-out branch, which hides the button again and shows the
                                    // sold-out status.
                                    item.soldOut = true;
                                    ExchangeRequestDialog.this.bindExchangeState(0, item.soldOut);
                                    this.showError(R.string.exchange_dialog_error_soldout);
                                }
                                else {
                                    this.showError(0);
                                }
                            }

                            @Override
                            public void onSuccess(JSONObject response) {
                                // The button was hidden at the tap and is not shown again here, so
                                // this dialog cannot start a second exchange.
                                ExchangeRequestDialog.this.getView().findViewById(R.id.Progress_Center).setVisibility(View.GONE);
                                ExchangeRequestDialog.this.apiRequest = null;
                                // -1 is Activity.RESULT_OK, so the host activity reports that an
                                // exchange took place.
                                ExchangeRequestDialog.this.getActivity().setResult(-1);
                                ((TextView)ExchangeRequestDialog.this.getView().findViewById(R.id.Text_CountMine)).setText("×" + String.valueOf(chip.count - chip.limit));
                                try {
                                    // If "data" is missing, getJSONObject throws and the generic
                                    // error is shown, although the progress view is already hidden
                                    // and the result already set.
                                    SafeJsonObject data = SafeJsonObject.fromJsonObject(response.getJSONObject("data"));
                                    final ExchangeItem resultItem = new ExchangeItem(data);
                                    ((TextView)ExchangeRequestDialog.this.getView().findViewById(R.id.Text_Status)).setText(R.string.exchange_dialog_success);
                                    ExchangeRequestDialog.this.getView().findViewById(R.id.Text_Status).setVisibility(View.VISIBLE);
                                    ExchangeRequestDialog.this.getView().findViewById(R.id.Button_Ok).setVisibility(View.VISIBLE);
                                    ExchangeRequestDialog.this.getView().findViewById(R.id.Button_Ok).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View okView) {
                                            // Request code 1 ties this screen to onActivityResult,
                                            // which finishes the host activity when it returns.
                                            Intent intent = ExchangeResultActivity.createIntent(ExchangeRequestDialog.this.getActivity(), resultItem);
                                            ExchangeRequestDialog.this.startActivityForResult(intent, 1);
                                        }
                                    });
                                }
                                catch(JSONException exception) {
                                    exception.printStackTrace();
                                    this.showError(0);
                                }
                            }

                            // 0 means no specific message: it becomes the common network message,
                            // and a "DialogNetworkError" exception is recorded with CrashReporter
                            // before the alert is shown.
                            public void showError(int messageId) {
                                if(messageId == 0) {
                                    messageId = R.string.network_error_common_message;
                                    Exception exception = new Exception("DialogNetworkError");
                                    CrashReporter.recordException2(exception);
                                }

                                CloudAlertDialog.configure(new CloudAlertDialog(), ExchangeRequestDialog.this.getString(R.string.error_title), ExchangeRequestDialog.this.getString(messageId), ExchangeRequestDialog.this.getString(R.string.ok), null).showDialog(ExchangeRequestDialog.this.getFragmentManager(), null);
                            }
                        });
                        // The item's exchangeId and the chip's chipId are the only parameters
                        // sent.
                        apiRequest.putString("exchange_id", item.exchangeId);
                        apiRequest.putInt("chip_id", chip.chipId);
                        apiRequest.execute(false);
                    }
                });
                // Only this branch shows the button and hides the status text.
                rootView.findViewById(R.id.Button_Exchange).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.Text_Status).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both fields are null when there are no arguments, so binding is skipped. The chip's
        // remaining value is passed as the shortage.
        if(this.chip != null && this.item != null) {
            this.bindExchangeState(this.chip.getRemaining(), this.item.soldOut);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever result code the result screen returns, the host activity is closed; super still
        // receives the event.
        if(1 == requestCode) {
            this.getActivity().finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int imageWidth;
        // The shared dialog frame comes from Globals, and this dialog's own layout is inserted
        // into its Layout_Body.
        View rootView = inflater.inflate(Globals.getDialogLayout(), container, false);
        LinearLayout bodyLayout = rootView.findViewById(R.id.Layout_Body);
        View customView = inflater.inflate(R.layout.dialog_exchange_request, null);

        bodyLayout.addView(customView);

        Bundle arguments = this.getArguments();

        if(arguments != null) {
            // Fields are rebuilt from the serialized forms, so later changes such as soldOut
            // affect only this dialog's copy.
            this.item = new ExchangeWithImage(((ExchangeItem)arguments.getSerializable("excItem")));
            this.chip = new BitmapItem(((ItemBase)arguments.getSerializable("excChip")));

            if(this.chip.getBitmap() != null) {
                // 18 is scaled by screen density to get pixels; for example, density 3.0 gives 54
                // px for both width and height.
                imageWidth = (int) Math.round(this.application.getScreenDensity() * 18.0);
                int imageHeight = (int) Math.round(this.application.getScreenDensity() * 18.0);

                // The same chip bitmap and size are used for the owned icon and the cost icon.
                LinearLayout.LayoutParams mineParams = (LinearLayout.LayoutParams) customView.findViewById(R.id.Image_ChipMine).getLayoutParams();
                mineParams.width = imageWidth;
                mineParams.height = imageHeight;
                customView.findViewById(R.id.Image_ChipMine).setLayoutParams(mineParams);
                ((ImageView)customView.findViewById(R.id.Image_ChipMine)).setImageBitmap(this.chip.getBitmap());

                LinearLayout.LayoutParams costParams = (LinearLayout.LayoutParams) customView.findViewById(R.id.Image_ChipCost).getLayoutParams();
                costParams.width = imageWidth;
                costParams.height = imageHeight;
                customView.findViewById(R.id.Image_ChipCost).setLayoutParams(costParams);
                ((ImageView)customView.findViewById(R.id.Image_ChipCost)).setImageBitmap(this.chip.getBitmap());
            }

            ((TextView)customView.findViewById(R.id.Text_CountMine)).setText("×" + String.valueOf(this.chip.count));
            ((TextView)customView.findViewById(R.id.Text_CountCost)).setText("×" + String.valueOf(this.chip.limit));
            ((ImageView)customView.findViewById(R.id.Image_ItemIcon)).setImageBitmap(this.item.getImage());
            ((TextView)customView.findViewById(R.id.Text_ItemName)).setText(this.item.name);
            ((TextView)customView.findViewById(R.id.Text_Desc)).setText(this.item.description);
        }
        else {
            // Without arguments both fields stay null, which makes onActivityCreated skip binding.
            this.item = null;
            this.chip = null;
        }
        return rootView;
    }
}

// endregion
