/*
 * Lists news entries from a JSON array under one fixed first row that announces an update. Each
 * entry's "time" in epoch seconds is shown as a month/day date. The entry is flagged NEW when that
 * time is not before a cutoff chosen at construction. setHasUpdate decides only whether the first
 * row shows its badge.
 */
package yudo.work.saitosan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import yudo.work.saitosan.R;

public class InfoListAdapter extends BaseAdapter {

    public Context context;
    public JSONArray infos;
    public LayoutInflater inflater;
    public SimpleDateFormat dateFormat;
    public int timeLimit;
    public boolean hasUpdate;

    public InfoListAdapter(Context context,  JSONArray array, int limitTime) {
        this.context = context;
        if (array != null) {
            infos = array;
        } else {
            infos = new JSONArray();
        }
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The "M/d" pattern gives dates such as 3/7, with no year and no zero padding.
        dateFormat = new SimpleDateFormat("M/d");
        int now = (int)(System.currentTimeMillis() / 1000);
        // The cutoff is the earlier of now and limitTime, so a limit in the future has no effect.
        // For example, limitTime 2000 with now 1500 gives a cutoff of 1500.
        timeLimit = now < limitTime ? now : limitTime;
    }

    public String formatDate(int time) {
        // Multiplying by the long 1000L keeps the step in long arithmetic; an int product of
        // current epoch seconds times 1000 would overflow.
        return dateFormat.format(new Date(time * 1000L));
    }

    public void setHasUpdate(boolean bool) {
        hasUpdate = bool;
    }

    @Override
    public int getCount() {
        // The extra one is the fixed update row at position 0, so an empty array still yields one
        // row.
        return infos.length() + 1;
    }

    @Override
    public Object getItem(int position) {
        return infos.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.row_info_list, parent, false);
        }

        ImageView imageNew = view.findViewById(R.id.Image_New);
        TextView textTitle = view.findViewById(R.id.Text_Title);
        TextView textDate = view.findViewById(R.id.Text_Date);

        boolean dispNew;
        if (position == 0) {
            dispNew = hasUpdate;
            textTitle.setText(context.getString(R.string.update_info));
            textDate.setText(context.getString(R.string.NEW));
        } else {
            // Rows after the first are shifted by one, so position 1 shows entry 0. A missing or
            // non-object entry becomes an empty object, giving time 0 and an empty title.
            JSONObject jInfo = infos.optJSONObject(position - 1);
            if (jInfo == null ) {
                jInfo = new JSONObject();
            }
            int time = jInfo.optInt("time");
            // An entry is NEW when its time is at or after the cutoff. With a cutoff of 1000, an
            // entry at 1000 is NEW and one at 999 is not.
            dispNew = timeLimit > time ? false : true;

            textTitle.setText(jInfo.optString("title"));
            textDate.setText(formatDate(time));
        }

        if (dispNew) {
            imageNew.setVisibility(View.VISIBLE);
        } else {
            imageNew.setVisibility(View.INVISIBLE);
        }

        return view;
    }

}
