// Stand-in for the fluct ad SDK's banner sizes (package jp.lorlevik.fluctsdk in the app; no registry
// serves it): the two sizes BannerAdsView asks for.
package jp.lorlevik.fluctsdk;

public enum LorlevikAdSize {
    BANNER,
    MEDIUM_RECTANGLE
}
