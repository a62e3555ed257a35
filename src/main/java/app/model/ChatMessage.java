/*
 * Builds a chat message from a JSON object, reading its id, user, text, chip data and creation
 * time, then derives a display HTML string from the text. buildHtml escapes the text, wraps URLs
 * and number runs matched by its second pattern in anchors, and moves the first in-app link out of
 * the HTML into appUrl. It finally turns line breaks into br tags. A null JSON object yields a
 * message whose text, time, chips and HTML are all null.
 */
package app.model;

import android.content.Context;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import app.log.SafeJsonObject;

public class ChatMessage {
    public String text = null;
    public String createdAt = null;
    /**
     * Stays null when there is no chip_data; becomes an empty list when chip_data exists but has
     * no list array.
     */
    public ArrayList<ChipItem> chips = null;
    /**
     * Set only from chip_data's is_received, so it stays false when chip_data is absent.
     */
    public boolean received;
    public String html;

    /**
     * Filled by buildHtml with the first in-app link in the raw text; once set it is not replaced
     * by later buildHtml calls.
     */
    public String appUrl;
    public String getAppUrl() {
        return appUrl;
    }

    public int id;
    public String userId;
    public boolean isVisible = true;

    public boolean hasChips() {
        return chips != null && chips.size() > 0;
    }

    /**
     * Returns null rather than an empty list when there are no chips; ids keep chip order and
     * duplicates are kept.
     */
    public ArrayList<Integer> getChipIds() {
        if (hasChips() == false) {
            return null;
        }

        ArrayList<Integer> ints = new ArrayList<>();

        for (final ChipItem item : chips) {
            ints.add(item.chipId);
        }

        return ints;
    }

    public String getText() {
        return text;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getHtml() {
        return html;
    }

    public ChatMessage(Context context, SafeJsonObject json) {

        // jsonがnullの場合は空のデータを作る
        if (json != null) {
            id = json.optInt("id");
            userId = json.optString("user_id");
            text = json.optString("text");

            JSONObject chipData = json.optJSONObject("chip_data");
            if (chipData != null) {
                received = chipData.optBoolean("is_received");
                chips = new ArrayList<>();
                JSONArray chipList = chipData.optJSONArray("list");
                if (chipList != null) {
                    for (int i = 0; i < chipList.length(); i++) {
                        JSONObject chipJson = chipList.optJSONObject(i);
                        chips.add(new ChipItem(chipJson));
                    }
                }
            }

            // Parsing and formatting with the same pattern puts the value in a fixed form: parse
            // ignores trailing text after the pattern, so that text is dropped. A missing
            // created_at parses the empty default, throws ParseException, and createdAt stays
            // null.
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
                String str = json.optString("created_at", "");
                Date date = format.parse(str);
                format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
                this.createdAt = format.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            this.text = null;
            this.createdAt = null;
            this.chips = null;
        }

        buildHtml();
    }

    /**
     * Reads only text and appUrl, and stores the result in html. Null text gives null html.
     */
    public final void buildHtml() {
        String str = this.text;
        if (str != null) {
            // Escaping comes first, so only the anchors added below are markup. The patterns below
            // therefore see escaped text, and & in a URL appears as &amp;.
            str = TextUtils.htmlEncode(str);
            Pattern pattern;
            Matcher matcher;

            // URL
            pattern = Pattern.compile("(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)");

            // The URL pattern only covers http, https and ftp, so the in-app link handled below is
            // not wrapped here.
            matcher = pattern.matcher(str);

            // Each match is wrapped where it stands, so a repeated URL or one that starts another
            // is linked once.
            str = matcher.replaceAll("<a href=\"$0\">$0</a>");

            // 電話番号
            // A link made above is matched whole and kept, so only a number outside it is wrapped,
            // each where it stands.
            pattern = Pattern.compile("<a href=\"[^\"]*\">[^<]*</a>|3110-?[0-9]*-?[0-9]*");

            matcher = pattern.matcher(str);

            // A StringBuffer is used because this appendReplacement and appendTail pair takes one.
            StringBuffer linked = new StringBuffer();
            while (matcher.find()) {
                String esc = matcher.group();
                if (!esc.startsWith("<a ")) {
                    // Hyphens are removed only from the href, while the visible link text keeps
                    // them as typed.
                    String dstStr = "saitotel:" + esc.replaceAll("-", "");
                    esc = "<a href=\"" + dstStr + "\">" + esc + "</a>";
                }
                // quoteReplacement stops a dollar sign or backslash in the matched text from being
                // read as a group reference.
                matcher.appendReplacement(linked, Matcher.quoteReplacement(esc));
            }
            matcher.appendTail(linked);
            str = linked.toString();

            // 最初のアプリ内リンクのみ吸い出して、メッセージ内のurl文字列は除去
            pattern = Pattern.compile("saitousan:\\/\\/open\\?\\S+");

            // The search runs on the raw text, not the escaped HTML, so a link containing an
            // ampersand is captured as typed; its escaped form is what gets removed below.
            matcher = pattern.matcher(this.text);

            if (matcher.find()) {
                if (this.appUrl == null) {
                    this.appUrl = matcher.group();
                }
                // Removes every occurrence of the stored link's escaped form from the HTML, not
                // just the first.
                str = str.replace(TextUtils.htmlEncode(this.appUrl), "");
            }

            // Windows line endings are folded to a single newline first, so each break yields one
            // br tag rather than two.
            str = str.replaceAll("\r\n", "\n")
                    .replaceAll("\n", "<br />");
        }
        this.html = str;
    }

}
