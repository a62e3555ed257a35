/*
 * Shows a title, an optional date and a description in a fixed layout, and turns web, ftp and file
 * URLs in the description into links.
 */
package yudo.work.saitosan.fragment;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.fragment.live.UserActionFragment;

import java.util.regex.Pattern;

import yudo.work.saitosan.R;

public class TextDetailFragment extends UserActionFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_text_detail, container, false);
    }

    /**
     * Call only after `onCreateView`, since every lookup goes through `getView()`. A null date
     * hides the date field instead of showing empty text.
     */
    public void showDetails(String title, String date, String desc) {
        TextView titleText = getView().findViewById(R.id.Text_Title);
        titleText.setText(title);
        if (date != null) {
            TextView dateText = getView().findViewById(R.id.Text_Date);
            dateText.setText(date);
        } else {
            getView().findViewById(R.id.Text_Date).setVisibility(View.GONE);
        }
        TextView descText = getView().findViewById(R.id.Text_Desc);
        descText.setText(desc);
        // Links each run of http, https, ftp or file URLs up to the next whitespace. The empty
        // scheme prefix leaves the matched text as the link target.
        Linkify.addLinks(descText, Pattern.compile("(https?|ftp|file)://\\S*"), "");
    }
}
