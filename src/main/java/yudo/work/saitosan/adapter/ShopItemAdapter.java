/*
 * Lists shop products. loadItems builds Product objects from a JSON array, applyPrices overwrites
 * prices on the loaded items using the application's per-id lookup, and getProductIds gathers the
 * non-blank ids. Because the last two read the current items, they only see products loaded before
 * the call. getView draws the title, price, icon and description, and for limited items rewrites
 * the remaining count in the description and disables the background when the item is sold out.
 */
package yudo.work.saitosan.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import b.c.a.a.g_2;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.log.SafeJsonObject;
import app.model.Product;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.SaitoApplication;

public class ShopItemAdapter extends BaseAdapter {
	public List<Product> items = new ArrayList<>();
	public LayoutInflater inflater;
	public Context context;
	public Picasso mImageLoader;

	public ShopItemAdapter(Context context, Handler uiHandler) {
		this.context = context;
		mImageLoader = Picasso.get();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Returns null, not an empty list, when there are no items or every id is null or empty.
	 */
	public ArrayList<String> getProductIds() {
		int count = items.size();
		if (count <= 0) {
			return null;
		}
		ArrayList<String> skus = new ArrayList<>();
		for (int i = 0; i < count; ++i) {
			String id = items.get(i).getProductId();
			if (id == null || id.length() <= 0) {
				continue;
			}
			skus.add(id);
		}
		if (skus.size() > 0) {
			return skus;
		}
		return null;
	}

	public void loadItems(JSONArray array) {
		// The list is cleared first, so a null array leaves it empty. An element that cannot be
		// read as an object is logged and skipped while the rest still load.
		items.clear();
		if (array == null) {
			return;
		}
		for (int i = 0; i < array.length(); ++i) {
			try {
				JSONObject obj = array.getJSONObject(i);
				SafeJsonObject sobj = SafeJsonObject.fromJsonObject(obj);
				items.add(new Product(sobj));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void applyPrices(SaitoApplication that) {
		for (Product p : items) {
			g_2 info = that.getProductInfo(p.getProductId());
			// Products for which getProductInfo returns null keep their existing price.
			if (info != null) {
				p.setPrice(info.a());
			}
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public int getLayoutId() {
		return R.layout.row_inapp_item;
	}

	@Override
	public View getView(final int position, View row, ViewGroup parent) {
		if (row == null) {
			row = inflater.inflate(getLayoutId(), null);
		}

		Product item = items.get(position);

		ImageView imgBg = row.findViewById(R.id.Image_Bg);
		TextView textName = row.findViewById(R.id.shopItem_name);
		TextView textDescription = row.findViewById(R.id.shopItem_description);
		TextView textPrice = row.findViewById(R.id.shopItem_price);
		ImageView imgIcon = row.findViewById(R.id.imageView_PointIcon);

		if (imgBg != null) {
			// Re-enabled on every bind so a recycled row does not keep a sold-out state from
			// another item.
			imgBg.setEnabled(true);
		}

		// アイテム名
		textName.setVisibility(View.VISIBLE);
		textName.setText(item.getTitle());

		// 値段
		textPrice.setVisibility(View.VISIBLE);
		textPrice.setText(item.getPrice());

		// アイコン
		imgIcon.setVisibility(View.VISIBLE);
		// A pending load is cancelled and the image cleared so that a previous item's icon cannot
		// land in this recycled view. Items without an icon stay blank.
		mImageLoader.cancelRequest(imgIcon);
		imgIcon.setImageBitmap(null);
		if (item.hasIcon()) {
			final RequestCreator request = mImageLoader.load(item.getIcon());
			request.resize(96, 96);
			request.onlyScaleDown();
			request.into(imgIcon);
		}

		// 説明文
		String content = item.getDescription();
		if (item.limited) {
			// Example: with remainCount 3, every "4" in the text becomes "3", then each "???"
			// becomes "3". Limited items must have a non-null description.
			content = content.replace(String.valueOf(item.remainCount + 1), String.valueOf(item.remainCount)).replace("???", String.valueOf(item.remainCount));

			if (imgBg != null) {
				// Zero or fewer remaining disables the background to mark the item as sold out.
				if (item.remainCount <= 0) {
					imgBg.setEnabled(false);
				}
			}
		}
		textDescription.setVisibility(View.VISIBLE);
		textDescription.setText(content);

		return row;
	}
}
