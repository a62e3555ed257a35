package yudo.work.saitosan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.dialog.BaseDialog;
import app.events.EventBus;
import app.fragment.live.UserActionFragment;
import app.util.LocalAppIdStore;
import app.util.RateLimiter;
import backend.StandInBackend;
import backend.TimelineMethods;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import yudo.work.saitosan.activity.BaseActivity;
import yudo.work.saitosan.activity.MainActivity;
import yudo.work.saitosan.activity.TimelineNotesActivity;
import yudo.work.saitosan.activity.TimelinePostActivity;
import yudo.work.saitosan.activity.TimelineTopActivity;

/** The timeline (posts, news, notices, posting, a post's comments, delete and mute, notes, settings). */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
    /**
     * App id of the user signed in on the device. openTimeline stores it locally, and the account
     * made from it in start is the one the UI acts as.
     */
    private static final String ME = "0123456789abcdef0123456789abcdef";
    private AppDriver app;
    /**
     * Four backend accounts: official is registered first, me and friend are friends both ways,
     * and other is a stranger to both.
     */
    private StandInBackend.Account official, me, friend, other;

    @Before
    public void start() throws Exception {
        // what lives in the app's process from one start to the next
        EventBus.subscribers = null;
        // Clearing both static fields gives each test a fresh event bus and a fresh rate limiter,
        // instead of state left over from an earlier test in the same process.
        RateLimiter.instance = null;
        app = new AppDriver();
        // the service's own account, user id 1, which registration never hands out
        app.backend.lastUserId = 0;
        // The order matters: official must be registered right after the counter reset to receive
        // the id described above, and the others follow in turn.
        official = account("official", "Saitosan");
        me = account(ME, "Me");
        friend = account("friend", "Friend");
        other = account("other", "Other");
        // Friendship is written directly into both accounts' relations, so the friend's posts
        // count as a friend's for me, as the shout setting test expects.
        me.relation("friend").add(friend.userId);
        friend.relation("friend").add(me.userId);
    }

    @After
    public void stop() {
        if (app != null) app.stop();
    }

    private StandInBackend.Account account(String appId, String name) throws Exception {
        StandInBackend.Call call = app.backend.new Call();
        call.params.put("app_id", appId);
        app.backend.register(call).put("name", name).put("is_register_birthday", true)
                .put("auth_email_address", appId + "@example.com");
        return app.backend.accounts.get(appId);
    }

    /** What another user's app sends. */
    private JSONObject call(StandInBackend.Account who, String method, String... params) throws Exception {
        StandInBackend.Call call = app.backend.new Call();
        call.method = method;
        call.params.put("app_id", who.appId);
        // The params are name/value pairs in order: ("post_id", "7", "content", "Nice") puts two
        // entries. An odd count throws ArrayIndexOutOfBoundsException when it reaches the last
        // name.
        for (int i = 0; i < params.length; i += 2) call.params.put(params[i], params[i + 1]);
        // Goes straight to the backend's answer method, so no app screen learns of the request
        // until it loads again.
        return app.backend.answer(call);
    }

    private int post(StandInBackend.Account who, String content) throws Exception {
        // Reads the new post's id from data.post.id in the answer, for later calls that name the
        // post.
        return call(who, "timeline_post_create", "content", content).getJSONObject("data").getJSONObject("post").getInt("id");
    }

    private TimelineMethods timeline() {
        // Gives access to the backend's timeline records (posts, comments, emotions, mutes, the
        // public setting), which the assertions read to check what the UI actually sent.
        return TimelineMethods.of(app.backend);
    }

    /** The app starts on this device, signs in the registered user and reaches the main screen; then the home tab's timeline button. */
    private TimelineTopActivity openTimeline() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getString(R.string.preferences), Context.MODE_PRIVATE);
        // Stores ME and both terms flags before launch, so the start signs in as me and skips the
        // consent dialogs.
        new LocalAppIdStore().saveAppId(prefs, ME);
        prefs.edit().putBoolean("KEY_CHECKED_FIRST_TERMS", true).putBoolean("KEY_CHECKED_CRASH_REPORT_TERMS", true).apply();
        app.launch(500);
        // Polls in 200 ms steps up to 40 times, so at most 8 s. If the main screen never shows,
        // the assertion after the loop reports it.
        for (int i = 0; i < 40 && !(app.current() instanceof MainActivity); i++) app.run(200);
        assertTrue(app.current() instanceof MainActivity);
        app.current().findViewById(R.id.Button_Timeline).performClick();
        // runUntil waits up to 2 s for the timeline activity. settle then waits for its first
        // requests to be answered, so callers get a loaded list.
        app.runUntil(() -> app.current() instanceof TimelineTopActivity, 2000);
        settle();
        return (TimelineTopActivity) app.current();
    }

    /** Runs the app until the showing screen, its parts and dialogs wait for no answer (at most 3 s). */
    private void settle() throws Exception {
        // 60 rounds of 50 ms give the 3 s ceiling. On timeout it returns quietly and leaves the
        // following assertions to fail if something is still pending.
        for (int i = 0; i < 60; i++) {
            app.run(50);
            if (idle(app.current())) return;
        }
    }

    /**
     * The screen counts as busy while its own request, any UserActionFragment's pending request or
     * any BaseDialog's API request is non-null. The casts require every screen passed here to be
     * both a BaseActivity and a FragmentActivity.
     */
    private static boolean idle(Activity a) {
        if (((BaseActivity) a).activeRequest != null) return false;
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (f instanceof UserActionFragment && ((UserActionFragment) f).pendingRequest != null) return false;
            if (f instanceof BaseDialog && ((BaseDialog) f).apiRequest != null) return false;
        }
        return true;
    }

    private static List<String> texts(Activity a) {
        return AppDriver.texts(a.getWindow().getDecorView());
    }

    private static List<String> texts(Dialog d) {
        return AppDriver.texts(d.getWindow().getDecorView());
    }

    /** The dialog showing over the given screen. */
    private static Dialog dialogOf(Activity a) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the most recently shown dialog backwards, so the topmost one over the
        // screen is returned.
        for (int i = shown.size() - 1; i >= 0; i--) {
            // A dialog's context can be a wrapper around the activity, such as a theme wrapper. It
            // is unwrapped until an Activity or a non-wrapper is reached, and then compared by
            // identity.
            Context c = shown.get(i).getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            // Dismissed dialogs stay in Robolectric's shown list, which is why isShowing is
            // checked. A null result means no open dialog over the given screen.
            if (c == a && shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** The list row showing the given text, scrolled into view. */
    private static View row(ListView list, String text) {
        // A ListView only has child views for visible positions. Each position is therefore
        // selected and the looper idled so it is laid out before the children are searched. The
        // first child whose texts include the text is returned; if none matches, the test fails.
        for (int position = 0; position < list.getCount(); position++) {
            list.setSelection(position);
            ShadowLooper.idleMainLooper();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (AppDriver.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static void longPress(ListView list, View row) {
        // Calls the list's long-click listener directly with the row's adapter position and item
        // id, as a real long press would.
        int position = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
    }

    /**
     * Types into the comment field and clicks send. The timeline and the post screen both use
     * these ids, so either can be written to.
     */
    private static void write(Activity a, String text) {
        ((EditText) a.findViewById(R.id.EditText_Comment)).setText(text);
        a.findViewById(R.id.Button_Send).performClick();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    // Jobs

    @Test
    public void theTimelineListsPostsWithNewsCountsAndTheNoticesTab() throws Exception {
        // Three posts, two of them by others, and one comment by other on my post. Together with
        // the note row these give the four list entries asserted below.
        int mine = post(me, "My post");
        post(friend, "Hello from a friend");
        post(other, "Hello everyone");
        call(other, "timeline_post_comment", "post_id", String.valueOf(mine), "content", "Nice");

        TimelineTopActivity top = openTimeline();
        ListView list = top.findViewById(R.id.List_View);
        // the note row, then the posts newest first
        assertEquals(4, list.getAdapter().getCount());
        assertTrue(texts(top).containsAll(List.of(string(R.string.timeline_title), "Hello everyone", "Hello from a friend")));
        // With that setup the timeline badge reads 2 and the notice badge reads 1.
        assertEquals("2", ((TextView) top.findViewById(R.id.Text_Timeline_Notify)).getText().toString());
        assertEquals("1", ((TextView) top.findViewById(R.id.Text_Notice_Notify)).getText().toString());

        top.findViewById(R.id.Image_Tab_Notice).performClick();
        settle();
        ListView notices = top.findViewById(R.id.List_View);
        assertEquals(1, notices.getAdapter().getCount());
        // The single notice row for my post shows its author, its text and the comment count 1.
        assertTrue(AppDriver.texts(notices.getChildAt(0)).containsAll(List.of("Me", "My post", "1")));
    }

    @Test
    public void aPostWrittenOnTheTimelineShowsInTheList() throws Exception {
        TimelineTopActivity top = openTimeline();
        // The surrounding spaces are trimmed before sending, and with no emotion chosen the
        // emotion is the empty string. Afterwards the field is cleared and send is enabled again.
        write(top, "  Good morning  ");
        settle();
        assertEquals(1, timeline().posts.size());
        assertEquals("Good morning", timeline().posts.get(0).content);
        assertEquals("", timeline().posts.get(0).emotion);
        ListView list = top.findViewById(R.id.List_View);
        assertNotNull(row(list, "Good morning"));
        assertEquals("", ((EditText) top.findViewById(R.id.EditText_Comment)).getText().toString());
        assertTrue(top.findViewById(R.id.Button_Send).isEnabled());
    }

    @Test
    public void thePostScreenShowsItsCommentsAndTakesANewOne() throws Exception {
        // The post starts with one comment by other, so the post screen begins with one row and
        // has two after writing.
        int id = post(other, "What do you like?");
        call(other, "timeline_post_comment", "post_id", String.valueOf(id), "content", "Tea");
        TimelineTopActivity top = openTimeline();
        ListView list = top.findViewById(R.id.List_View);
        // Clicking a row's Layout_Right opens that post's own screen.
        row(list, "What do you like?").findViewById(R.id.Layout_Right).performClick();
        settle();

        Activity detail = app.current();
        assertTrue(detail instanceof TimelinePostActivity);
        ListView comments = detail.findViewById(R.id.List_View);
        assertEquals(1, comments.getAdapter().getCount());
        assertTrue(texts(detail).containsAll(List.of("What do you like?", "Tea", "Other")));

        write(detail, "Coffee");
        settle();
        assertEquals(2, comments.getAdapter().getCount());
        assertNotNull(row(comments, "Coffee"));
        // The comment count in the post header goes up to 2 on the post screen itself.
        assertEquals("2", ((TextView) detail.findViewById(R.id.View_TimelinePost).findViewById(R.id.Text_Comment)).getText().toString());

        // back on the timeline the post's count follows
        detail.finish();
        settle();
        assertTrue(AppDriver.texts(row(list, "What do you like?")).contains("2"));
    }

    @Test
    public void theNoteRowOpensTheNotesAndTheSettingsDialogSavesBothSettings() throws Exception {
        post(other, "A shout");
        post(friend, "A friend's post");
        TimelineTopActivity top = openTimeline();
        ListView list = top.findViewById(R.id.List_View);
        // Position 0 is the note row, and clicking it opens the notes screen.
        list.performItemClick(list.getChildAt(0), 0, 0);
        settle();
        Activity notes = app.current();
        assertTrue(notes instanceof TimelineNotesActivity);
        assertTrue(((TextView) notes.findViewById(R.id.Text_Notes)).getText().length() > 0);
        notes.findViewById(R.id.Button_Back).performClick();
        settle();
        // Back only finishes the notes screen, so isFinishing is checked rather than which
        // activity is current.
        assertTrue(notes.isFinishing());

        top.findViewById(R.id.Button_Setting).performClick();
        settle();
        Dialog setting = dialogOf(top);
        // posts are public until the user says otherwise
        assertFalse(setting.findViewById(R.id.Button_Post_Public_On).isEnabled());
        setting.findViewById(R.id.Button_Post_Public_Off).performClick();
        settle();
        // Public-off is saved on the backend at once, and the pressed button is disabled to mark
        // it as the current state.
        assertFalse(timeline().postPublic(me.userId));
        assertFalse(setting.findViewById(R.id.Button_Post_Public_Off).isEnabled());

        // without shouts the timeline holds own and friends' posts only
        setting.findViewById(R.id.Button_Show_Shout_Off).performClick();
        settle();
        // Two rows remain: the note row and the friend's post.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(texts(top).contains("A friend's post"));
        assertFalse(texts(top).contains("A shout"));
        setting.findViewById(R.id.Button_Ok).performClick();
        settle();
        // OK closes the settings dialog, leaving none over the timeline.
        assertNull(dialogOf(top));
    }

    // Rules and error paths

    @Test
    public void scrollingToTheEndOfAPageLoadsTheNext() throws Exception {
        // From the asserted counts, 25 posts arrive as a first page of 20 plus the note row,
        // giving 21. Selecting position 20 loads the remaining 5, giving 26.
        for (int i = 1; i <= 25; i++) post(other, "Post " + i);
        TimelineTopActivity top = openTimeline();
        ListView list = top.findViewById(R.id.List_View);
        assertEquals(1 + 20, list.getAdapter().getCount());
        list.setSelection(20);
        settle();
        assertEquals(1 + 25, list.getAdapter().getCount());
        assertNotNull(row(list, "Post 1"));
        // the last page asks for no more
        list.setSelection(25);
        settle();
        assertEquals(1 + 25, list.getAdapter().getCount());
    }

    @Test
    public void anEmotionWithACostIsBoughtWithPointsBeforeThePostGoesOut() throws Exception {
        // One emotion costing 20 points against a balance of 30 lets one purchase through: 30 - 20
        // leaves 10, which is too few for a second.
        timeline().emotions.put(new JSONObject().put("id", 5).put("name", "Smile")
                .put("icon", "android.resource://yudo.work.saitosan/drawable/no_present").put("point", 20));
        me.profile.put("point", 30);
        TimelineTopActivity top = openTimeline();
        ViewGroup emotions = top.findViewById(R.id.Layout_Chips_Root);
        top.findViewById(R.id.Button_Emotion).performClick();
        // "none" first, then the server's emotions with their cost
        assertEquals(2, emotions.getChildCount());
        assertTrue(AppDriver.texts(emotions).contains("20 points"));
        // Selecting the chip shows the selected-emotion image beside the input.
        emotions.getChildAt(1).findViewById(R.id.Image_Icon).performClick();
        assertEquals(View.VISIBLE, top.findViewById(R.id.Image_SelectedEmotion).getVisibility());

        write(top, "Smiling");
        settle();
        // Sending with a paid emotion first opens a purchase dialog, and nothing is posted until
        // the purchase is confirmed.
        assertTrue(timeline().posts.isEmpty());
        dialogOf(top).findViewById(R.id.purchase_button).performClick();
        settle();
        assertEquals(1, timeline().posts.size());
        // 30 - 20 = 10 points left, and the new row shows its emotion image.
        assertEquals(10, me.profile.getInt("point"));
        assertEquals(View.VISIBLE, row(top.findViewById(R.id.List_View), "Smiling").findViewById(R.id.Image_Emotion).getVisibility());

        // ten points left: the next one is refused and nothing is posted
        top.findViewById(R.id.Button_Emotion).performClick();
        emotions.getChildAt(1).findViewById(R.id.Image_Icon).performClick();
        write(top, "Smiling again");
        settle();
        dialogOf(top).findViewById(R.id.purchase_button).performClick();
        settle();
        assertEquals(1, timeline().posts.size());
        assertTrue(texts(dialogOf(top)).contains(string(R.string.ac_host_create_paying_lack_point_message)));
        // The lack-of-points message is shown, and the text stays in the field for another try.
        assertEquals("Smiling again", ((EditText) top.findViewById(R.id.EditText_Comment)).getText().toString());
    }

    @Test
    public void postingNeedsAConfirmedEmailAndSomeText() throws Exception {
        // Clearing the email makes the signed-in user lack one, so sending shows the confirm-email
        // dialog instead of posting.
        me.profile.put("auth_email_address", "");
        TimelineTopActivity top = openTimeline();
        write(top, "Hello");
        settle();
        assertTrue(texts(dialogOf(top)).contains(string(R.string.need_confirm_email)));
        assertTrue(timeline().posts.isEmpty());
        dialogOf(top).findViewById(R.id.Button_Posi).performClick();
        settle();

        ((SaitoApplication) RuntimeEnvironment.getApplication()).getLoginUser().hasEmail = true;
        // Once hasEmail is set on the app's login user, blank text is dropped without a dialog and
        // without a post.
        write(top, "   ");
        settle();
        assertNull(dialogOf(top));
        assertTrue(timeline().posts.isEmpty());
    }

    @Test
    public void theSameCommentAgainOrAFourthWithinAMinuteIsRefused() throws Exception {
        // The sequence is One, One again (refused as the same content), Two, Three, then Four
        // (refused as too many). That leaves 3 comments, all on this post.
        int id = post(other, "Question");
        TimelineTopActivity top = openTimeline();
        row(top.findViewById(R.id.List_View), "Question").findViewById(R.id.Layout_Right).performClick();
        settle();
        Activity detail = app.current();
        write(detail, "One");
        settle();
        write(detail, "One");
        settle();
        assertTrue(texts(dialogOf(detail)).contains(string(R.string.timeline_same_content)));
        dialogOf(detail).findViewById(R.id.Button_Posi).performClick();
        settle();
        write(detail, "Two");
        settle();
        write(detail, "Three");
        settle();
        write(detail, "Four");
        settle();
        assertTrue(texts(dialogOf(detail)).contains(string(R.string.timeline_too_many_request)));
        assertEquals(3, timeline().comments.size());
        assertEquals(id, timeline().comments.get(0).postId);
    }

    @Test
    public void ownPostsAndCommentsAreDeletedAndNoticesMutedFromTheirMenus() throws Exception {
        int mine = post(me, "Delete me");
        int theirs = post(other, "Their post");
        call(me, "timeline_post_comment", "post_id", String.valueOf(theirs), "content", "My comment");
        call(other, "timeline_post_comment", "post_id", String.valueOf(theirs), "content", "Their answer");
        post(official, "From the office");
        TimelineTopActivity top = openTimeline();
        ListView list = top.findViewById(R.id.List_View);

        // the office's posts have no menu
        longPress(list, row(list, "From the office"));
        // No alert dialog has been shown in this test before this point, so null means the long
        // press opened no menu.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        longPress(list, row(list, "Delete me"));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // My own post's menu has two items. Item 0 leads to a delete confirmation whose positive
        // button deletes the post, followed by a success dialog that is closed at the end.
        assertEquals(2, menu.getListView().getAdapter().getCount());
        shadowOf(menu).clickOnItem(0);
        settle();
        dialogOf(top).findViewById(R.id.Button_Posi).performClick();
        settle();
        assertTrue(texts(dialogOf(top)).contains(string(R.string.timeline_delete_post_success)));
        assertFalse(texts(top).contains("Delete me"));
        assertTrue(timeline().posts.stream().noneMatch(p -> p.id == mine));
        dialogOf(top).findViewById(R.id.Button_Posi).performClick();

        // the comment on another's post: deleted on the post's screen
        row(list, "Their post").findViewById(R.id.Layout_Right).performClick();
        settle();
        Activity detail = app.current();
        ListView comments = detail.findViewById(R.id.List_View);
        longPress(comments, row(comments, "Their answer"));
        // Another user's comment gets a four-item menu. It is only counted and dismissed before my
        // own comment is long-pressed.
        assertEquals(4, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        longPress(comments, row(comments, "My comment"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle();
        dialogOf(detail).findViewById(R.id.Button_Posi).performClick();
        settle();
        // After deleting my comment, their answer is the only row on screen and the only comment
        // on the backend.
        assertEquals(1, comments.getAdapter().getCount());
        assertEquals(1, timeline().comments.size());
        detail.finish();
        settle();

        // a post I take part in tells me of answers until I turn that off
        call(me, "timeline_post_comment", "post_id", String.valueOf(theirs), "content", "Again");
        top.findViewById(R.id.Image_Tab_Notice).performClick();
        settle();
        ListView notices = top.findViewById(R.id.List_View);
        assertEquals(1, notices.getAdapter().getCount());
        // Position 0 and id 0 are passed because the notice list holds a single row.
        notices.getOnItemLongClickListener().onItemLongClick(notices, notices.getChildAt(0), 0, 0);
        // another's post: turn off, cancel
        menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, menu.getListView().getAdapter().getCount());
        shadowOf(menu).clickOnItem(0);
        settle();
        dialogOf(top).findViewById(R.id.Button_Posi).performClick();
        settle();
        assertTrue(texts(dialogOf(top)).contains(string(R.string.timeline_turn_notify_off_success)));
        assertEquals(0, notices.getAdapter().getCount());
        // Turning notifications off empties the notice list and records the post id under my user
        // id in the backend's mute map.
        assertTrue(timeline().mutedPosts.get(me.userId).contains(theirs));
    }

    @Test
    public void aPostGoneMeanwhileShowsNotFoundAndItsScreenCloses() throws Exception {
        int id = post(other, "Soon gone");
        TimelineTopActivity top = openTimeline();
        // The post is deleted on the backend after the timeline has loaded it, so its row is still
        // there to click.
        call(other, "timeline_post_delete", "post_id", String.valueOf(id));
        row(top.findViewById(R.id.List_View), "Soon gone").findViewById(R.id.Layout_Right).performClick();
        settle();
        Activity detail = app.current();
        assertTrue(detail instanceof TimelinePostActivity);
        Dialog error = dialogOf(detail);
        assertTrue(texts(error).contains(string(R.string.error_data_not_found)));
        error.findViewById(R.id.Button_Posi).performClick();
        settle();
        // Confirming the not-found dialog finishes the post screen.
        assertTrue(detail.isFinishing());
    }
}
