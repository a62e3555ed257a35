/*
 * Keeps ShopItemAdapter's behavior unchanged except for getLayoutId, which supplies the dialog
 * variant of the shop row layout.
 */
package yudo.work.saitosan.adapter;

import android.content.Context;
import android.os.Handler;

import yudo.work.saitosan.R;

public class DialogShopItemAdapter
extends ShopItemAdapter {

	public DialogShopItemAdapter(Context context, Handler handler) {
		super(context, handler);
	}

	@Override
	public int getLayoutId() {
		return R.layout.row_inapp_item_in_dialog;
	}
}
