/*
 * Turns a JSON array into Banner objects once, in the constructor, and shows each as a row with a
 * title and a Picasso-loaded image sized from the banner's width and height. A tap on a row's
 * image is passed to the registered LinkClickListener as a row position, which getLink can turn
 * back into the Banner.
 */
package yudo.work.saitosan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import app.log.AndroidUtils;

import app.model.Banner;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.view.AspectRatioImageView;

/**
 * リンクの一覧表現用アダプタ。
 */
public class WebLinkListAdapter extends BaseAdapter {

    public Context context;
    public Picasso imageLoader;
    public ArrayList<Banner> links;
    public LayoutInflater inflater;
    public LinkClickListener linkListener;

    /**
     * Receives only the tapped row index; the Banner itself comes from getLink.
     */
    public interface LinkClickListener {
        void onLinkClick(int row);
    }

    public Banner getLink(int row) {
        return links.get(row);
    }

    public WebLinkListAdapter(Context context, JSONArray links) {
        this.context = context;
        this.imageLoader = Picasso.get();
        this.links = new ArrayList<Banner>();

        // JSONから構築
        if (links != null && links.length() > 0) {
            this.links.clear();
            // Each array element becomes one Banner, kept in the array's order, so row n shows
            // element n.
            for (int i = 0; i < links.length(); i++) {

                JSONObject link = links.optJSONObject(i);
                Banner dto = new Banner(link);
                this.links.add(dto);
            }
        }

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setLinkListener(LinkClickListener listener) {
        linkListener = listener;
    }

    @Override
    public int getCount() {
        return links.size();
    }

    @Override
    public Object getItem(int i) {
        return links.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // A recycled row is reused; title, image and click listener are all reset below so no data
        // carries over from its previous position.
        if (view == null) {
            view = inflater.inflate(R.layout.row_weblink_list, parent, false);
        }

        TextView title = view.findViewById(R.id.Text_Title);
        AspectRatioImageView image = view.findViewById(R.id.Image_Banner);

        Banner link = links.get(position);

        title.setText(link.title);
        // The banner's stored width and height go to the view before the image loads, so its size
        // does not depend on the downloaded bitmap.
        image.setOriginalSize(link.width, link.height);
        image.setDominantMeasurement(1);
        imageLoader.load(link.image).into(image);

        AndroidUtils.enableTouchFeedback(image);
        // A new listener replaces the old one on every bind, so a recycled row reports its current
        // position. linkListener is read at tap time, so it can be set after the rows are shown.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (linkListener != null) {
                    linkListener.onLinkClick(position);
                }
            }
        });
        return view;
    }
}
