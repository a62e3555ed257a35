/*
 * Host-side comment list that reads new room comments aloud in Japanese and gives the host a
 * moderation menu that includes kicking users. Speech runs through one TextToSpeech engine held in
 * tts. startSpeech creates it, onInit checks Japanese support and installs the progress listener,
 * onRoomComment filters each comment down to speakable characters and speaks it, and stopSpeech
 * tears the engine down. The speaking flag is set before speak and cleared by the listener, so
 * comments that arrive while one is being read are dropped. The engine lives only between
 * onResume, when the preference allows it, and onPause or onDestroy.
 */
package yudo.work.saitosan.fragment.parts;

import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import app.home.LiveCommentFragment;
import app.model.UserAction;
import app.model.user.TextNotice;
import app.model.user.UserEvent;
import app.log2.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import yudo.work.saitosan.R;

public class LiveCommentListHostFragment extends LiveCommentFragment implements LiveCommentFragment.ResultCallback, TextToSpeech.OnInitListener
{
	/**
	 * True from the moment a comment is handed to the engine until the listener reports done or
	 * error; while it is true, new comments are skipped rather than queued.
	 */
	public boolean speaking;
	/**
	 * Reused for every speak call and cleared first, so only the current comment id is passed.
	 */
	public HashMap<String,String> utteranceParams = new HashMap<String,String>();
	public TextToSpeech tts;

	/**
	 * Gates only the speaking of new comments; the engine stays alive while this is false.
	 */
	public boolean speechEnabled = true;
	public SpeechCallback speechCallback;

	/**
	 * Told when the engine failed to start or has no Japanese voice; by then the engine has
	 * already been shut down.
	 */
	public interface SpeechCallback
	{
		void onSpeechUnavailable();
	}

	/**
	 * Whitelist check on one UTF-16 unit against inclusive ranges: ASCII digits and letters, CJK
	 * punctuation, hiragana, katakana, half- and full-width forms, and the main ideograph block.
	 * Everything else is dropped, including ASCII spaces and punctuation, so "Hi, 君!" becomes
	 * "Hi君". Each half of a surrogate pair falls outside every range, so emoji vanish.
	 */
	public final boolean isSpeakableCharacter(int code)
	{
		Logger.debug("sss", "code: " + code);

		//0-9
		if (Integer.parseInt("0030", 16) <= code && code <= Integer.parseInt("0039", 16))
			return true;

		//A-Z
		if (Integer.parseInt("0041", 16) <= code && code <= Integer.parseInt("005a", 16))
			return true;

		//a-z
		if (Integer.parseInt("0061", 16) <= code && code <= Integer.parseInt("007a", 16))
			return true;

		//U+3000 – U+303F	CJK Symbols And Punctuation  　、。〃〄々〆〇〈〉《》「」『』【】〒〓〔〕〖〗〘〙〚〛〜〝〞〟〠〡〢〣〤〥〦〧〨〩
		if (Integer.parseInt("3000", 16) <= code && code <= Integer.parseInt("303f", 16))
			return true;

		//U+3040 – U+309F	Hiragana あいうえおかがきぎくぐけげこごさざしじすずせぜそぞ ただちぢつづてでとどなにぬねのはばぱひびぴふぶぷへべぺほぼぽまみむめもゃやゅゆょよらりるれろゎわゐゑをん ゛゜ゝゞ
		if (Integer.parseInt("3040", 16) <= code && code <= Integer.parseInt("309f", 16))
			return true;

		//U+30A0 – U+30FF	Katakana ァアィイゥウェエォオカガキギクグケゲコゴサザシジスズセゼソゾ ダチヂッツヅテデトドナニヌネノハバパヒビピフブプヘベペホボポマミムメモャヤュユョヨラリルレロヮワヰヱヲンヴヵヶヷヸヹヺ・ーヽヾヿ
		if (Integer.parseInt("30a0", 16) <= code && code <= Integer.parseInt("30ff", 16))
			return true;

		//U+FF00 – U+FFEF	Halfwidth And Fullwidth Forms ！＂＃＄％＆＇（）＊＋，－．／０-９：；＜＝＞？＠ａ-ｚ［＼］＾＿｀ｦ-ｭ｡｢｣､･ｯ・ｰｱ-ﾝﾞﾟ￠￡￢￣￤￥￦￨￩￪￫￬￭￮
		if (Integer.parseInt("ff00", 16) <= code && code <= Integer.parseInt("ffef", 16))
			return true;

		//U+4E00 – U+9FAF	CJK Unified Ideographs 中国語漢字 一-龠
		if (Integer.parseInt("4e00", 16) <= code && code <= Integer.parseInt("9faf", 16))
			return true;

		return false;
	}

	public final void setupUtteranceListener()
	{
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {
				speaking = true;
			}

			@Override
			public void onDone(String utteranceId) {
				speaking = false;
			}

			@Override
			public void onError(String utteranceId) {
				speaking = false;
			}
		});

		// getActivity() is null once the fragment is detached, and onInit can arrive late. When
		// attached, this makes the hardware volume keys adjust the media stream while the screen
		// is shown.
		if (getActivity() != null) {
			getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
	}

	/**
	 * Can be called repeatedly: after the first call tts is null and only the flag is reset.
	 */
	public final void stopSpeech()
	{
		speaking = false;
		if (tts != null) {
			// stop discards pending speech and shutdown frees the engine; nulling tts makes
			// onRoomComment and onInit skip it.
			tts.stop();
			tts.shutdown();
			tts = null;
		}
	}

	public void setSpeechActive(boolean active)
	{
		if (active) {
			startSpeech();
		} else {
			stopSpeech();
		}
	}

	public void setSpeechCallback(SpeechCallback callback) {
		speechCallback = callback;
	}

	/**
	 * Replaces any existing engine, so at most one exists at a time; this fragment is passed as
	 * the init listener.
	 */
	public void startSpeech()
	{
		stopSpeech();
		tts = new TextToSpeech(getActivity(), this);
	}

	@Override
	public void onError(String errMsg)
	{
		// Falls back to the generic error text when no message is given.
		showOkDialog(errMsg != null ? errMsg : getString(R.string.error_common_message));
	}

	@Override
	public void onRoomComment(TextNotice notice)
	{
		// The comment is added to the list first; speaking it is optional on top of that.
		super.onRoomComment(notice);

		//voicing new comment
		if (tts == null || speaking || !speechEnabled)
			return;

		// Each char is tested on its own, so a comment made only of filtered characters yields an
		// empty string and is not spoken.
		char[] ch = notice.text.toCharArray();
		String text = "";
		for (char c : ch) {
			if (isSpeakableCharacter(c)) {
				text += c;
			}
		}

		if (text.length() == 0)
			return;

		// Set before speak so that a comment arriving before onStart is also skipped. It is reset
		// if speak reports ERROR, so later comments are not blocked.
		speaking = true;
		utteranceParams.clear();
		utteranceParams.put("utteranceId", String.valueOf(notice.id));
		// QUEUE_FLUSH drops anything still pending in the engine; the utterance id carries the
		// comment id to the listener callbacks.
		if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, utteranceParams) == TextToSpeech.ERROR)
			speaking = false;
	}

	@Override
	public void handleCommentAction(UserAction action, UserEvent commentObj)
	{
		// Only used to reach enum constants; reading static members through a null variable does
		// not dereference it.
		UserAction.ActionType type = null;
		if (action.type == type.Ban) {
			// Ban asks for confirmation and passes this fragment as the ResultCallback, whose
			// onSuccess and onError are below.
			confirmKickout(commentObj.userId, this);
		} else {
			super.handleCommentAction(action, commentObj);
		}
	}

	/**
	 * Text comments get seven entries (nice chip, profile, report, hide or show, block, kick,
	 * cancel). Other events get four (profile, block, kick, cancel). Insertion order is the menu
	 * order.
	 */
	@Override
	public ArrayList<UserAction> buildMenuItems(UserEvent commentObj)
	{
		UserAction.ActionType type = null;
		ArrayList<UserAction> actionList = new ArrayList<>();

		boolean textNotice = (commentObj instanceof TextNotice);
		if (textNotice)
			actionList.add(new UserAction(type.SendNiceChip, getString(R.string.ac_comment_send_nice_chip)));

		actionList.add(new UserAction(type.ShowProfile, getString(R.string.ac_comment_show_profile)));

		if (textNotice) {
			actionList.add(new UserAction(type.Report, getString(R.string.ac_comment_report)));

			String userId = commentObj.userId;
			// The toggle label follows the current state: a visible user gets the hide label, a
			// hidden user the show label.
			actionList.add(new UserAction(type.Hide, getString(adapter.isUserVisible(userId)? R.string.ac_comment_hide : R.string.ac_comment_show)));
		}

		actionList.add(new UserAction(type.Block, getString(R.string.block_start)));
		actionList.add(new UserAction(type.Ban, getString(R.string.ac_comment_kick_user)));
		actionList.add(new UserAction(type.Cancel, getString(R.string.cancel)));

		return actionList;
	}

	@Override
	public void onDestroy()
	{
		stopSpeech();
		super.onDestroy();
	}

	/**
	 * Runs after the constructor call in startSpeech. tts may already be null if stopSpeech ran in
	 * between, for example after onPause, and the result is then ignored. Any result at or above
	 * LANG_AVAILABLE (language, country or variant match) is accepted. Negative results, like an
	 * init ERROR, shut the engine down and notify speechCallback.
	 */
	@Override
	public void onInit(int status)
	{
		Logger.debug("sss", "onInit " + status);
		if (status != TextToSpeech.ERROR) {
			if (tts == null)
				return;
			int result = tts.isLanguageAvailable(Locale.JAPAN);
			if (result >= TextToSpeech.LANG_AVAILABLE) {
				tts.setLanguage(Locale.JAPAN);

				setupUtteranceListener();
			} else {
				stopSpeech();

				if (speechCallback != null) {
					speechCallback.onSpeechUnavailable();
				}
			}
		} else {
			stopSpeech();

			if (speechCallback != null) {
				speechCallback.onSpeechUnavailable();
			}
		}
	}

	@Override
	public void onPause()
	{
		// Speech never continues in the background; onResume may restart it.
		stopSpeech();

		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Speech restarts only when the stored preference is on; it defaults to off.
		if (prefs.getBoolean("KEY_ENABLE_SPEECH", false)) {
			startSpeech();
		}
	}

	@Override
	public boolean shouldShowComments() {
		return true;
	}

	@Override
	public void onSuccess(String userId)
	{
		if (!isAdded())
			return;

		// userId must be a decimal integer string, or Integer.valueOf throws
		// NumberFormatException.
		adapter.removeUserCommentsOfUser(Integer.valueOf(userId));
		adapter.notifyDataSetChanged();
	}

	@Override
	public void removeUserFromList(String userId)
	{
		if (!isAdded())
			return;

		// The user is removed locally first, then kicked with a null callback.
		super.removeUserFromList(userId);
		kickUser(userId, null);
	}
}
