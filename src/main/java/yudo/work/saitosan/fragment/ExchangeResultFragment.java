/*
 * Shows one completed exchange: its name, registration date, and the coupon and inquiry codes,
 * each with a copy button. showResult must run after the view exists; it stores both codes in
 * fields that the click listeners read back through static accessors, and hides the area of any
 * code that is null. copyText2 puts plain text on the clipboard through the framework
 * ClipboardManager on API 11 and later, and through android.text.ClipboardManager on older
 * devices.
 */
package yudo.work.saitosan.fragment;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.fragment.live.UserActionFragment;
import app.model.ExchangeItem;

import java.text.SimpleDateFormat;
import java.util.Date;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

public class ExchangeResultFragment extends UserActionFragment {
	public String couponCode;
	public String inquiryCode;

	/**
	 * Static accessors like this one let the click listeners read the stored codes at click time.
	 */
	public static String getCouponCode(ExchangeResultFragment fragment) {
		return fragment.couponCode;
	}

	public static void runCopyText(ExchangeResultFragment fragment, String text) {
		fragment.copyText2(text);
	}

	public static String getInquiryCode(ExchangeResultFragment fragment) {
		return fragment.inquiryCode;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_exchange_result, container, false);
	}

	// Copies the text to the clipboard, using the old clipboard API on devices before Honeycomb
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public final void copyText2(String text) {
		// A null text leaves the clipboard unchanged.
		if (text == null) {
			return;
		}
		if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
			ClipData.Item cdi = new ClipData.Item(text);
			String[] mimeType = new String[1];
			mimeType[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
			// The clip carries one plain-text item under the label "text_data".
			ClipDescription desc = new ClipDescription("text_data", mimeType);
			ClipData cd = new ClipData(desc, cdi);
			ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setPrimaryClip(cd);
		}
		else {
			android.text.ClipboardManager cm = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setText(text);
		}
	}
	
	public void showResult(final ExchangeItem item) {
		// Both codes are kept in fields so the copy buttons can still reach them after this method
		// returns.
		couponCode = Globals.copyString(item.couponCode);
		inquiryCode = Globals.copyString(item.inquiryCode);
		View view = getView();
		((TextView) view.findViewById(R.id.Text_Name)).setText(item.name);
		// The pattern uses the default locale and time zone, so the shown day follows the device's
		// settings.
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
		// registerTime is in seconds and Date wants milliseconds; the long literal makes the
		// product a long, so it cannot overflow int. For example, 86400 becomes 86400000, one day
		// after the epoch.
		Date date = new Date(item.registerTime * 1000L);
		((TextView) view.findViewById(R.id.Text_Date)).setText(format.format(date));

		// A null code hides its whole area instead of showing an empty field with a working copy
		// button.
		if (couponCode != null) {
			((EditText) view.findViewById(R.id.EditText_Coupon)).setText(couponCode);
			view.findViewById(R.id.Button_CopyCoupon).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The copy reads the field at click time and then shows a long toast
					// confirming the copy.
					runCopyText(ExchangeResultFragment.this, getCouponCode(ExchangeResultFragment.this));
					Toast.makeText(getActivity(), getString(R.string.exchange_code_copy_coupon), Toast.LENGTH_LONG).show();
				}
			});
		}
		else {
			view.findViewById(R.id.Area_Coupon).setVisibility(View.GONE);
		}

		if (inquiryCode != null) {
			((EditText) view.findViewById(R.id.EditText_Inquiry)).setText(inquiryCode);
			view.findViewById(R.id.Button_CopyInquiry).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					runCopyText(ExchangeResultFragment.this, getInquiryCode(ExchangeResultFragment.this));
					Toast.makeText(getActivity(), getString(R.string.exchange_code_copy_inquiry), Toast.LENGTH_LONG).show();
				}
			});
		}
		else {
			view.findViewById(R.id.Area_Inquiry).setVisibility(View.GONE);
		}
	}
}
