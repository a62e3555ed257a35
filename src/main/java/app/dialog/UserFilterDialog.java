/*
 * Lets the user pick up to two search conditions, each with a value, and saves them as
 * FilterSettings in preferences. onCreateView builds four spinners whose selections write straight
 * into the filter field. onActivityCreated loads that field from preferences and restores the
 * spinners. Search is offered only while ExpiryRegistry reports time left for the item that the
 * buy button sells. updateCountdown shows that time and reposts itself every second through the
 * inherited handler. A successful submit saves the filter, marks it changed and closes the dialog,
 * and onDismiss then passes it to the result listener.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import app.model.FilterCatalog;
import app.model.FilterSettings;
import app.model.Prefecture;
import app.model.SearchTag;
import app.model2.ShopItem;
import app.state.ExpiryRegistry;
import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;
import yudo.work.saitosan.adapter.TextSpinnerAdapter;

// region class UserFilterDialog

public class UserFilterDialog extends BaseDialog {
    
    /**
     * Working copy loaded from preferences; spinner callbacks edit it directly, and only
     * submitFilter writes it back.
     */
    public FilterSettings filter;
    
    /**
     * Set only by a successful submit and reset in onActivityCreated; it decides whether onDismiss
     * notifies the listener.
     */
    public boolean filterChanged;
    
    /**
     * Its tag holds the condition type now applied, which lets setCondition1 ignore repeat
     * selections.
     */
    public Spinner condition1Spinner;
    
    public Spinner condition2Spinner;
    
    public Spinner value1Spinner;
    
    public Spinner value2Spinner;
    
    public Button clearButton;
    
    public Button buyButton;
    
    public Button searchButton;
    
    /**
     * Refilled by populateValueSpinner whenever condition 1 changes, so its positions follow the
     * current type.
     */
    public ArrayAdapter<String> value1Adapter;
    
    public ArrayAdapter<String> value2Adapter;

    /**
     * Posted once to the handler on the next onResume and then cleared.
     */
    public Runnable pendingAction;

    public TextView detailText;

    public TextView errorText;
    
    public View contentView;
    
    public FilterResultListener resultListener;
    
    public static UserFilterDialog newInstance() {
        
        return new UserFilterDialog();
    }

    /**
     * Calls updateCountdown, which reposts this runnable every second while time remains.
     */
    public Runnable countdownTick = new Runnable() {

        @Override
        public void run() {

            updateCountdown();
        }
    };

    /**
     * The countdown is refreshed before the fade so the text is current. Cancelling first stops an
     * earlier fade, and the alpha is reset to 0 before animating to 1 over 200 ms.
     */
    public final void fadeIn() {

        this.updateCountdown();
        this.contentView.setVisibility(View.VISIBLE);
        this.contentView.animate().cancel();
        this.contentView.setAlpha(0);
        this.contentView.animate().alpha(1).setDuration(200).start();
    }

    /**
     * Enabled state and background change together so a disabled spinner also looks disabled.
     */
    public final void setSpinnerEnabled(Spinner spinner, boolean enabled) {
        
        spinner.setEnabled(enabled);
        
        if (enabled) {

            spinner.setBackgroundResource(R.drawable.bg_spinner_base);
        } else {

            spinner.setBackgroundResource(R.drawable.bg_spinner_disabled);
        }
    }

    /**
     * Sells the same item id that updateCountdown checks. After a purchase, isAdded stops view
     * access once the fragment is detached, and updateCountdown switches from the buy button to
     * the search button.
     */
    public final void showPurchaseDialog() {

        BuyItemDialog buyDialog = BuyItemDialog.newInstance(200004);

        buyDialog.setPurchaseListener(new BuyItemDialog.PurchaseListener() {

            @Override
            public void onPurchased(ShopItem resultItem) {

                if (isAdded()) {

                    updateCountdown();
                }
            }
        });

        buyDialog.show(this.getFragmentManager());
    }

    /**
     * Clears the stored filter, reloads defaults from the cleared preferences and restores the
     * spinners. filterChanged is not set, so clearing alone does not notify the listener.
     */
    public final void resetFilter() {

        FilterSettings.clearPreferences(this.preferences);
        this.filter = new FilterSettings(this.preferences);
        this.restoreSpinners();
        this.showDetail();
    }

    public final void submitFilter() {

        // Type 0 means no condition, so two empty conditions pass, but two equal real types are
        // rejected; for example, 3 and 3 shows the error and 0 and 0 saves.
        if (filter.filterType1 != 0 && filter.filterType1 == filter.filterType2) {

            String errorText = this.getString(R.string.user_filter_error_duplicate);

            this.errorText.setText(errorText);
            this.errorText.setVisibility(View.VISIBLE);
            this.detailText.setVisibility(View.INVISIBLE);
        } else {

            this.filter.savePreferences(this.preferences);

            this.filterChanged = true;
            this.closeDialog();
        }
    }

    /**
     * A new type resets the value to position 0, the placeholder, and rebuilds the value list. The
     * tag check lets the listener call caused by restoreSpinners' setSelection keep the restored
     * value.
     */
    public final void setCondition1(int filterType) {

        int nowType = (Integer) this.condition1Spinner.getTag();

        if (nowType == filterType) { return; }

        // The tag is updated before the list is rebuilt, so the selection callback this triggers
        // sees the same type and returns.
        this.condition1Spinner.setTag(filterType);

        this.filter.filterType1 = filterType;
        this.filter.filterValue1 = 0;

        this.populateValueSpinner(this.value1Spinner, this.value1Adapter, filterType);
        this.value1Spinner.setSelection(0);
        this.showDetail();
    }

    public final void setCondition2(int filterType) {

        int nowType = (Integer) this.condition2Spinner.getTag();

        if (nowType == filterType) { return; }

        this.condition2Spinner.setTag(filterType);

        this.filter.filterType2 = filterType;
        this.filter.filterValue2 = 0;

        this.populateValueSpinner(this.value2Spinner, this.value2Adapter, filterType);
        this.value2Spinner.setSelection(0);
        this.showDetail();
    }

    /**
     * The spinner position is stored as the value: 0 is the placeholder, and for types 1 to 4
     * position 1 is the not-set entry.
     */
    public final void setValue1(int position) {

        this.filter.filterValue1 = position;
    }

    public final void setValue2(int position) {

        this.filter.filterValue2 = position;
    }
    
    /**
     * Swaps the error message back to the detail line.
     */
    public void showDetail() {

        this.errorText.setVisibility(View.INVISIBLE);
        this.detailText.setVisibility(View.VISIBLE);
    }
    
    // region [Public] Method - Set Listener
    
    public void setResultListener(FilterResultListener listener) {
        
        this.resultListener = listener;
    }
    
    // endregion

    public final void restoreSpinners() {

        this.condition1Spinner.setTag(this.filter.filterType1);
        this.condition1Spinner.setSelection(this.filter.filterType1);

        this.condition2Spinner.setTag(this.filter.filterType2);
        this.condition2Spinner.setSelection(this.filter.filterType2);

        this.populateValueSpinner(this.value1Spinner, this.value1Adapter, this.filter.filterType1);
        this.populateValueSpinner(this.value2Spinner, this.value2Adapter, this.filter.filterType2);

        this.value1Spinner.setSelection(this.filter.filterValue1);
        this.value2Spinner.setSelection(this.filter.filterValue2);
    }

    /**
     * Position 0 is always the placeholder; the case numbers must match the order of the condition
     * spinners' entries. Types 1 to 4 add a not-set entry next, so catalog entry i appears at
     * position i + 2; for example, the first prefecture is at position 2. Any other type, 0
     * included, leaves only the placeholder and disables the spinner.
     */
    public final void populateValueSpinner(Spinner spinner, ArrayAdapter<String> adapter, int filterType) {
        
        adapter.clear();
        adapter.add(this.getString(R.string.tel_search_select_value));
        
        switch (filterType) {
            
            case 1:
                /** 性別 */
                adapter.add(this.getString(R.string.not_set));
                adapter.add(this.getString(R.string.prof_gender_male));
                adapter.add(this.getString(R.string.prof_gender_female));
                break;
            case 2:
                /** 年代 */
                adapter.add(this.getString(R.string.not_set));
                adapter.add(this.getString(R.string.prof_age_one));
                adapter.add(this.getString(R.string.prof_age_two));
                adapter.add(this.getString(R.string.prof_age_three));
                adapter.add(this.getString(R.string.prof_age_four));
                adapter.add(this.getString(R.string.prof_age_five));
                adapter.add(this.getString(R.string.prof_age_six));
                break;
            case 3:
                /** 都道府県 */
                ArrayList<Prefecture> prefectures = FilterCatalog.getInstance().prefectures;
                String[] prefArray = new String[prefectures.size() + 1];
                prefArray[0] = this.getString(R.string.not_set);
                for (int i = 0; i < prefectures.size(); i++) {
                    
                    prefArray[i + 1] = prefectures.get(i).name;
                }
                
                adapter.addAll(prefArray);
                break;
            case 4:
                /** タグ */
                ArrayList<SearchTag> tags = FilterCatalog.getInstance().tags;
                String[] tagArray = new String[tags.size() + 1];
                tagArray[0] = this.getString(R.string.not_set);
                for (int i = 0; i < tags.size(); i++) {
                    
                    tagArray[i + 1] = tags.get(i).name;
                }
                
                adapter.addAll(tagArray);
                break;
            case 5:
                /** サイトーさん利用日数 */
                adapter.add(this.getString(R.string.user_filter_saito_days_3));
                adapter.add(this.getString(R.string.user_filter_saito_days_10));
                adapter.add(this.getString(R.string.user_filter_saito_days_30));
                adapter.add(this.getString(R.string.user_filter_saito_days_90));
                adapter.add(this.getString(R.string.user_filter_saito_days_365));
                break;
            case 6:
                adapter.add(this.getString(R.string.user_filter_autocall_on));
                adapter.add(this.getString(R.string.user_filter_autocall_off));
                break;
        }
        
        // Notifying makes the spinner redraw the refilled list before its enabled state is set.
        adapter.notifyDataSetChanged();
        this.setSpinnerEnabled(spinner, filterType != 0);
    }

    /**
     * Pending ticks are removed first so repeated calls never stack timers. The isAdded check ends
     * the loop once the fragment is detached. With time left, search replaces buy; otherwise buy
     * returns and the expiry text is shown.
     */
    public final void updateCountdown() {

        this.handler.removeCallbacks(this.countdownTick);

        if (!this.isAdded()) { return; }

        ExpiryRegistry registry = ExpiryRegistry.getInstance();
        long remaining = registry.remainingSeconds(200004);

        if (remaining > 0) {

            this.buyButton.setVisibility(View.GONE);
            this.searchButton.setVisibility(View.VISIBLE);

            String timeString;
            if (remaining >= 60) {

                // Float division rounded up, so 61 seconds shows 2 minutes; below 60 the seconds
                // are shown directly, so 59 shows 59 seconds.
                int minutes = (int) Math.ceil(remaining / 60f);
                timeString = String.format(this.getString(R.string.remain_time_in_minute), minutes);
            } else {

                timeString = String.format(this.getString(R.string.remain_time_in_seconds), remaining);
            }

            this.detailText.setText(timeString);
            // One-second repost keeps the shown time current until remaining reaches 0.
            this.handler.postDelayed(this.countdownTick, 1000L);
        } else {

            this.buyButton.setVisibility(View.VISIBLE);
            this.searchButton.setVisibility(View.GONE);
            this.detailText.setText(R.string.user_filter_item_expire_time);
        }
    }

    // region [BaseDialog] Method - Lifecycle
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        
        super.onActivityCreated(savedInstanceState);

        // The filter must exist before restoreSpinners reads it; filterChanged is cleared so an
        // earlier submit does not carry over.
        this.filter = new FilterSettings(this.preferences);
        this.updateCountdown();
        this.restoreSpinners();
        this.filterChanged = false;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View rootView = inflater.inflate(Globals.getDialogLayout(), container, false);
        LinearLayout layout = rootView.findViewById(R.id.Layout_Body);
        
        this.showCloseButton();
        this.setTitleText(this.getString(R.string.user_filter_title));

        View customView = inflater.inflate(R.layout.dialog_user_filter, null);
        layout.addView(customView);

        this.contentView = customView;

        // ---- Condition 1
        ArrayAdapter<String> condition1Adapter = new TextSpinnerAdapter(this.getActivity(), R.layout.row_spinner_text);
        // Adapter position is the filter type: 0 is the placeholder meaning no condition, and 1 to
        // 6 match the cases in populateValueSpinner.
        condition1Adapter.add(this.getString(R.string.tel_search_condition_1));
        condition1Adapter.add(this.getString(R.string.prof_gender));
        condition1Adapter.add(this.getString(R.string.prof_age));
        condition1Adapter.add(this.getString(R.string.prof_prefecture));
        condition1Adapter.add(this.getString(R.string.tag));
        condition1Adapter.add(this.getString(R.string.user_filter_saito_days));
        condition1Adapter.add(this.getString(R.string.user_filter_autocall));

        this.condition1Spinner = customView.findViewById(R.id.Spinner_Condition1);
        this.condition1Spinner.setAdapter(condition1Adapter);
        this.condition1Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                setCondition1(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // ---- Condition 2
        ArrayAdapter<String> condition2Adapter = new TextSpinnerAdapter(this.getActivity(), R.layout.row_spinner_text);
        // Same order as condition 1, so both spinners use the same type numbers, which the
        // duplicate check in submitFilter compares.
        condition2Adapter.add(this.getString(R.string.tel_search_condition_2));
        condition2Adapter.add(this.getString(R.string.prof_gender));
        condition2Adapter.add(this.getString(R.string.prof_age));
        condition2Adapter.add(this.getString(R.string.prof_prefecture));
        condition2Adapter.add(this.getString(R.string.tag));
        condition2Adapter.add(this.getString(R.string.user_filter_saito_days));
        condition2Adapter.add(this.getString(R.string.user_filter_autocall));

        this.condition2Spinner = customView.findViewById(R.id.Spinner_Condition2);
        this.condition2Spinner.setAdapter(condition2Adapter);
        this.condition2Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                setCondition2(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // ---- Value 1
        this.value1Adapter = new TextSpinnerAdapter(this.getActivity(), R.layout.row_spinner_text);
        // Holds only the placeholder until restoreSpinners fills it for the saved type.
        this.value1Adapter.add(this.getString(R.string.tel_search_select_value));

        this.value1Spinner = customView.findViewById(R.id.Spinner_Value1);
        this.value1Spinner.setAdapter(this.value1Adapter);
        this.value1Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                setValue1(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // ---- Value 2
        this.value2Adapter = new TextSpinnerAdapter(this.getActivity(), R.layout.row_spinner_text);
        this.value2Adapter.add(this.getString(R.string.tel_search_select_value));

        this.value2Spinner = customView.findViewById(R.id.Spinner_Value2);
        this.value2Spinner.setAdapter(this.value2Adapter);
        this.value2Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                setValue2(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // ---- Button - Clear
        this.clearButton = customView.findViewById(R.id.Button_Clear);
        this.clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                resetFilter();
            }
        });

        // ---- Button - Buy
        this.buyButton = customView.findViewById(R.id.Button_Buy);
        this.buyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showPurchaseDialog();
            }
        });

        // ---- Button - Search
        this.searchButton = customView.findViewById(R.id.Button_Search);
        this.searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                submitFilter();
            }
        });

        // The detail and error lines share one slot: submitFilter shows the error, and showDetail
        // switches back.
        this.detailText = customView.findViewById(R.id.Text_Detail);
        this.errorText = customView.findViewById(R.id.Text_Error);

        // ---- Hide error view by default
        this.errorText.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // The listener runs after super and only after a successful submit, and it receives the
        // filter that was saved.
        super.onDismiss(dialog);

        if (this.resultListener != null && this.filterChanged)
        {
            this.resultListener.onFilterResult(this.filter);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Posting defers the action until after resume finishes, and clearing it stops it from
        // running again.
        if (this.pendingAction != null) {

            this.handler.post(this.pendingAction);
            this.pendingAction = null;
        }

        // Every resume replays the fade and restarts the countdown, which was stopped once the
        // fragment left.
        this.fadeIn();
    }
    
    // endregion

    // region [Interface] FilterResultListener

    public interface FilterResultListener {

        void onFilterResult(FilterSettings filter);
    }

    // endregion
}

// endregion
