/*
 * Holds ad configuration as static state: app keys, ad unit IDs per placement name for several
 * networks, and show rates for video and interstitial ads. loadRateRules reads rate rules from a
 * JSON array, and applyRateRules then overwrites videoRate and interstitialRate for a given age.
 * increaseTelAdsCount2 uses videoRate to decide whether a failed call advances the counter kept in
 * SharedPreferences. Lookups return null for unknown names, except getAdUnitOverride, which falls
 * back to BANNER_DEFAULT.
 */
package app.ads.config;

import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONArray;
import org.json.JSONObject;

import app.log2.Logger;

/**
 * アドネットワークの位置・ID一覧
 */
public class AdsIds {
  public static String adsAppKeyA = "YOUR_ADS_APP_KEY_A";
  public static String adsAppKeyB = "YOUR_ADS_APP_KEY_B";
  public static String rewardedUnitId = "YOUR_REWARDED_AD_UNIT_ID";

  /**
   * These are the default show rates. applyRateRules may overwrite videoRate and interstitialRate,
   * and increaseTelAdsCount2 reads videoRate as the period of the tel ads counter.
   */
  public static int videoRate = 7;
  public static int interstitialRate = 3;
  public static int keywordMatchAdRate = 5;

  public static class ImobileId {
    public String publisherId;
    public String mediaId;
    public String spotId;

    /**
     * Splits on "/" and takes the first three parts in order. A string with fewer than three parts
     * throws ArrayIndexOutOfBoundsException, and any extra parts are ignored.
     */
    public ImobileId(String ids) {
      String[] parts = ids.split("/");
      publisherId = parts[0];
      mediaId = parts[1];
      spotId = parts[2];
    }

    public String toString() {
      return "ImobileId {" + publisherId + "/" + mediaId + "/" + spotId + "}";
    }
  }

  /**
   * Maps are keyed by placement name, and several placements share one ID; a name absent from a
   * map makes its getter return null.
   */
  public static final Map<String, ImobileId> imobileIds = new HashMap<>();
  public static final Map<String, String> bannerUuids;
  public static final Map<String, String> adMobUnitIds;

  public static ArrayList<AdsRateRule> rateRules;

  static {
    imobileIds.put("BANNER_CALLING", new ImobileId("YOUR_PUBLISHER_ID/YOUR_MEDIA_ID_1/YOUR_SPOT_ID_1"));
    imobileIds.put("RECTAN_MATCHING_KEYWORD", new ImobileId("YOUR_PUBLISHER_ID/YOUR_MEDIA_ID_1/YOUR_SPOT_ID_2"));
    imobileIds.put("NATIVE_MESSAGE_THREAD_LIST", new ImobileId("YOUR_PUBLISHER_ID/YOUR_MEDIA_ID_1/YOUR_SPOT_ID_3"));
    imobileIds.put("NATIVE_CALL_HISTORY_LIST", new ImobileId("YOUR_PUBLISHER_ID/YOUR_MEDIA_ID_1/YOUR_SPOT_ID_3"));
    imobileIds.put("INTERSTITIAL_PROFILE", new ImobileId("YOUR_PUBLISHER_ID/YOUR_MEDIA_ID_1/YOUR_SPOT_ID_4"));
    imobileIds.put("INTERSTITIAL_REOPEN", new ImobileId("YOUR_PUBLISHER_ID/YOUR_MEDIA_ID_2/YOUR_SPOT_ID_5"));
  }

  static {
    bannerUuids = new HashMap<>();
    bannerUuids.put("BANNER_PROFILE", "YOUR_BANNER_UNIT_ID_1");
    bannerUuids.put("BANNER_PROFILE_SELF", "YOUR_BANNER_UNIT_ID_1");
    bannerUuids.put("BANNER_TEL_PUBLIC", "YOUR_BANNER_UNIT_ID_2");
    bannerUuids.put("BANNER_SETTING", "YOUR_BANNER_UNIT_ID_2");
    bannerUuids.put("BANNER_SHOP", "YOUR_BANNER_UNIT_ID_3");
    bannerUuids.put("BANNER_MAIN_TOP", "YOUR_BANNER_UNIT_ID_3");
    bannerUuids.put("BANNER_CALL_CHIP_RESULT", "YOUR_BANNER_UNIT_ID_4");
    bannerUuids.put("BANNER_LIVE_CHIP_RESULT", "YOUR_BANNER_UNIT_ID_4");
    bannerUuids.put("BANNER_KARAOKE_CHIP_RESULT", "YOUR_BANNER_UNIT_ID_4");
    bannerUuids.put("BANNER_LIVE_LIST", "YOUR_BANNER_UNIT_ID_4");
    bannerUuids.put("BANNER_KARAOKE_LIST", "YOUR_BANNER_UNIT_ID_4");
    bannerUuids.put("BANNER_MATCHING_ROOM", "YOUR_BANNER_UNIT_ID_2");
    bannerUuids.put("BANNER_HELP_DIALOG", "YOUR_BANNER_UNIT_ID_2");

    bannerUuids.put("RECTAN_CALL_END", "YOUR_BANNER_UNIT_ID_5");
  }

  static {
    adMobUnitIds = new HashMap<>();
    adMobUnitIds.put("BANNER_PROFILE", "YOUR_ADMOB_AD_UNIT_ID_1");
    adMobUnitIds.put("BANNER_PROFILE_SELF", "YOUR_ADMOB_AD_UNIT_ID_2");
    adMobUnitIds.put("BANNER_TEL_PUBLIC", "YOUR_ADMOB_AD_UNIT_ID_3");
    adMobUnitIds.put("BANNER_SETTING", "YOUR_ADMOB_AD_UNIT_ID_4");
    adMobUnitIds.put("BANNER_SHOP", "YOUR_ADMOB_AD_UNIT_ID_4");
    adMobUnitIds.put("BANNER_MAIN_TOP", "YOUR_ADMOB_AD_UNIT_ID_5");
    adMobUnitIds.put("BANNER_MESSAGE_LIST", "YOUR_ADMOB_AD_UNIT_ID_4");
    adMobUnitIds.put("BANNER_CALL_CHIP_RESULT", "YOUR_ADMOB_AD_UNIT_ID_6");
    adMobUnitIds.put("BANNER_LIVE_CHIP_RESULT", "YOUR_ADMOB_AD_UNIT_ID_6");
    adMobUnitIds.put("BANNER_KARAOKE_CHIP_RESULT", "YOUR_ADMOB_AD_UNIT_ID_6");
    adMobUnitIds.put("BANNER_LIVE_LIST", "YOUR_ADMOB_AD_UNIT_ID_4");
    adMobUnitIds.put("BANNER_KARAOKE_LIST", "YOUR_ADMOB_AD_UNIT_ID_4");
    adMobUnitIds.put("BANNER_MATCHING_ROOM", "YOUR_ADMOB_AD_UNIT_ID_7");
    adMobUnitIds.put("BANNER_HELP_DIALOG", "YOUR_ADMOB_AD_UNIT_ID_4");
    adMobUnitIds.put("BANNER_DEFAULT", "YOUR_ADMOB_AD_UNIT_ID_4");

    adMobUnitIds.put("RECTAN_CALL_END", "YOUR_ADMOB_AD_UNIT_ID_8");

    adMobUnitIds.put("INTERSTITIAL_TEL_END", "YOUR_ADMOB_AD_UNIT_ID_9");
  }

  public static class AdsUnit {
    public String unitName;
    public String unitId;
  }

  public static class AdsRateRule {
    public int minAge;
    public int interstitialRate;
    public int videoRate;

    /**
     * Each field falls back to its default when the key is missing or not a number. An empty
     * object therefore yields minAge 4, interstitialRate 3 and videoRate 7, matching the class
     * defaults.
     */
    public AdsRateRule(JSONObject json) {
      minAge = json.optInt("saito_age", 4);
      interstitialRate = json.optInt("interstitial_rate", 3);
      videoRate = json.optInt("video_rate", 7);
    }
  }

  public static final Map<String, String> adUnitOverrides = new HashMap<>();
  public static final Map<String, AdsUnit> adUnits = new HashMap<>();


  /**
   * A null array keeps the current rules. Otherwise the list is replaced in the array's order,
   * which applyRateRules depends on.
   */
  public static void loadRateRules(JSONArray json) {
    if (json == null) return;

    rateRules = new ArrayList<>();
    for (int i = 0; i < json.length(); ++i) {
      AdsRateRule rule = new AdsRateRule(json.optJSONObject(i));
      rateRules.add(rule);
    }
  }

  /**
   * Scans from the last rule backwards and takes the first one whose minAge is not above age, so
   * with rules ordered by rising minAge it picks the highest threshold reached. Example: rules
   * (minAge 4, video 7) and (minAge 30, video 5) give videoRate 5 for age 35 and 7 for age 10. If
   * no rule matches, the current rates stay as they are.
   */
  public static void applyRateRules(int age) {
    if (rateRules == null) return;
    for (int i = rateRules.size() - 1; i >= 0; --i) {
      AdsRateRule rule = rateRules.get(i);
      if (age < rule.minAge) continue;
      videoRate = rule.videoRate;
      interstitialRate = rule.interstitialRate;
      break;
    }
    Logger.debug("AdsId", "caculateTelAdsRate: adsTelShowInterstitialRate: " + interstitialRate +
        " adsTelShowVideoRate: " + videoRate);
  }

  public static String getAdMobId(String name) {
    return adMobUnitIds.containsKey(name) ? adMobUnitIds.get(name) : null;
  }

  public static String getBannerUuid(String name) {
    return bannerUuids.containsKey(name) ? bannerUuids.get(name) : null;
  }

  public static AdsUnit getAdUnit(String name) {
    return adUnits.containsKey(name) ? adUnits.get(name) : null;
  }

  public static ImobileId getImobileId(String name) {
    return imobileIds.containsKey(name) ? imobileIds.get(name) : null;
  }

  // 未登録の名前は BANNER_DEFAULT の値を返す
  public static String getAdUnitOverride(String name) {
    // Returns null only when neither the name nor BANNER_DEFAULT has an entry.
    return adUnitOverrides.containsKey(name) ? adUnitOverrides.get(name) : adUnitOverrides.get("BANNER_DEFAULT");
  }

  public static int getTelAdsCount(SharedPreferences pref) {
    // A count that was never stored reads as 1.
    return pref.getInt("KEY_TEL_ADS_COUNT", 1);
  }

  // 通話失敗時、動画広告のタイミングではカウントを進めない
  public static void increaseTelAdsCount2(SharedPreferences pref, boolean isCallSuccess) {
    // Example with videoRate 7: a count of 7 stays 7 after a failed call and becomes 8 after a
    // success, while a count of 6 becomes 7 either way. videoRate must not be zero, because the
    // remainder would throw ArithmeticException.
    int adsCount = getTelAdsCount(pref);
    Logger.debug("AdsId", "increaseTelAdsCount() origin adsCount: " + adsCount + " isCallSuccess: " + isCallSuccess +
        " adsTelShowVideoRate: " + AdsIds.videoRate);
    if (isCallSuccess || adsCount % AdsIds.videoRate != 0) {
      adsCount = adsCount + 1;
    }
    // Near the int limit the counter restarts at 0, but only on a multiple of videoRate, so the
    // position in the video cycle is kept.
    if (adsCount >= Integer.MAX_VALUE - 100 && adsCount % AdsIds.videoRate == 0) {
      adsCount = 0;
    }
    Logger.debug("AdsId", "increaseTelAdsCount: " + isCallSuccess + " => " + adsCount);
    pref.edit().putInt("KEY_TEL_ADS_COUNT", adsCount).apply();
  }

  /**
   * Draws a value from 0 to 97. Values 0 to 8 give ad_ex0 through ad_ex8, 9 gives ad_bc, and the
   * remaining 88 of 98 values give ad_opt.
   */
  public static String pickRandomAdTag() {
    String optTag = "ad_opt";
    int rand;
    // Before Lollipop, a new Random is created on each call, with the same range.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      rand = ThreadLocalRandom.current().nextInt(0, 98);
    } else {
      Random r = new Random();
      rand = r.nextInt(98);
    }
    String adTag;
    if (rand < 9) {
      adTag = "ad_ex" + rand;
    } else if (rand < 10) {
      adTag = "ad_bc";
    } else {
      adTag = optTag;
    }
    return adTag;
  }
}
