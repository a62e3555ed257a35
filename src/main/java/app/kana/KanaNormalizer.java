/*
 * Maps voiced and semi-voiced hiragana and katakana to their plain base kana. normalize walks the
 * input one character at a time, looks each character up in the shared static dakutenToBase table
 * that the static block fills, and swaps every occurrence of a matched kana for its base form. A
 * null input yields an empty string. smallToLarge holds small-to-large kana pairs in the same way,
 * but normalize reads only dakutenToBase.
 */
package app.kana;

import java.util.HashMap;
import java.util.Map;

/** ひらがなとカタカナの正規化 */
public class KanaNormalizer {
	public static String normalize(String src) {
		if (src == null) {
			return "";
		}

		// Each match is replaced across the whole string at once. Every key and value is one char,
		// so the length never changes and the index stays valid while src changes. Example: "がぱ"
		// becomes "かぱ" at index 0, then "かは" at index 1.
		for (int i=0; i < src.length(); i++) {
			String character = String.valueOf(src.charAt(i));
			if (dakutenToBase.containsKey(character)) {
				// replaceAll treats the key as a regular expression; kana contain no regex
				// metacharacters, so each key matches only itself.
				src = src.replaceAll(character, dakutenToBase.get(character));
			}
		}

		return src;
	}


	/**
	 * Keys and values are single-kana strings. The ば-row and the ぱ-row both map to the は-row, so
	 * both marks fold into the same base.
	 */
	public static Map<String, String> dakutenToBase = new HashMap<String, String>();
	public static Map<String, String> smallToLarge = new HashMap<String, String>();

	static {
		dakutenToBase.put("が", "か");
		dakutenToBase.put("ぎ", "き");
		dakutenToBase.put("ぐ", "く");
		dakutenToBase.put("げ", "け");
		dakutenToBase.put("ご", "こ");
		dakutenToBase.put("ざ", "さ");
		dakutenToBase.put("じ", "し");
		dakutenToBase.put("ず", "す");
		dakutenToBase.put("ぜ", "せ");
		dakutenToBase.put("ぞ", "そ");
		dakutenToBase.put("だ", "た");
		dakutenToBase.put("ぢ", "ち");
		dakutenToBase.put("づ", "つ");
		dakutenToBase.put("で", "て");
		dakutenToBase.put("ど", "と");
		dakutenToBase.put("ば", "は");
		dakutenToBase.put("び", "ひ");
		dakutenToBase.put("ぶ", "ふ");
		dakutenToBase.put("べ", "へ");
		dakutenToBase.put("ぼ", "ほ");
		dakutenToBase.put("ぱ", "は");
		dakutenToBase.put("ぴ", "ひ");
		dakutenToBase.put("ぷ", "ふ");
		dakutenToBase.put("ぺ", "へ");
		dakutenToBase.put("ぽ", "ほ");
		dakutenToBase.put("ガ", "カ");
		dakutenToBase.put("ギ", "キ");
		dakutenToBase.put("グ", "ク");
		dakutenToBase.put("ゲ", "ケ");
		dakutenToBase.put("ゴ", "コ");
		dakutenToBase.put("ザ", "サ");
		dakutenToBase.put("ジ", "シ");
		dakutenToBase.put("ズ", "ス");
		dakutenToBase.put("ゼ", "セ");
		dakutenToBase.put("ゾ", "ソ");
		dakutenToBase.put("ダ", "タ");
		dakutenToBase.put("ヂ", "チ");
		dakutenToBase.put("ヅ", "ツ");
		dakutenToBase.put("デ", "テ");
		dakutenToBase.put("ド", "ト");
		dakutenToBase.put("バ", "ハ");
		dakutenToBase.put("ビ", "ヒ");
		dakutenToBase.put("ブ", "フ");
		dakutenToBase.put("ベ", "ヘ");
		dakutenToBase.put("ボ", "ホ");
		dakutenToBase.put("パ", "ハ");
		dakutenToBase.put("ピ", "ヒ");
		dakutenToBase.put("プ", "フ");
		dakutenToBase.put("ペ", "ヘ");
		dakutenToBase.put("ポ", "ホ");
		smallToLarge.put("ぁ", "あ");
		smallToLarge.put("ぃ", "い");
		smallToLarge.put("ぅ", "う");
		smallToLarge.put("ぇ", "え");
		smallToLarge.put("ぉ", "お");
		smallToLarge.put("ァ", "ア");
		smallToLarge.put("ィ", "イ");
		smallToLarge.put("ゥ", "ウ");
		smallToLarge.put("ェ", "エ");
		smallToLarge.put("ォ", "オ");
		smallToLarge.put("ヵ", "カ");
		smallToLarge.put("ヶ", "ケ");
		smallToLarge.put("っ", "つ");
		smallToLarge.put("ッ", "ツ");
		smallToLarge.put("ャ", "ヤ");
		smallToLarge.put("ュ", "ユ");
		smallToLarge.put("ョ", "ヨ");
		smallToLarge.put("ヮ", "ワ");
		smallToLarge.put("ゃ", "や");
		smallToLarge.put("ゅ", "ゆ");
		smallToLarge.put("ょ", "よ");
		smallToLarge.put("ゎ", "わ");
	}
}
