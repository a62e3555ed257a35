/*
 * Plays raw audio resources through a single SoundPool that holds at most two streams. play first
 * calls tryPlay. When the resource has no sound ID yet, or SoundPool will not start it, play
 * starts a load, records the ID in loadedIds and queues a PendingSound. The pool then calls
 * onLoadComplete, which retries each queued entry or drops those whose load failed. Started
 * streams are kept in playingStreams so stopAll can halt them. release unloads the mapped sounds
 * and frees the pool.
 */
package app.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import java.util.ArrayList;

/**
 * サウンドを再生するためのクラスです.<br>
 *
 */
public class SoundPlayer implements SoundPool.OnLoadCompleteListener {
	/**
	 * 再生待ちの効果音の情報を格納します
	 *
	 */
	public class PendingSound {
		/**
		 * Holds the resource ID, not the SoundPool sound ID; on retry it is looked up through
		 * loadedIds again.
		 */
		public int soundId;
		public float volume = 1.0f;
		/**
		 * Passed on as SoundPool's loop count, as the play method's parameter is.
		 */
		public int priority;
	}
	public Context context;
	public SoundPool soundPool;
	/** リソースIDごとにSoundPoolが返したサウンドIDを格納する */
	public SparseIntArray loadedIds;
	/** 再生中の効果音を格納するコレクション。再生をキャンセルする際に音を一つずつ止めるのでなく再生中の効果音を止めるのに使う */
	public SparseIntArray playingStreams;
	/** 読み込み完了待ちの効果音を入れておく */
	public ArrayList<PendingSound> pending;

	public SoundPlayer(Context context) {
		this.context = context;
		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		loadedIds = new SparseIntArray();
		playingStreams = new SparseIntArray();
		pending = new ArrayList<PendingSound>();
		soundPool.setOnLoadCompleteListener(this);
	}
	/**
	 * 指定されたリソースの音声を再生する。再生できなければ読み込み、読み込み完了後に再生する
	 *
	 * @param rawId 音声のリソースID
	 * @param volume 音量
	 * @param priority SoundPool.playに渡すループ回数
	 */
	public void play(int rawId, float volume, int priority) {
		// tryPlay returns false both for a resource that was never mapped and for one that is
		// still loading.
		if (!tryPlay(rawId, volume, priority)) {
			int soundId = soundPool.load(context, rawId, 1);
			loadedIds.put(rawId, soundId);
			PendingSound pending = new PendingSound();
			pending.soundId = rawId;
			pending.volume = volume;
			pending.priority = priority;
			this.pending.add(pending);
		}
	}
	public void playSound(int id, int priority) {
		play(id, 1.0f, priority);
	}
	/**
	 * Preloading skips the queue: once a sound has loaded, a later play starts at once through
	 * tryPlay.
	 */
	public void loadSounds(int...rawIds) {
		for (int id : rawIds) {
			int soundId = soundPool.load(context, id, 1);
			loadedIds.put(id, soundId);
		}
	}
	public void release() {
		for (int i=0; i < loadedIds.size(); i++) {
			soundPool.unload(loadedIds.valueAt(i));
		}
		loadedIds.clear();
		playingStreams.clear();
		soundPool.release();
	}
	public void stopAll() {
		for (int i=0; i < playingStreams.size(); i++) {
			soundPool.stop(playingStreams.valueAt(i));
		}
		playingStreams.clear();
		pending.clear();
	}
	public final boolean tryPlay(int rawId, float volume, int priority) {
		// -1 is the default for a missing key and marks a resource that was never loaded.
		int index = loadedIds.get(rawId, -1);
		// 音声が登録されていない
		if (index == -1) {
			return false;
		}
		// Both channels get the same volume, with priority 1 and normal rate 1.0. SoundPool
		// returns stream ID 0 when it cannot play, for example while the sample is still loading.
		int ret = soundPool.play(index, volume, volume, 1, priority, 1.0f);
		// 読み込み中である
		if (ret == 0) {
			return false;
		}
		// Keyed by stream ID, so every stream started is kept and stopAll stops each of them.
		playingStreams.put(ret, ret);
		return true;
	}
	@Override
	public void onLoadComplete(SoundPool soundpool, int soundId, int status) {
		if (status != 0) {
			// 読み込みに失敗した効果音の再生待ちを取り除く
			for (int i=0; i < pending.size(); i++) {
				// A failed load is matched by comparing each pending entry's mapped sound ID with
				// the failed one. The i-- keeps the loop from skipping the entry that moves into
				// the removed slot.
				if (loadedIds.get(pending.get(i).soundId, -1) == soundId) {
					pending.remove(i);
					i--;
				}
			}
			return;
		}
		for (int i=0; i < pending.size(); i++) {
			PendingSound pending = this.pending.get(i);
			// Entries for other sounds that are still loading fail here and stay queued until
			// their own load completes.
			if (tryPlay(pending.soundId, pending.volume, pending.priority)) {
				this.pending.remove(i);
				i--;
			}
		}
	}
}
