package app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import app.log.AndroidUtils;
import app.net.SignedHttpTask;
import yudo.work.saitosan.SaitoApplication;

/**
 * アイコンをキャッシュする
 *
 */
public class IconCache {
	/* アイコン画像表示ビットマップ */
	private Bitmap bitmap;

	/**
	 * アイコンコールバックインターフェース
	 */
	public static abstract class IconCallback {
		/* フラグメントユアクセサ */
		Fragment fragment;

		/**
		 * コンストラクタ
		 *
		 * @param fragment フラグメント
		 */
		public IconCallback(Fragment fragment) {
			this.fragment = fragment;
		}

		/**
		 * アイコンロード完了を通知する
		 *
		 * @param bitmap ロード済のアイコン
		 */
		void notifyLoaded(Bitmap bitmap) {
			if (isFragmentAlive()) {
				onLoaded(bitmap);
			}
		}

		/**
		 * アイコンロード失敗を通知する
		 */
		void notifyFailed() {
			if (isFragmentAlive()) {
				onFailed();
			}
		}

		/**
		 * フラグメント生存状態を判定する
		 *
		 * @return フラグメント生存時にtrue
		 */
		private boolean isFragmentAlive() {
			// A null fragment counts as alive; otherwise delivery is skipped once the fragment has
			// no activity.
			return fragment == null || fragment.getActivity() != null;
		}

		/**
		 * アイコンロード完了イベントを処理するハンドラ
		 *
		 * @param bitmap ロード済のアイコン
		 */
		protected abstract void onLoaded(Bitmap bitmap);

		/**
		 * アイコンロード失敗通知
		 */
		protected abstract void onFailed();
	}

	/**
	 * 引数の値をチェックするヘルパーメソッド
	 *
	 * @param ctx コンテキスト
	 * @param uid ユーザID
	 * @return 有効な引数の組み合わせのときにtrue
	 */
	private static boolean isValidArgs(Context ctx, String uid) {
		if (ctx == null) {
			return false;
		}
		// A null context or a null or empty uid is invalid.
		return (uid != null && 0 < uid.length());
	}

	/**
	 * 保存されたアイコン画像ファイルを削除する
	 *
	 * @param context コンテキスト
	 * @param uid     ユーザID
	 */
	public static boolean deleteIcon(Context context, String uid) {
		// -1 selects the unnumbered file name.
		return deleteIconFile(context, uid, -1);
	}

	/**
	 * 保存されたユーザアイコン画像ファイルを削除する
	 *
	 * @param context コンテキスト
	 * @param uid     ユーザID
	 */
	public static boolean deleteIconFile(Context context, String uid, int idx) {
		if (!isValidArgs(context, uid)) {
			return false;
		}
		String fname = iconFileName(uid, idx);
		return context.deleteFile(fname);
	}

	/**
	 * ローカルにアイコンが存在する場合は削除する
	 *
	 * @param context コンテキスト
	 * @param uid     ユーザID
	 */
	public static void clearIcons(Context context, String uid) {
		deleteIcon(context, uid);
		// Clears the unnumbered file and the numbered files 0 to 8.
		for (int k = 0; k < 9; ++k) {
			deleteIconFile(context, uid, k);
		}
	}

	/**
	 * 画像ファイル名
	 *
	 * @param uid ユーザID
	 * @return ファイル名
	 */
	private static String iconFileName(String uid, int no) {
		// uid "u1" with no 3 gives myiconsrc_u1_3.png; any negative no gives myiconsrc_u1.png.
		if (0 <= no) {
			return "myiconsrc_" + uid + "_" + no + ".png";
		}
		return "myiconsrc_" + uid + ".png";
	}

	/**
	 * アイコンbitmapアクセサ
	 *
	 * @return 画像マップ
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * 対象ユーザIDに対してアイコン画像が存在するかを判定する
	 * <p>
	 * <ul>
	 * <li>アイコンファイル名はmyiconsrc_{uid}_{no}.png</li>
	 * </ul>
	 * <p>
	 *
	 * @param context コンテキスト
	 * @param uid 判定するユーザID
	 * @return アイコン画像が存在する場合はtrue
	 */
	private boolean hasIconFile(Context context, String uid, int no) {
		if (!isValidArgs(context, uid)) {
			return false;
		}
		String fileName = iconFileName(uid, no);
		return AndroidUtils.fileExists(context, fileName);
	}

	public boolean hasIcon(Context context, String uid) {
		// Only numbered files 0 to 8 are checked, not the unnumbered file that loadIcon and
		// saveIcon use.
		for (int k = 0; k < 9; ++k) {
			if (hasIconFile(context, uid, k)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * キャッシュしたアイコンの画像バイナリデータを取得する
	 * <p>
	 * <ul>
	 * <li>読み込みに失敗した場合はnullを返す</li>
	 * </ul>
	 * </p>
	 *
	 * @param uid ユーザID
	 * @return 画像バイナリデータ
	 */
	public byte[] readIconBytes(Context context, String uid, int no) {
		if (!isValidArgs(context, uid)) {
			return null;
		}

		byte[] fileBytes = null;
		try {
			String fileName = iconFileName(uid, no);
			FileInputStream fis = context.openFileInput(fileName);
			final int chunksize = 256;
			// available() is taken as the file size; a 600-byte file reads in chunks of 256, 256
			// and 88 when each read fills its request.
			int filesize = fis.available();
			byte[] readBytes = new byte[filesize];
			byte[] buffer = new byte[chunksize];
			int remains = filesize;
			int out_pos = 0;
			while (0 < remains) {
				int len = fis.read(buffer, 0, chunksize);
				System.arraycopy(buffer, 0, readBytes, out_pos, len);
				out_pos += len;
				remains -= len;
			}

			fis.close();
			fileBytes = readBytes;
		} catch (IOException e) {

		}
		// Null on invalid arguments or on any IOException.
		return fileBytes;
	}

	/**
	 * ユーザアイコンをロードする
	 *
	 * @param ctx コンテキスト
	 * @param uid ユーザID
	 * @return ユーザアイコン
	 */
	public Bitmap loadIcon(Context ctx, String uid) {
		return loadIconBitmap(ctx, uid, -1, true);
	}

	/**
	 * 画像ファイルをロードし、Bitmapとして取り出す
	 *
	 * @param context コンテキスト
	 * @param uid     ユーザID
	 * @param useCash キャッシュ済のアイコンを使う場合はtrue
	 * @return 指定したユーザのBitmap画像
	 */
	public Bitmap loadIconBitmap(Context context, String uid, int no, boolean useCash) {
		// キャッシュ済の場合は返す
		if (useCash && bitmap != null) {
			return bitmap;
		}
		if (!isValidArgs(context, uid)) {
			return null;
		}

		//ファイル読み込み
		byte[] readBytes = readIconBytes(context, uid, no);
		// A failed read or decode stores null, which clears the cache.
		bitmap = readBytes != null ? BitmapFactory.decodeByteArray(readBytes, 0, readBytes.length) : null;
		return bitmap;
	}

	/**
	 * キャッシュファイルを保存する
	 *    1. 画像ファイル名を組み立て
	 *    2. アプリ内ストレージに保存
	 *    3. 描画するビットマップをメンバ変数に格納
	 *
	 * @param data アイコンデータ
	 * @return 保存に失敗したときにfalse
	 */
	public boolean saveIcon(byte[] data, Context context, String uid) {
		return saveIconFile(data, context, uid, -1);
	}

	/**
	 * キャッシュファイルを保存する
	 *    1. 画像ファイル名を組み立て
	 *    2. アプリ内ストレージに保存
	 *    3. 描画するビットマップをメンバ変数に格納
	 *
	 * @param data アイコンデータ
	 * @param context コンテキスト
	 * @param uid     ユーザID
	 * @return 保存失敗時にfalse
	 */
	public boolean saveIconFile(byte[] data, Context context, String uid, int no) {
		if (!isValidArgs(context, uid)) {
			return false;
		}

		// ファイルに保存
		FileOutputStream fos;
		//何かしら異常終了した場合は return false
		try {
			String fileName = iconFileName(uid, no);
			// MODE_PRIVATE replaces any existing file of that name.
			fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		// 書き込み
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		try {
			bos.write(data);
			bos.flush();
			// bos is flushed first so its buffered bytes reach fos before fos is closed.
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		// アイコンを設定
		bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		return true;
	}

	/**
	 * ユーザのアイコンを表示する
	 * <p>
	 * <ul>
	 * <li>キャッシュが存在していなかったら取得</li>
	 * <li>キャッシュが存在していたら表示（新しくローカルファイルへ生成しない。</li>
	 * </ul>
	 * </p>
	 *
	 * @param activity アクティビティ
	 * @param uid ユーザID
	 * @param picture_url アイコンのURL
	 * @param size 正方形表示サイズ
	 * @param callback 処理完了通知コールバックインターフェース
	 */
	public void showIcon(final Activity activity, final String uid, final String picture_url, int size, final IconCallback callback) {
		// Uses the unnumbered file, or a bitmap already cached in this instance.
		final Bitmap icon = loadIcon(activity, uid);
		if (icon != null) {
			if (callback != null) {
				callback.notifyLoaded(icon);
			}
			return;
		}

		// アイコンURLが設定されていない場合は取得しない
		if (picture_url == null || picture_url.isEmpty()) {
			if (callback != null) {
				callback.notifyFailed();
			}
			return;
		}

		// アイコン画像を取得する
		Handler handler = new Handler();
		// The activity's application must be a SaitoApplication or this cast throws; the handler
		// binds to the calling thread.
		SignedHttpTask iconReq = ((SaitoApplication) activity.getApplication()).getApiClient()
				.newThumbnailCall(handler, picture_url, size, size);
		iconReq.setCallback(new SignedHttpTask.ResponseCallback(null) {
			@Override
			public void handleResponse(byte[] response) {
				// The download is neither saved to a file nor cached, so without a saved file each
				// call downloads again.
				Bitmap bitmap = BitmapFactory.decodeByteArray(response, 0, response.length);
				if (bitmap != null) {
					if (callback != null) {
						callback.notifyLoaded(bitmap);
					}
				} else {
					// Bytes that do not decode to an image are reported as a failure.
					onError();
				}
			}

			@Override
			public void onCancel() {
				onError();
			}


			@Override
			public void onError() {
				if (callback != null) {
					callback.notifyFailed();
				}
			}
		});
		iconReq.execute(true);
	}
}
