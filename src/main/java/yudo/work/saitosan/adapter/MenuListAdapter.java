/*
 * Builds the menu rows: each position becomes a MenuItem2 by ordinal, and the matching icon and
 * string label are set on a reused or newly inflated row. Only the INFO entry reads the shared
 * preferences, showing its new marker when KEY_INFO_ALL_ISNEW is true. The title color is read
 * once from the seasonal theme at construction and applied to every row.
 */
package yudo.work.saitosan.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.event.SeasonalTheme;

import yudo.work.saitosan.R;

/**
 * メニューリスト用アダプタ
 */
public class MenuListAdapter extends BaseAdapter
{
    /**
     * Declaration order fixes the on-screen order of the entries; TYPE_NUM marks the count and is
     * never shown as a row.
     */
    public enum MenuItem2 {
        PROFILE,
        INFO,
        WEBLINK,
        SETTING,
        LOGOUT,
        FAQ,
        ABOUT,
        DELETE_ACCOUNT,
        CONTACT,
        TYPE_NUM;

        /**
         * A number with no matching ordinal maps to TYPE_NUM, which getView's default case leaves
         * unbound.
         */
        public static MenuItem2 fromOrdinal(int i) {
            for(MenuItem2 element : values()) {
                if(element.ordinal() == i) return element;
            }
            return TYPE_NUM;
        }
    }

    public LayoutInflater inflater;
    public SharedPreferences prefs;
    public int textColor;

    public MenuListAdapter(Context context, SharedPreferences preferences) {

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        prefs = preferences;

        // Read only here, so a theme change after construction shows only in a new adapter.
        textColor = SeasonalTheme.seasonTitleColor(context);
    }

    @Override
    public int getCount() {
        // TYPE_NUM has ordinal 9, so the list shows the 9 entries before it.
        return MenuItem2.TYPE_NUM.ordinal();
    }

    @Override
    public Object getItem(int position) {
        // There are no item objects; callers go by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        // View生成
        View rowView = convertView;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.row_menu_list, viewGroup, false);
        }

        ImageView newImg = rowView.findViewById(R.id.Image_New);
        ImageView iconImg = rowView.findViewById(R.id.Image_Icon);
        TextView nameText = rowView.findViewById(R.id.Text_Name);
        // Set on every bind, recycled rows included.
        nameText.setTextColor(textColor);

        // Each case sets the marker visibility, icon and label, so a recycled row keeps nothing
        // from the entry it showed before.
        switch (MenuItem2.fromOrdinal(position)) {

            case INFO:
                // The marker is made INVISIBLE and not GONE in every case, so it keeps its space
                // in the row.
                if (prefs.getBoolean("KEY_INFO_ALL_ISNEW", false)) {
                    newImg.setVisibility(View.VISIBLE);
                }
                else newImg.setVisibility(View.INVISIBLE);

                iconImg.setImageResource(2131231839);
                nameText.setText(R.string.menu_info);
                break;
            case SETTING:
                newImg.setVisibility(View.INVISIBLE);
                iconImg.setImageResource(2131231860);
                nameText.setText(R.string.menu_setting);
                break;
            case LOGOUT:
                newImg.setVisibility(View.INVISIBLE);
                iconImg.setImageResource(2131231869);
                nameText.setText(R.string.menu_logout);
                break;
            case DELETE_ACCOUNT:
                newImg.setVisibility(View.INVISIBLE);
                iconImg.setImageResource(2131231877);
                nameText.setText(R.string.menu_account_delete);
                break;
            case ABOUT:
                newImg.setVisibility(View.INVISIBLE);
                iconImg.setImageResource(2131231874);
                nameText.setText(R.string.menu_about);
                break;
            case PROFILE:
                newImg.setVisibility(View.INVISIBLE);
                iconImg.setImageResource(2131231854);
                nameText.setText(R.string.menu_profile_edit);
                break;
            case FAQ:
                newImg.setVisibility(View.INVISIBLE);
                iconImg.setImageResource(2131231809);
                nameText.setText(R.string.menu_faq);
                break;
            case WEBLINK:
                newImg.setVisibility(View.INVISIBLE);
                iconImg.setImageResource(2131231875);
                nameText.setText(R.string.menu_weblink);
                break;
            case CONTACT:
                newImg.setVisibility(View.INVISIBLE);
                iconImg.setImageResource(R.drawable.menu_icon_contact);
                nameText.setText(R.string.menu_contact);
                break;
            default:
                break;
        }

        return rowView;
    }
}
