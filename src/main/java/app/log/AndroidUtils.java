/*
 * Static helpers for an Android app that share no state between them. They cover touch-darkening
 * feedback for views, emulator detection, dp and density conversions, clipboard copy, and
 * recursive file deletion. Others suppress text-selection menus, read date fields, hide the
 * keyboard and read raw resources. Long messages are cut into fixed-size chunks before each chunk
 * goes to Logger.
 */
package app.log;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.log2.Logger;

public class AndroidUtils {


    public static void enableTouchFeedback(View v) {
        enableTouchFeedback(v,60);
    }

    /**
     * While a finger is down, this tints the image drawable, or else the background, with black at
     * the given alpha (0 to 255), and clears the tint on release or cancel. The overload above
     * uses 60, a shade about a quarter opaque.
     */
    public static void enableTouchFeedback(View v, final int alpha) {
        v.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Drawable drawable = null;
                if (v instanceof ImageView) {
                    drawable = ((ImageView) v).getDrawable();
                }
                if (drawable == null) {
                    drawable = v.getBackground();
                }
                // A view with neither drawable gets no feedback; the event is only logged and
                // passed on.
                if (drawable == null) {
                    Logger.d("jdoe",v +" not have background drawable");
                    return false;
                }


                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // SRC_ATOP paints the colour only over the drawable's existing
                        // non-transparent pixels, so transparent areas stay untinted.
                        drawable.setColorFilter(Color.argb(alpha, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        // The filter is set on the drawable itself, so cancel must clear it too,
                        // or the view would stay darkened after a cancelled gesture.
                        drawable.setColorFilter(null);
                        v.invalidate();
                        break;
                    }
                }
                // Returning false leaves the touch unconsumed, so the view's normal click handling
                // still runs.
                return false;
            }
        });
    }

    /**
     * Returns true as soon as any single build property matches one of the listed emulator
     * signatures.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.toLowerCase().contains("droid4x")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("vbox86")
                || Build.PRODUCT.equals("sdk")
                || Build.PRODUCT.equals("google_sdk")
                || Build.PRODUCT.equals("sdk_x86")
                || Build.PRODUCT.equals("vbox86p")
                || Build.BOARD.toLowerCase().contains("nox")
                || Build.BOOTLOADER.toLowerCase().contains("nox")
                || Build.HARDWARE.toLowerCase().contains("nox")
                || Build.PRODUCT.toLowerCase().contains("nox")
                || Build.SERIAL.toLowerCase().contains("nox")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);

    }

    public static int scaleByDensityDpi(float size, Context ctx) {
        final int screenDensity = ctx.getResources().getDisplayMetrics().densityDpi;

        // Scales a size given for the 160 dpi baseline to this screen: 10 at 480 dpi gives 10 * 3
        // = 30. The cast truncates rather than rounds.
        return (int) (size * (screenDensity / 160f));
    }

    /**
     * Returns false only when no clipboard service is available.
     */
    public static boolean copyToClipboard(Context ctx, String text) {
        ClipboardManager clipboard = (ClipboardManager) ctx
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText("copied", text);
            clipboard.setPrimaryClip(clip);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory. A null or
     * missing path counts as success. Failures on children are ignored, so they show up only as
     * the final delete of path returning false.
     */
    public static boolean deleteRecursively(File path) {
        if (path != null && path.exists()) {
            File[] files = path.listFiles();
            // listFiles() is null for a plain file or an unreadable directory
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        deleteRecursively(f);
                    } else {
                        f.delete();
                    }
                }
            }
            return path.delete();
        } else {
            return true;
        }
    }

    public static boolean deletePath(String path) {
        return deleteRecursively(new File(path));
    }

    /**
     * Returning false from onCreateActionMode stops the action mode from starting, so selecting
     * text shows no cut or copy menu. The insertion callback, which covers the handle menu, exists
     * only from API 23 (M).
     */
    public static void disableSelectionMenus(TextView v) {
        v.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            v.setCustomInsertionActionModeCallback(new ActionMode.Callback() {

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }
            });
        }

    }

    public static int dpToPx(Context ctx , int dp){
        // Converts dp to pixel
        Resources r = ctx.getResources();
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5 +
        // 0.5, which gives 5.
        return (int) (dp * r.getDisplayMetrics().density + 0.5f);
    }

    /**
     * The result is the data URI, then one "[key : value]" line per extra. A missing data URI
     * appears as the text null.
     */
    public static String describeIntent(Intent i){
        String s = i.getDataString() + "\n";
        Bundle b = i.getExtras();
        if(b!=null){
            for(String k:b.keySet()){
                s+= "["+k+" : " + b.get(k)+ "]\n";
            }
        }
        return s;
    }

//dates
public static long currentTimeSeconds(){
   // Date.getTime is in milliseconds; integer division drops the fraction of a second.
   long time_in_seconds = new Date().getTime() / 1000;
    return time_in_seconds;
}

    public static int  dayOfMonth(Date date) {
        int dayOfMonth;
        // SimpleDateFormat uses the default time zone, so the day is local: "dd" gives "01" to
        // "31", parsed to 1 to 31.
        SimpleDateFormat DayFormat = new SimpleDateFormat("dd");
        String DayMonth = DayFormat.format(date);
        dayOfMonth = Integer.parseInt(DayMonth);
        return dayOfMonth;
    }

    public static int  monthOfYear(Date date) {
        int monthOfYear;
        // "MM" yields a 1-based month, 1 to 12.
        SimpleDateFormat monthFormat = new SimpleDateFormat("MM");
        String month = monthFormat.format(date);
        monthOfYear = Integer.parseInt(month);
        return monthOfYear;
    }

    public static int previousMonth(){
      int  month = monthOfYear(new Date());
        month--;
        // January (1) wraps to December (12); only the month is returned, not the year.
        if(month<=0){
            month= 12;
        }
        return month;
    }

//keyboards
public static void hideKeyboard(Context c, EditText e){
    // A null context or field makes this a no-op.
    if(c!=null && e!=null) {
        InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
    }
}

   //files
   public static boolean fileExists(Context ctx, String path){
    File f = ctx.getFileStreamPath(path);
       return (f!=null && f.exists());
}

//raw files
public static String readRawResource(Context ctx, int id){
    InputStream ins = ctx.getResources().openRawResource(id);
    BufferedReader bf = new BufferedReader(new InputStreamReader(ins));
    StringBuilder sb = new StringBuilder();

    try{
        String line = null;
        while ((line = bf.readLine())!= null){
            // Every line, including the last, gets a trailing newline. If reading fails, the text
            // read so far is returned.
            sb.append(line).append("\n");
        }
    }catch (Exception e){
        e.printStackTrace();
    }finally {
        try{
            bf.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
  return sb.toString();
}


    public static void logLong(String tag,String longMsg){
      // Each chunk of at most 3600 characters is logged as a separate entry.
      for(String s: splitString(longMsg,3600)){
          Logger.log(tag,s);
      }
    }

    /**
     * Cuts str into consecutive pieces of maxLen characters with a shorter final piece: 8000
     * characters at 3600 gives 3600, 3600 and 800. An empty string gives an empty list.
     */
    public static ArrayList<String>  splitString(String str, int maxLen){
       ArrayList<String> list = new ArrayList<>();
        int currentPoint = 0;
        int remainLength = str.length();

       while(remainLength !=0) {
            int nextPoint;
            if (remainLength >= maxLen) {
                nextPoint = currentPoint+maxLen;
                remainLength -=maxLen;
            }else {
           nextPoint =   str.length();
                remainLength =0;
            }
           String s = str.substring(currentPoint, nextPoint);
           list.add(s);
           currentPoint = nextPoint;
        }
    return list;
    }

    /**
     * Splits the seconds into hours, minutes and seconds and drops the hour field when it is zero:
     * 125 gives "02:05", and 3725 gives "01:02:05".
     */
    public static String formatDuration(long secs){
        int hours = (int) (secs / 3600);
        int remainder = (int) (secs - hours * 3600);
        int minutes = remainder / 60;
        int seconds = remainder % 60;
        if(hours <=0){
            return String.format("%02d:%02d",minutes,seconds);
        }else {
            return String.format("%02d:%02d:%02d",hours,minutes,seconds);
        }
    }

}
