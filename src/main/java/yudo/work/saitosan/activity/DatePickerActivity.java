/*
 * Shows a calendar opened on the current time and toasts each date the user picks.
 */
package yudo.work.saitosan.activity;

import android.os.Bundle;
import android.widget.CalendarView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import yudo.work.saitosan.R;

public class DatePickerActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_picker);

        CalendarView calendarView = findViewById(R.id.calendarView);

        // カレンダーの表示日付を現在の日付に設定
        calendarView.setDate(System.currentTimeMillis());

        // イベントリスナー
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            // 日付変更時
            @Override
            public void onSelectedDayChange(@NonNull CalendarView calendarView, int year, int month, int day) {
                // CalendarView months are zero-based, so 1 is added; for example, month 11, day 31
                // prints as year/12/31.
                Toast.makeText(DatePickerActivity.this, year + "/" + (month + 1) + "/" + day, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
