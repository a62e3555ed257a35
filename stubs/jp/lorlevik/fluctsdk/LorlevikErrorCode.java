// Stand-in for the fluct ad SDK's error code (package jp.lorlevik.fluctsdk in the app; no registry
// serves it). The stand-in never fails, so no code is ever given.
package jp.lorlevik.fluctsdk;

public enum LorlevikErrorCode {
}
