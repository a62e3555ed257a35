/*
 * Feeds a list view with shop item rows, each showing a name, a point price formatted through a
 * string resource, an icon loaded by Picasso and a description. Callers replace the whole backing
 * list with setItems, and getCount reports zero while that list is null. getView reuses a recycled
 * row when the list view passes one in and fills every field again on each call, so nothing from
 * the row's previous item is left showing.
 */
package yudo.work.saitosan.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.model2.ShopItem;

import java.util.ArrayList;
import java.util.List;

import yudo.work.saitosan.R;

public class ShopUpperLimitAdapter extends BaseAdapter {

    /**
     * Starts as an empty list so the adapter reports zero rows before setItems is first called;
     * setItems may later set it to null.
     */
    public List<ShopItem> items = new ArrayList<ShopItem>();
    public LayoutInflater inflater;
    public Context context;
    public Picasso imageLoader;
    public Resources resources;

    public ShopUpperLimitAdapter(Context context){
        this.context = context;
        this.resources = context.getResources();
        this.imageLoader = Picasso.get();
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // ArrayListのセッター
    public void setItems(ArrayList<ShopItem> items) {
        // Stores the caller's list reference as given, so later changes the caller makes to that
        // list are seen by the next getCount and getView calls.
        this.items = items;
    }

    @Override
    public int getCount() { return items != null ? items.size() : 0; }

    @Override
    public Object getItem(int position) {
        if (items != null)
            return items.get(position);
        else
            return null;
    }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.row_shop_upper_limit, null);

        ShopItem item = items.get(position);

        TextView tv;

        // 商品名
        tv = (TextView)convertView.findViewById(R.id.shopItem_name);
        tv.setVisibility(View.VISIBLE);
        tv.setText(item.name);
        // 商品価格
        tv = (TextView)convertView.findViewById(R.id.shopItem_price);
        tv.setVisibility(View.VISIBLE);
        // The point_count resource supplies the format, and its placeholder must accept the type
        // of item.point.
        tv.setText(String.format(resources.getString(R.string.point_count), item.point));

        // 商品チップアイコン
        ImageView iv = convertView.findViewById(R.id.imageView_PointIcon);
        iv.setVisibility(View.VISIBLE);
        // Clears the bitmap left on a recycled row, so the previous item's icon is not shown while
        // the new one loads.
        iv.setImageBitmap(null);
        final RequestCreator request = imageLoader.load(item.getIconUrl());
        // Requests a 150x150 image that is center-cropped to fill that box; with onlyScaleDown,
        // source images smaller than the box are not enlarged.
        request.resize(150, 150);
        request.centerCrop(); request.onlyScaleDown();
        request.into(iv);

        // 商品説明
        tv = (TextView)convertView.findViewById(R.id.shopItem_description);
        tv.setVisibility(View.VISIBLE);
        tv.setText(item.description);

        return convertView;
    }
}
