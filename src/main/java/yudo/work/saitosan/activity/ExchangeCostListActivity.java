/*
 * Shows the cost list for one exchange. createIntent wraps the exchange in an ExchangeItem and
 * keeps only the chips that the exchange lists with a positive cost, copying each with limit set
 * to that cost. It stores a count plus one numbered extra per chip, and onCreate reads them back
 * in the same order and binds them to ExchangeCostListFragment.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import app.model.ExchangeItem;
import app.model.ExchangeWithImage;
import app.model2.BitmapItem;
import app.model2.ItemBase;

import java.io.Serializable;
import java.util.ArrayList;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.ExchangeCostListFragment;
import yudo.work.saitosan.fragment.parts.HeaderFragment;

/**
 * 交換コスト一覧画面
 */
public class ExchangeCostListActivity extends BaseActivity {

    /**
     * For each chip, chipCosts is scanned linearly for its chipId. Example: chips with ids 5 and 7
     * and chipCosts {5→3} give one copy of chip 5 with limit 3; chip 7 is dropped. The Intent then
     * holds chipCount 1 and "chipDataBase0".
     */
    public static Intent createIntent(Activity activity, ExchangeWithImage exc, ArrayList<BitmapItem> chipList) {
        if (activity == null) {
            return null;
        }

        int chipListSize;
        Intent intent = new Intent(activity, ExchangeCostListActivity.class);

        ExchangeItem item = new ExchangeItem(exc);

        intent.putExtra("excItem", item);

        ItemBase tmpItem = null;

        // チップリストに交換の必要数をつける
        ArrayList<ItemBase> chipDataList = new ArrayList<ItemBase>();

        chipListSize = chipList.size();
        for (int index = 0; index < chipListSize; index++) {
            int limit = 0;

            tmpItem = chipList.get(index);

            for (int j = 0; j < exc.chipCosts.size(); j++) {
                if (exc.chipCosts.keyAt(j) == tmpItem.chipId) {
                    limit = exc.chipCosts.valueAt(j);
                    break;
                }
            }

            // 必要数の記述がある物だけ選別
            if (limit > 0) {
                // A new ItemBase is built instead of setting limit on the caller's chip, so the
                // passed-in list keeps its values.
                tmpItem = new ItemBase(chipList.get(index));
                tmpItem.limit = limit;
                chipDataList.add(tmpItem);
            }

        }

        chipListSize = chipDataList.size();
        intent.putExtra("chipCount", chipListSize);

        for (int i = 0; i < chipListSize; i++) {
            // The cast requires each ItemBase to be Serializable; a non-serializable item throws
            // ClassCastException here.
            intent.putExtra("chipDataBase" + String.valueOf(i), (Serializable) chipDataList.get(i));
        }
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_exchange_cost_list);

        HeaderFragment header = (HeaderFragment) getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
        header.setTitle(getString(R.string.exchange_cost_title));
        header.showProfileButton(View.INVISIBLE);

        Bundle bundle = getIntent().getExtras();
        // Without extras the fragment is never bound and shows nothing from this screen.
        if (bundle == null) {
            return;
        }

        ArrayList<ItemBase> chipList = new ArrayList<ItemBase>();

        // getInt returns 0 when the key is missing, so the loop then adds no chips.
        int chipCount = bundle.getInt("chipCount");

        for (int index = 0; index < chipCount; index++) {
            ItemBase chip;

            chip = (ItemBase) bundle.getSerializable("chipDataBase" + String.valueOf(index));
            chipList.add(chip);
        }

        ExchangeCostListFragment listFragment = (ExchangeCostListFragment) getSupportFragmentManager().findFragmentById(
                R.id.Fragment_Body);

        listFragment.bindItem((ExchangeItem) bundle.getSerializable("excItem"), chipList);
    }
}
