/*
 * Lets the user pick search conditions for calls, either two condition kinds with a value each or
 * a single ID typed into one of two fields, and gates the search button behind a subscription, an
 * active time limit, a point purchase, or an hour earned by watching a rewarded ad. Choices are
 * mirrored into searchParams and saved to preferences as they change, so onActivityCreated
 * restores them next time. Each onResume hides the form, loads user items, then calls
 * check_subscription before fading the form in; updateSearchButtons then picks the visible buttons
 * and reschedules itself every second while earned time runs. The listener receives searchParams
 * on dismiss only after the search button was pressed.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.ad.listener.BoolCallback;
import app.log.AndroidUtils;
import app.log.CommonUtils;
import app.model.FilterCatalog;
import app.model.Prefecture;
import app.model.SearchFilter;
import app.model.SearchTag;
import app.model2.ShopItem;
import app.net.JsonClient;
import app.state.ExpiryRegistry;
import app.state.TimeLimit;
import app.util.RewardAdManager;

import java.util.ArrayList;

import org.json.JSONObject;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;
import yudo.work.saitosan.adapter.TextSpinnerAdapter;

public class TelSearchDialog extends BaseDialog
{
	/**
	 * Receives the chosen filter when the dialog is dismissed after a search was applied.
	 */
	public static interface SearchListener
	{
		void onSearchConfirmed(SearchFilter searchParams);
	}

	public SearchFilter searchParams;
	public SearchListener searchListener;
	/**
	 * Set only by applySearch and cleared after restoring saved values, so dismissing without
	 * pressing search does not notify the listener.
	 */
	public boolean searchChanged;
	public Spinner condition1Spinner;
	public Spinner condition2Spinner;
	public Spinner value1Spinner;
	public Spinner value2Spinner;
	public ArrayAdapter<String> valueAdapter1;
	public ArrayAdapter<String> valueAdapter2;
	public EditText userIdEdit;
	public EditText saitoIdEdit;
	public View searchLayout;
	public View progressBar;
	public Button watchButton;
	public Button usePointButton;
	public Button searchButton;
	public TextView detailText;
	public RewardAdManager rewardAd;
	/**
	 * Holds a reward grant that arrived while the fragment was not resumed; onResume posts it and
	 * clears it.
	 */
	public Runnable pendingRunnable;
	/**
	 * Holds the "ads not available" message while it is open, so a later successful ad load can
	 * close it and show the ad at once.
	 */
	public CloudAlertDialog subscriptionRequest;
	/**
	 * Posted one second later by updateSearchButtons to refresh the remaining-time text, forming a
	 * loop that stops when time runs out or the fragment is detached.
	 */
	public Runnable refreshRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			updateSearchButtons();
		}
	};

	public static TelSearchDialog newInstance()
	{
		return new TelSearchDialog();
	}

	/**
	 * Asks the server for subscription state; each callback first clears apiRequest and returns if
	 * the fragment is no longer attached, since its views may be gone. On success it stores the
	 * subscription, refreshes the buttons and fades the form in over 200 ms; failure or a network
	 * error shows a message and closes the dialog.
	 */
	public final void checkSubscription()
	{
		this.apiRequest = this.application.getApiClient().newApiCall(this.handler, "check_subscription");
		this.apiRequest.setCallback(new JsonClient.JsonCallback(this)
		{
			@Override
			public void onSuccess(JSONObject result)
			{
				apiRequest = null;
				if(isAdded() == false)
				{
					return;
				}
				progressBar.setVisibility(View.GONE);
				JSONObject data = result.optJSONObject("data");
				if(data != null)
				{
					// Only a response carrying a data object updates the stored subscription;
					// otherwise the previous state is kept.
					application.setSubscription(data.optJSONObject("subscription"));
				}
				updateSearchButtons();
				searchLayout.setVisibility(View.VISIBLE);
				// Cancelling any running animation and resetting alpha to 0 makes the fade start
				// from fully transparent each time.
				searchLayout.animate().cancel();
				searchLayout.setAlpha(0.0f);
				searchLayout.animate().alpha(1.0f).setDuration(200).start();
			}

			@Override
			public void onFailure(JSONObject result)
			{
				apiRequest = null;
				if(isAdded() == false)
				{
					return;
				}
				progressBar.setVisibility(View.GONE);
				createFromJson(result);
				closeDialog();
			}

			@Override
			public void onError()
			{
				apiRequest = null;
				if(isAdded() == false)
				{
					return;
				}
				progressBar.setVisibility(View.GONE);
				showNetworkError(null);
				closeDialog();
			}

			@Override
			public void onCancel()
			{
			}
		});
		this.apiRequest.execute(false);
	}

	/**
	 * Runs on every onResume; the server check is chained after loadUserItems whether or not that
	 * load reported success, since the result flag is ignored.
	 */
	public final void startLoading()
	{
		this.searchLayout.setVisibility(View.INVISIBLE);
		this.progressBar.setVisibility(View.VISIBLE);
		loadUserItems(new BoolCallback()
		{
			@Override
			public void onResult(boolean userItemsLoaded)
			{
				checkSubscription();
			}
		});
	}

	/**
	 * Enabled and disabled states use two different background resources; the same pair is also
	 * set directly on the ID fields in onInputChanged.
	 */
	public final void setSpinnerEnabled(Spinner spinner, boolean enabled)
	{
		spinner.setEnabled(enabled);
		if(enabled)
		{
			spinner.setBackgroundResource(2131231037);
		}
		else
		{
			spinner.setBackgroundResource(2131231038);
		}
	}

	/**
	 * Creates a fresh ad manager and starts loading; it runs once when the activity is created and
	 * again after each ad is closed.
	 */
	public final void loadRewardAd()
	{
		this.rewardAd = new RewardAdManager(
			getActivity(),
			"YOUR_REWARDED_AD_UNIT_ID",
			"YOUR_AD_NETWORK_ID_1",
			"YOUR_AD_NETWORK_ID_2");
		this.rewardAd.loadAd(new RewardAdManager.LoadListener()
		{
			@Override
			public void onLoaded2()
			{
				// subscriptionRequest is set only while the "ads not available" message from a
				// failed show is open, so a late load replaces that message with the ad itself.
				if(subscriptionRequest != null)
				{
					subscriptionRequest.closeDialog();
					showRewardedAd();
				}
			}

			@Override
			public void onLoadFailed()
			{
				showOkMessage(getString(R.string.video_ad_not_avaiable));
			}
		});
	}

	/**
	 * Only the user ID is re-read here; the other fields of searchParams were already kept current
	 * by the spinner and text listeners.
	 */
	public final void applySearch()
	{
		this.searchChanged = true;
		this.searchParams.userId = this.userIdEdit.getText().toString().trim();
		closeDialog();
	}

	public final void showPointUseDialog()
	{
		BuyItemDialog dialog = BuyItemDialog.newInstance(10);
		dialog.setPurchaseListener(new BuyItemDialog.PurchaseListener()
		{
			@Override
			public void onPurchased(ShopItem shopItem)
			{
				// The purchase callback can arrive after this dialog is detached, so the refresh
				// is skipped then.
				if(isAdded())
				{
					updateSearchButtons();
				}
			}
		});
		dialog.show(getFragmentManager());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Each restored value defaults to 0, meaning no condition kind and the placeholder value,
		// when nothing was saved.
		this.searchParams = new SearchFilter();
		this.searchParams.primaryKind = this.preferences.getInt("KEY_TEL_SEARCH_TYPE_1", 0);
		this.searchParams.secondaryKind = this.preferences.getInt("KEY_TEL_SEARCH_TYPE_2", 0);
		this.searchParams.primaryValue = this.preferences.getInt("KEY_TEL_SEARCH_VALUE_1", 0);
		this.searchParams.secondaryValue = this.preferences.getInt("KEY_TEL_SEARCH_VALUE_2", 0);
		this.searchParams.userId = this.preferences.getString("KEY_TEL_SEARCH_USER_ID", null);

		// Setting the text fires the watcher, and onInputChanged then decides whether an ID
		// disables the condition spinners.
		this.userIdEdit.setText(this.searchParams.userId);
		onInputChanged();
		// Each condition spinner's tag holds its last applied kind; setting it before setSelection
		// makes the resulting selection callback see no change, so the restored value is not reset
		// to 0.
		this.condition1Spinner.setTag(Integer.valueOf(searchParams.primaryKind));
		this.condition1Spinner.setSelection(searchParams.primaryKind);
		this.condition2Spinner.setTag(Integer.valueOf(searchParams.secondaryKind));
		this.condition2Spinner.setSelection(searchParams.secondaryKind);
		// Value lists depend on the kind, so they are filled before the saved value positions are
		// selected.
		populateValueSpinner(value1Spinner, valueAdapter1, searchParams.primaryKind);
		populateValueSpinner(value2Spinner, valueAdapter2, searchParams.secondaryKind);
		this.value1Spinner.setSelection(searchParams.primaryValue);
		this.value2Spinner.setSelection(searchParams.secondaryValue);
		// Restoring fields must not count as a user search, so the flag is cleared after all the
		// setters have run.
		this.searchChanged = false;
		long endTime = this.preferences.getLong("KEY_TEL_PUBLIC_SEARCH_END_TIME", 0L);
		// With a saved end time of 5000 and now 4400, 600 seconds remain and are registered under
		// id 10, the same id read by updateSearchButtons; with nothing saved the difference is
		// negative.
		long remainingSeconds = endTime - AndroidUtils.currentTimeSeconds();
		ExpiryRegistry.getInstance().addItem(10, remainingSeconds);
		updateSearchButtons();
		loadRewardAd();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Uses the app-wide dialog frame layout and fills its body with the search form.
		View contentView = inflater.inflate(Globals.getDialogLayout(), container, false);
		LinearLayout bodyLayout = contentView.findViewById(R.id.Layout_Body);
		setTitleText(getString(R.string.tel_search_title));
		showCloseButton();

		View dialogView = inflater.inflate(R.layout.dialog_tel_search, null);
		bodyLayout.addView(dialogView);
		// The whole inserted form is what startLoading hides and checkSubscription fades back in.
		this.searchLayout = dialogView;
		this.progressBar = dialogView.findViewById(R.id.Progress_Bar);

		// データ
		TextSpinnerAdapter typeAdapter = new TextSpinnerAdapter(getActivity(), R.layout.row_spinner_text);
		// Position in this list is the kind number: 0 the header entry meaning no condition, 1
		// gender, 2 age, 3 prefecture, 4 tag, matching the switch in populateValueSpinner.
		typeAdapter.add(getString(R.string.tel_search_condition_1));
		typeAdapter.add(getString(R.string.prof_gender));
		typeAdapter.add(getString(R.string.prof_age));
		typeAdapter.add(getString(R.string.prof_prefecture));
		typeAdapter.add(getString(R.string.tag));
		this.condition1Spinner = (Spinner)dialogView.findViewById(R.id.Spinner_Condition1);
		this.condition1Spinner.setAdapter(typeAdapter);
		this.condition1Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				onCondition1Changed(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// The second spinner repeats the same kinds so two conditions can be combined.
		typeAdapter = new TextSpinnerAdapter(getActivity(), R.layout.row_spinner_text);
		typeAdapter.add(getString(R.string.tel_search_condition_2));
		typeAdapter.add(getString(R.string.prof_gender));
		typeAdapter.add(getString(R.string.prof_age));
		typeAdapter.add(getString(R.string.prof_prefecture));
		typeAdapter.add(getString(R.string.tag));
		this.condition2Spinner = (Spinner)dialogView.findViewById(R.id.Spinner_Condition2);
		this.condition2Spinner.setAdapter(typeAdapter);
		this.condition2Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				onCondition2Changed(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// Starts with only the placeholder until a kind is chosen and populateValueSpinner refills
		// it.
		this.valueAdapter1 = new TextSpinnerAdapter(getActivity(), R.layout.row_spinner_text);
		this.valueAdapter1.add(getString(R.string.tel_search_select_value));
		this.value1Spinner = (Spinner)dialogView.findViewById(R.id.Spinner_Value1);
		this.value1Spinner.setAdapter(valueAdapter1);
		this.value1Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				onValue1Changed(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		this.valueAdapter2 = new TextSpinnerAdapter(getActivity(), R.layout.row_spinner_text);
		this.valueAdapter2.add(getString(R.string.tel_search_select_value));
		this.value2Spinner = (Spinner)dialogView.findViewById(R.id.Spinner_Value2);
		this.value2Spinner.setAdapter(this.valueAdapter2);
		this.value2Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				onValue2Changed(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// Both ID fields route every edit through onInputChanged, which makes them exclusive of
		// each other and of the condition spinners.
		this.userIdEdit = contentView.findViewById(R.id.EditText_UserId);
		this.userIdEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				onInputChanged();
			}
		});

		this.saitoIdEdit = contentView.findViewById(R.id.EditText_SaitoId);
		this.saitoIdEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				onInputChanged();
			}
		});

		// updateSearchButtons shows either the search button alone or the watch and use-point
		// buttons together.
		this.watchButton = (Button)dialogView.findViewById(R.id.Button_Watch);
		this.watchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showRewardedAd();
			}
		});
		this.usePointButton = (Button)dialogView.findViewById(R.id.Button_Use_Point);
		this.usePointButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showPointUseDialog();
			}
		});
		this.searchButton = (Button)dialogView.findViewById(R.id.Button_Search);
		this.searchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				applySearch();
			}
		});
		this.detailText = (TextView)dialogView.findViewById(R.id.Text_Detail);

		return contentView;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		// The ad manager is released before the listener runs, and the listener is told only when
		// a search was applied.
		this.rewardAd.release();
		this.rewardAd = null;
		if(this.searchListener != null && this.searchChanged)
		{
			this.searchListener.onSearchConfirmed(this.searchParams);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// A reward earned while paused is applied now, on the handler, rather than while the
		// fragment was in the background.
		if(this.pendingRunnable != null)
		{
			this.handler.post(this.pendingRunnable);
			this.pendingRunnable = null;
		}
		// The form and subscription state are reloaded on every resume, not just the first.
		startLoading();
	}

	/**
	 * Shows the loaded rewarded ad; the reward is granted through the handler when resumed, or
	 * held in pendingRunnable until onResume otherwise.
	 */
	public final void showRewardedAd()
	{
		this.rewardAd.show(new RewardAdManager.RewardListener()
		{
			@Override
			public void onShouldReward()
			{
				Runnable runnable = new Runnable()
				{
					@Override
					public void run()
					{
						grantSearchTime();
					}
				};
				if(isResumed())
				{
					handler.post(runnable);
				}
				else
				{
					pendingRunnable = runnable;
				}
			}

			@Override
			public void onAdClosed()
			{
				// rewardAd is null once the dialog has been dismissed, so an ad closing after that
				// does not start a new load.
				if(rewardAd != null)
				{
					rewardAd.release();
					// Releases the used ad and loads a fresh one for the next watch.
					loadRewardAd();
				}
			}

			@Override
			public void onAdFailedToShow()
			{
				// Keeping the returned message lets a later successful load close it and show the
				// ad; the dismiss listener clears it so a load after the user closed it does not
				// pop up an ad.
				subscriptionRequest = showOkMessage(getString(R.string.tel_search_ads_not_avaiable));
				subscriptionRequest.setDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						subscriptionRequest = null;
					}
				});
			}
		});
	}

	/**
	 * The tag comparison filters out selection callbacks that do not change the kind, including
	 * the one fired by setSelection during restore. On a real change the value resets to 0 and
	 * both are saved, since old value positions mean nothing for the new kind.
	 */
	public final void onCondition1Changed(int type)
	{
		int prevType = ((Integer)this.condition1Spinner.getTag()).intValue();
		if(prevType == type)
		{
			return;
		}
		this.condition1Spinner.setTag(Integer.valueOf(type));

		this.searchParams.primaryKind = type;
		this.searchParams.primaryValue = 0;
		this.preferences.edit().putInt("KEY_TEL_SEARCH_TYPE_1", type).apply();
		this.preferences.edit().putInt("KEY_TEL_SEARCH_VALUE_1", 0).apply();
		populateValueSpinner(this.value1Spinner, this.valueAdapter1, type);
		this.value1Spinner.setSelection(0);
	}

	public final void onCondition2Changed(int type)
	{
		int prevType = ((Integer)this.condition2Spinner.getTag()).intValue();
		if(prevType == type)
		{
			return;
		}
		this.condition2Spinner.setTag(Integer.valueOf(type));

		this.searchParams.secondaryKind = type;
		this.searchParams.secondaryValue = 0;
		this.preferences.edit().putInt("KEY_TEL_SEARCH_TYPE_2", type).apply();
		this.preferences.edit().putInt("KEY_TEL_SEARCH_VALUE_2", 0).apply();
		populateValueSpinner(this.value2Spinner, this.valueAdapter2, type);
		this.value2Spinner.setSelection(0);
	}

	/**
	 * Grants one hour: 3600 seconds go into the registry for the live countdown and the end time
	 * now + 3600 is saved, for example now 1000 gives 4600, so onActivityCreated can register what
	 * remains when the dialog opens again.
	 */
	public final void grantSearchTime()
	{
		ExpiryRegistry.getInstance().addItem(10, 60 * 60);

		long endTime = AndroidUtils.currentTimeSeconds() + (60 * 60);
		this.preferences.edit().putLong("KEY_TEL_PUBLIC_SEARCH_END_TIME", endTime).apply();

		updateSearchButtons();
	}

	/**
	 * Values are stored as spinner positions, so 0 is the placeholder and 1 the "not set" entry
	 * for kinds 1 to 4.
	 */
	public final void onValue1Changed(int value)
	{
		this.searchParams.primaryValue = value;
		this.preferences.edit().putInt("KEY_TEL_SEARCH_VALUE_1", value).apply();
	}

	public final void onValue2Changed(int value)
	{
		this.searchParams.secondaryValue = value;
		this.preferences.edit().putInt("KEY_TEL_SEARCH_VALUE_2", value).apply();
	}

	public void setSearchListener(SearchListener listener)
	{
		this.searchListener = listener;
	}

	/**
	 * Rebuilds a value list for a condition kind, starting with the placeholder at position 0;
	 * kinds 1 to 4 add a "not set" entry at position 1 followed by their choices, and any other
	 * kind adds nothing more. With 3 prefectures, kind 3 gives 5 entries and prefecture i sits at
	 * position i + 2.
	 */
	public final void populateValueSpinner(Spinner spinner, ArrayAdapter<String> adapter, int type)
	{
		adapter.clear();
		adapter.add(getString(R.string.tel_search_select_value));

		switch(type)
		{
			case 0:
				break;
			case 1:
				adapter.add(getString(R.string.not_set));
				adapter.add(getString(R.string.prof_gender_male));
				adapter.add(getString(R.string.prof_gender_female));
				break;
			case 2:
				adapter.add(getString(R.string.not_set));
				adapter.add(getString(R.string.prof_age_one));
				adapter.add(getString(R.string.prof_age_two));
				adapter.add(getString(R.string.prof_age_three));
				adapter.add(getString(R.string.prof_age_four));
				adapter.add(getString(R.string.prof_age_five));
				adapter.add(getString(R.string.prof_age_six));
				break;
			case 3:
			{
				FilterCatalog filterCatalog = FilterCatalog.getInstance();
				ArrayList<Prefecture> prefectures = filterCatalog.prefectures;
				// One extra slot holds the "not set" entry ahead of the names, which keep the
				// catalog's order.
				String[] sortedNames = new String[prefectures.size() + 1];
				sortedNames[0] = getString(R.string.not_set);
				int i = 0;
				while(i < prefectures.size())
				{
					sortedNames[i + 1] = prefectures.get(i).name;
					i++;
				}
				adapter.addAll(sortedNames);
				break;
			}
			case 4:
			{
				FilterCatalog filterCatalog = FilterCatalog.getInstance();
				ArrayList<SearchTag> tags = filterCatalog.tags;
				String[] sortedNames = new String[tags.size() + 1];
				sortedNames[0] = getString(R.string.not_set);
				int i = 0;
				while(i < tags.size())
				{
					sortedNames[i + 1] = tags.get(i).name;
					i++;
				}
				adapter.addAll(sortedNames);
				break;
			}
		}
		adapter.notifyDataSetChanged();
		// Kind 0 means no condition, so its value spinner is disabled.
		setSpinnerEnabled(spinner, type != 0);
	}

	/**
	 * Runs on every edit of either ID field and once during restore.
	 */
	public final void onInputChanged()
	{
		String textId = this.userIdEdit.getText().toString().trim();
		String textSaitoId = this.saitoIdEdit.getText().toString().trim();
		// Returning when nothing changed also ends the nested call caused by clearing the other
		// field below, since that setText fires its watcher again.
		if(textId.equals(this.searchParams.userId) && textSaitoId.equals(this.searchParams.saitoId))
		{
			return;
		}
		this.searchParams.userId = textId;
		this.searchParams.saitoId = textSaitoId;
		// ID指定時は条件指定ともう一方のID入力を無効にする
		if(CommonUtils.isNotEmpty(textId) || CommonUtils.isNotEmpty(textSaitoId))
		{
			setSpinnerEnabled(this.condition1Spinner, false);
			setSpinnerEnabled(this.condition2Spinner, false);
			setSpinnerEnabled(this.value1Spinner, false);
			setSpinnerEnabled(this.value2Spinner, false);
			// The filled field wins: with a user ID the other field is cleared and locked,
			// otherwise the user ID field is.
			EditText targetEdit = CommonUtils.isNotEmpty(textId) ? this.saitoIdEdit : this.userIdEdit;
			targetEdit.setText("");
			targetEdit.setEnabled(false);
			targetEdit.setBackgroundResource(2131231038);
		}
		else
		{
			setSpinnerEnabled(this.condition1Spinner, true);
			setSpinnerEnabled(this.condition2Spinner, true);
			// Re-enabling rebuilds the value lists so their enabled state again follows the chosen
			// kinds, then restores the selected positions.
			populateValueSpinner(this.value1Spinner, this.valueAdapter1, this.searchParams.primaryKind);
			populateValueSpinner(this.value2Spinner, this.valueAdapter2, this.searchParams.secondaryKind);
			this.value1Spinner.setSelection(this.searchParams.primaryValue);
			this.value2Spinner.setSelection(this.searchParams.secondaryValue);
			this.saitoIdEdit.setEnabled(true);
			this.saitoIdEdit.setBackgroundResource(2131231037);
			this.userIdEdit.setEnabled(true);
			this.userIdEdit.setBackgroundResource(2131231037);
		}
	}

	/**
	 * Decides which buttons show, checked in this order: premium subscription, an active time
	 * limit, remaining earned time, and otherwise the watch and use-point offers.
	 */
	public final void updateSearchButtons()
	{
		// Cancelling first keeps a single refresh pending however often this is called.
		this.handler.removeCallbacks(this.refreshRunnable);
		if(isAdded() == false)
		{
			return;
		}

		long remainingSeconds = ExpiryRegistry.getInstance().remainingSeconds(10);
		TimeLimit timeLimit = TimeLimit.getInstance();
		if(this.application.isPremium())
		{
			this.watchButton.setVisibility(View.GONE);
			this.usePointButton.setVisibility(View.GONE);
			this.searchButton.setVisibility(View.VISIBLE);
			this.detailText.setText(R.string.tel_search_free_by_subscription);
			return;
		}

		if(timeLimit.active)
		{
			this.watchButton.setVisibility(View.GONE);
			this.usePointButton.setVisibility(View.GONE);
			this.searchButton.setVisibility(View.VISIBLE);
			this.detailText.setText(R.string.tel_search_free_by_point_box);
			return;
		}

		if(remainingSeconds > 0)
		{
			this.watchButton.setVisibility(View.GONE);
			this.usePointButton.setVisibility(View.GONE);
			this.searchButton.setVisibility(View.VISIBLE);
			if(remainingSeconds >= 60)
			{
				// Rounded up so this branch never shows 0 minutes: 125 seconds gives 125 / 60 =
				// 2.08, shown as 3, and exactly 60 gives 1.
				int minutes = (int)Math.ceil((float)remainingSeconds / 60);
				this.detailText.setText(String.format(getString(R.string.remain_time_in_minute), Integer.valueOf(minutes)));
			}
			else
			{
				// Under a minute the exact seconds are shown, counting down once per refresh.
				this.detailText.setText(String.format(getString(R.string.remain_time_in_seconds), Long.valueOf(remainingSeconds)));
			}
			// Runs this method again in one second, which advances the countdown and brings the
			// offers back once no time remains.
			this.handler.postDelayed(this.refreshRunnable, 1000);
		}
		else
		{
			this.watchButton.setVisibility(View.VISIBLE);
			this.usePointButton.setVisibility(View.VISIBLE);
			this.searchButton.setVisibility(View.GONE);
			this.detailText.setText(R.string.tel_search_watch_video_hint);
		}
	}
}
