/*
 * An AsyncTask that downloads the URL passed as its first parameter to path, which must be set
 * first with setPath. Bytes go to a sibling file ending in ".downloading". That file is renamed to
 * path only after the stream ends without cancellation. The result is path on success or null on
 * any failure, and onPostExecute hands it to the listener. onPreExecute and onProgressUpdate
 * forward start and percentage progress to the same listener on the UI thread.
 */
package app.task;

import android.os.AsyncTask;

import app.log2.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadTask extends AsyncTask<String, Integer, String> {

	public DownloadListener listener;
	public String path;


	@Override
	public String doInBackground(String... sUrl) {
		try {
			String fileTempPath = path + ".downloading";  //処理中ファイルパス
			File tempFile = new File(fileTempPath);

			// ディレクトリが無ければ作成
			File dir = tempFile.getParentFile();
			if (!dir.exists()) {
				if (dir.mkdirs() == false) {
					Logger.error("DownloadFile", "Fail to create directory: " + dir.getPath());
					return null;
				}
			}

			URL url = new URL(sUrl[0]);
			URLConnection connection = url.openConnection();
			// The content length comes from this connection, while the bytes are read through a
			// separate stream from url.openStream. The length is -1 when the server gives none.
			connection.connect();
			// this will be useful so that you can show a typical 0-100% progress bar
			int fileLength = connection.getContentLength();

			// download the file
			InputStream input = new BufferedInputStream(url.openStream(), 8192);
			try {
				OutputStream output = new FileOutputStream(tempFile);
				try {
					byte data[] = new byte[1024];
					long total = 0;
					int count;

					while ((count = input.read(data)) != -1) {
						total += count;

						if (fileLength > 0) {
							// Example: 512 of 2048 bytes gives 25. With no known length, progress
							// stays 0.
							publishProgress((int) (total * 100.0f / fileLength)); //進捗をパーセントで通知
						} else {
							publishProgress(0);
						}

						output.write(data, 0, count);

						// Checked after each write, so a cancel stops at a chunk boundary, leaves
						// the partial temp file in place and yields null.
						if (isCancelled()) break;
					}

					output.flush();
				} finally {
					output.close();
				}
			} finally {
				input.close();
			}

			if (isCancelled()) return null;

			if (tempFile.renameTo(new File(path))) {
				return path;
			}
			return null;
		}
		catch (Exception e) {
			// Any URL or I/O error is logged and becomes a null result.
			Logger.error("Error: ", e.getMessage());
		}
		return null;
	}


	@Override
	public void onPostExecute(String fileData) {
		if (listener != null) listener.onComplete(fileData);
	}


	@Override
	public void onProgressUpdate(Integer... values) {
		if (listener != null) listener.onProgress(values[0]);
	}


	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}

	public void setPath(String path) {
		this.path = path;
	}


	@Override
	public void onPreExecute() {
		super.onPreExecute();
		if (listener != null) listener.onStart();
	}


	public interface DownloadListener {
		public void onStart();
		public void onProgress(float progress);
		public void onComplete(String fileData);
	}
}
