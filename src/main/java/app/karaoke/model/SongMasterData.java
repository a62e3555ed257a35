/*
 * Holds the karaoke master data (artists, songs and tags parsed from JSON arrays) in a shared
 * instance created on first use, and manages the song cache on disk. The setters replace whole
 * lists and ignore null input, and setArtists also rebuilds indexHeaders from the artists'
 * phonetic initials. Cached songs live under the app cache directory in files named by songId and
 * version, and clearCacheToLimit trims that directory by age.
 */
package app.karaoke.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.kana.KanaNormalizer;
import app.log.AndroidUtils;
import app.log2.Logger;
import lib.path.PathUtils;
import yudo.work.saitosan.Globals;
import yudo.work.saitosan.SaitoApplication;

public class SongMasterData {
	public static SongMasterData instance;

	public String updatedAt = "2016-01-01 00:00:00";
	public ArrayList<Artist> artists = new ArrayList<>();
	public ArrayList<Song> songs = new ArrayList<>();
	public ArrayList<SongTag> tags = new ArrayList<>();
  public ArrayList<String> indexHeaders = new ArrayList<>();

	public static SongMasterData getInstance() {
		if (instance == null) {
			instance = new SongMasterData();
		}

		return instance;
	}

	/**
	 * Clears the old instance's songs and artists, so code still holding that instance sees empty
	 * lists. The next getInstance builds a fresh one.
	 */
	public static void releaseInstance() {
    if (instance == null) return;

    instance.songs.clear();
    instance.artists.clear();
		instance = null;
	}

	// 新しい順に並べ、合計サイズが上限を超えた分のファイルを削除する
	public static void clearCacheToLimit(long limit) {
		String path = getSongCacheDir();
    Logger.debug("SongMasterData", "clearCache in folder: " + path);
		File f = new File(path);
		if (!f.exists()) return;

		File children[] = f.listFiles();
		if (children == null || children.length == 0) return;

		List<File> files = Arrays.asList(children);
    // Sorts newest first. The sign is chosen explicitly because casting the long difference to int
    // could overflow and flip the order.
    Collections.sort(files, new Comparator<File>() {
      @Override
      public int compare(File f1, File f2) {
        long diff = f2.lastModified() - f1.lastModified();
        if (diff < 0) {
          return -1;
        } else if (diff == 0) {
          return 0;
        }
        return 1;
      }
    });

    // The running total grows from newest to oldest, so once it passes limit every older file is
    // marked too. Example: a limit of 10 MB and sizes of 4, 5 and 3 MB give totals of 4, 9 and 12,
    // so only the oldest file is deleted.
    long filesSize = 0;
    List<File> deleteTarget = new ArrayList<>();
    for (File file : files) {
      filesSize += file.length();
      if (filesSize > limit) {
        deleteTarget.add(file);
      }
    }
    for (File file : deleteTarget) {
      boolean deleted = file.delete();
      Logger.debug("SongMasterData", "clearCache delete file: " + file.getAbsolutePath() + " => " + deleted);
    }
  }

  public static void deleteDeprecatedFiles() {
    String path = getAlbumDir();
    Logger.debug("SongMasterData", "deleteDeprecatedFiles in " + path + " return: " + AndroidUtils.deletePath(path));
  }

	/**
	 * A song whose version changes maps to a new file name, so it reads as uncached until that
	 * file exists.
	 */
	public static boolean hasCachedSong(Song song) {
		String filePath = getSongFilePath(song);
		File file = new File(filePath);
		return file.exists();
	}

	/**
	 * Example: songId 42 with version 3 gives 42_3.aac in the song cache directory, while version
	 * 0 or 1 gives 42.aac. The name is appended directly, so the directory string must end with a
	 * separator.
	 */
	public static String getSongFilePath(Song song) {
		String filename = String.valueOf(song.songId);
		if (song.version > 1) {
			filename = filename + "_" + song.version;
		}
		return getSongCacheDir() + filename + ".aac";
	}

	public static String getSongCacheDir() {
		String cacheDir = SaitoApplication.getAppContext().getCacheDir().getAbsolutePath();
		return PathUtils.join(cacheDir, "songs/");
	}

  public static String getAlbumDir() {
    return PathUtils.join(Globals.getDirectory(), "album/");
  }

  public Artist findArtist(int artistId) {
    for (int i = 0; i < artists.size(); ++i) {
      Artist artist = artists.get(i);
      if (artist.artistId == artistId) return artist;
    }
    return null;
  }

  /**
   * A header is added only when it differs from the previous artist's, so only adjacent repeats
   * collapse: initials normalizing to A, A, K, A give A, K, A. Getting one header per initial
   * needs the artists ordered by phonetic.
   */
  public final ArrayList<String> buildIndexHeaders() {
    ArrayList<String> headers = new ArrayList<>();
    Artist lastArtist = null;
    for (int i = 0; i < artists.size(); ++i) {
      Artist artist = artists.get(i);
      String header = indexHeaderOf(artist.artistPhonetic);
      if (lastArtist == null || !header.equals(indexHeaderOf(lastArtist.artistPhonetic))) {
        headers.add(header);
      }
      lastArtist = artist;
    }
    return headers;
  }

  /**
   * Only the first UTF-16 char is normalized; a null or empty phonetic gives an empty header.
   */
  public final String indexHeaderOf(String phonetic) {
    if (phonetic == null || phonetic.length() == 0) return "";
    return KanaNormalizer.normalize(phonetic.substring(0, 1));
  }

  public Song findSong(int songId) {
    for (int i = 0; i < songs.size(); ++i) {
      Song song = songs.get(i);
      if (song.songId == songId) return song;
    }
    return null;
  }

  public ArrayList<Song> songsByArtist(int artistId) {
    ArrayList<Song> artistSongs = new ArrayList<>();

    for (Song song :  songs) {
      if (song.artistId == artistId) {
        artistSongs.add(song);
      }
    }
    return artistSongs;
  }

	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}

	public void setArtists(JSONArray artistsJson) {
		if (artistsJson == null) return;

		this.artists = new ArrayList<>();
		for (int i = 0; i < artistsJson.length(); ++i) {
			JSONObject artistJson = artistsJson.optJSONObject(i);
			Artist artist = new Artist(artistJson);
			this.artists.add(artist);
		}

    this.indexHeaders = buildIndexHeaders();
	}

	/**
	 * Null entries are skipped because Song.fromJson returns null for them; setTags does the same
	 * with SongTag.fromJson.
	 */
	public void setSongs(JSONArray songsJson) {
		if (songsJson == null) return;

		this.songs = new ArrayList<>();
		for (int i = 0; i < songsJson.length(); ++i) {
			JSONObject songJson = songsJson.optJSONObject(i);
			Song song = Song.fromJson(songJson);
			if (song != null) this.songs.add(song);
		}
	}

	public void setTags(JSONArray tagsJson) {
		if (tagsJson == null) return;

		this.tags = new ArrayList<>();
		for (int i = 0; i < tagsJson.length(); ++i) {
			JSONObject tagJson = tagsJson.optJSONObject(i);
			SongTag tag = SongTag.fromJson(tagJson);
			if (tag != null) this.tags.add(tag);
		}
	}
}
