/*
 * Lists FAQ titles from a JSONArray plus one trailing row showing defaultText. Its fields are
 * public and set only from outside, so faqs and inflater must be assigned before the list asks for
 * rows.
 */
package yudo.work.saitosan.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import yudo.work.saitosan.R;

public class FaqListAdapter extends BaseAdapter {

	public JSONArray faqs;
	public String defaultText;
	public LayoutInflater inflater;

	// one extra row after the FAQ entries shows defaultText
	@Override
	public int getCount() {
		int len = faqs.length();
		// An empty array gives zero rows, so the default row appears only when there is at least
		// one FAQ.
		if(len > 0){
			len++;
		}
		return len;
	}

	@Override
	public Object getItem(int position) {
		if(faqs.length() > position){
			return faqs.optJSONObject(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if( convertView == null ){
			convertView = inflater.inflate(R.layout.row_faq_list, parent, false);
		}
		final TextView title = convertView.findViewById(R.id.Text_Title);

		// For the trailing row, position equals faqs.length(), so optJSONObject returns null and
		// defaultText is shown; with 3 FAQs, row 3 is that row.
		final JSONObject faq = faqs.optJSONObject(position);
		if(faq != null){
			title.setText(faq.optString("title"));
		}else{
			title.setText(defaultText);
		}

		return convertView;
	}

}
