/*
 * Drives a fixed, non-clickable three-row summary of the user's points: total, non-expiring and
 * expiring. Row count and view-type count both come from the ordinal of the TYPE_NUM sentinel,
 * which is 3, and each position maps to the PointRowType with the same ordinal, so a position is
 * its row type. setPoints only stores the numbers that getView reads.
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

import yudo.work.saitosan.R;

public class MyPointListAdapter extends BaseAdapter {
    public Context mContext;
    public int mSumPoints;
    public int mExpiringPoints;
    /**
     * Expiry time in epoch seconds. 0 means no expiry date is known.
     */
    public int mExpireTime;
    public LayoutInflater mInflater;
    public SimpleDateFormat mDateFormat;

    public MyPointListAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDateFormat = new SimpleDateFormat("y/M/d");
        mExpireTime = 0;
    }

    public void setPoints(int sumPoints, int expiringPoints, int expireTime) {
        mSumPoints = sumPoints;
        mExpiringPoints = expiringPoints;
        mExpireTime = expireTime;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public int getCount() {
        // TYPE_NUM sits after the real row types, so its ordinal equals their count. A new row
        // type declared before it lengthens the list automatically.
        return PointRowType.TYPE_NUM.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // fromOrdinal returns null for a position with no matching constant, and calling ordinal()
        // on that would throw, so only positions 0 to 2 are valid.
        return PointRowType.fromOrdinal(position).ordinal();
    }

    @Override
    public View getView(final int i, View row, ViewGroup parent) {
        PointRowType rowType = PointRowType.fromOrdinal(getItemViewType(i));

        switch (rowType) {
            case POINT_SUM: {
                if (row == null) {
                    row = mInflater.inflate(R.layout.row_point_sum, parent, false);
                }
                ImageView imgIcon = row.findViewById(R.id.Image_Icon);
                TextView textName = row.findViewById(R.id.Text_Name);
                TextView textCount = row.findViewById(R.id.Text_Count);

                imgIcon.setImageResource(2131231847);
                textName.setText(R.string.point_now);
                // The total adds both parts. For example, 30 non-expiring and 20 expiring points
                // display as "×50".
                textCount.setText("×" + String.valueOf(mSumPoints + mExpiringPoints));
            }
            break;

            case POINT_DETAIL_EXPIRE:
            case POINT_DETAIL_INFINITY: {
                if (row == null) {
                    row = mInflater.inflate(R.layout.row_point_detail, parent, false);
                }
                TextView textName = row.findViewById(R.id.Text_Name);
                TextView textCount = row.findViewById(R.id.Text_Count);

                int points;
                if (rowType == PointRowType.POINT_DETAIL_INFINITY) {
                    // The non-expiring row uses mSumPoints alone, so mSumPoints holds only the
                    // part that does not expire.
                    points = mSumPoints;
                    textName.setText(R.string.point_infinity);
                } else {
                    points = mExpiringPoints;
                    // The date is shown only when both the expiry time and the expiring points are
                    // positive; otherwise the generic expire label is used.
                    if (mExpireTime > 0 && points > 0) {
                        String template = mContext.getString(R.string.point_expire_time);
                        // 1000L keeps the multiplication in long arithmetic; an int product of
                        // current epoch seconds would overflow.
                        Date date = new Date(mExpireTime * 1000L);
                        String name = String.format(template, mDateFormat.format(date));
                        textName.setText(name);
                    } else {
                        textName.setText(R.string.point_expire);
                    }
                }
                String count = String.format(mContext.getString(R.string.point_count), points);
                textCount.setText(count);
            }
            break;

            default:
                break;
        }
        return row;
    }

    @Override
    public int getViewTypeCount() {
        return PointRowType.TYPE_NUM.ordinal();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public enum PointRowType {
        POINT_SUM,
        POINT_DETAIL_INFINITY,
        POINT_DETAIL_EXPIRE,
        TYPE_NUM,
        ;

        /**
         * Linear search over values(). Returns null when no constant has that ordinal.
         */
        public static PointRowType fromOrdinal(int index) {
            for (PointRowType t : values()) {
                if (t.ordinal() == index) {
                    return t;
                }
            }
            return null;
        }
    }
}
