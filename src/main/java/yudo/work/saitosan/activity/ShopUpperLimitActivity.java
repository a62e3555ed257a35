/*
 * Lists upgrade items from the shop and opens a purchase dialog for the tapped one. Each resume
 * starts a fresh item-list request whose handle is kept in requestTask and cancelled on pause. The
 * callback copies the returned items into a new list and passes it to the adapter; then, on the
 * handler, it hides progress and refreshes the list. Tapping a row fetches the item from the
 * adapter and picks a dialog by item type.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import app.dialog.BuyItemByChipDialog;
import app.dialog.BuyItemDialog;
import app.model2.CancelHandle;
import app.model2.ItemInfo;
import app.model2.ShopItem;
import app.log2.Logger;

import java.util.ArrayList;

import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.adapter.ShopUpperLimitAdapter;
import yudo.work.saitosan.fragment.parts.HeaderFragment;

/**
 * アップグレード一覧
 */
public class ShopUpperLimitActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Created in onCreate and bound to the list; it receives each newly loaded item list through
     * setItems.
     */
    public ShopUpperLimitAdapter adapter;
    /**
     * Replaced with a fresh list on every load that returns an array; keeps its previous contents
     * when the array is null.
     */
    public ArrayList<ShopItem> items;

    /**
     * Non-null while a load is in flight. Both callbacks clear it unless the activity is
     * finishing.
     */
    public CancelHandle requestTask;

    public static Intent createIntent(Activity activity) {
        if (activity == null) {
            return null;
        }
        return new Intent(activity, ShopUpperLimitActivity.class);
    }

    /**
     * Static setters return the value they stored.
     */
    public static CancelHandle setRequestTask(ShopUpperLimitActivity activity, CancelHandle task) {
        activity.requestTask = task;
        return task;
    }

    public static ArrayList<ShopItem> getItems(ShopUpperLimitActivity activity) {
        return activity.items;
    }

    public static ArrayList<ShopItem> setItems(ShopUpperLimitActivity activity, ArrayList<ShopItem> items) {
        activity.items = items;
        return items;
    }

    public static ShopUpperLimitAdapter getAdapter(ShopUpperLimitActivity activity) {
        return activity.adapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_shop_upper_limit);

        HeaderFragment header = (HeaderFragment)getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
        header.setTitle(getString(R.string.shop_upper_limit_title));
        header.showProfileButton(View.INVISIBLE);

        adapter = new ShopUpperLimitAdapter(this);

        ListView list = findViewById(R.id.List_View);
        list.setOnItemClickListener(this);
        list.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, after onPause has cancelled any earlier request.
        loadItems();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The handle is cancelled but not cleared; the next loadItems call overwrites it.
        if (requestTask != null) {
            requestTask.cancel();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ShopItem item = (ShopItem)adapter.getItem(position);
        showItemDetail(item);
    }

    public final void loadItems() {
        setProgressVisibility(View.VISIBLE);
        requestTask = ShopItem.fetchItemList(app.getApiClient(), "8", null, new ShopItem.ItemsCallback() {
            @Override
            public void onItems(ShopItem[] items) {
                // When finishing, requestTask is left as it is and nothing is updated.
                if (isFinishing()) {
                    return;
                }
                requestTask = null;
                // A null array leaves items and the adapter untouched, but the posted runnable
                // still hides progress and notifies the adapter.
                if (items != null) {
                    // A new list is built on each load rather than the old one being changed, so
                    // the adapter gets a fresh reference.
                    ShopUpperLimitActivity.this.items = new ArrayList<ShopItem>();

                    for (ShopItem item : items) {
                        ShopUpperLimitActivity.this.items.add(item);
                    }

                    adapter.setItems(ShopUpperLimitActivity.this.items);
                }

                // The UI changes are posted to the handler, so progress and the list refresh run
                // there after this callback returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ShopUpperLimitActivity.this.setProgressVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onError(final JSONObject json) {
                if (isFinishing()) {
                    return;
                }
                requestTask = null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ShopUpperLimitActivity.this.setProgressVisibility(View.GONE);
                        // A null error body is treated as a network failure; otherwise the
                        // server's error JSON is shown.
                        if (json == null) showNetworkErrorDialog();
                        else showErrorDialog(json);
                    }
                });
            }
        });
    }

    /**
     * POINT items open BuyItemDialog by item id, and CHIP items open BuyItemByChipDialog with the
     * whole item; any other type does nothing. A null item is logged and ignored.
     */
    public final void showItemDetail(ShopItem item) {
        if (item == null) {
            Logger.d(tag, "Item is null");
            return;
        }

        ItemInfo.ItemType type = item.type;
        if (type == ItemInfo.ItemType.POINT) {
            BuyItemDialog dialog = BuyItemDialog.newInstance(item.itemId);
            dialog.showDialog(getSupportFragmentManager(), BuyItemDialog.class.toString());
            dialog.setDismissCallback(new BuyItemDialog.DismissListener() {
                @Override
                public void onDismissed() {

                }
            });
        } else if (type == ItemInfo.ItemType.CHIP) {
            BuyItemByChipDialog dialog = BuyItemByChipDialog.newInstance(item);
            dialog.showDialog(getSupportFragmentManager(), BuyItemByChipDialog.class.toString());
        }
    }

}
