/*
 * Writes tagged log lines; debug messages and stack traces appear only when DebugSettings reports
 * debugging enabled.
 */
package ads;

import android.util.Log;

public final class AdLog
{
  public static void logDebug(String source, String message)
  {
    if (DebugSettings.isDebugEnabled()) {
      Log.d("i-mobile SDK ADS DEBUG", "[ForceLog]" + source + " Message:" + message);
    }
  }
  
  public static void logError(String source, String message)
  {
    // Errors are written at debug level and ignore the debug setting, so they always log.
    Log.d("i-mobile SDK ADS ERROR", "[ErrorLog]" + source + " Message:" + message);
  }
  
  public static void logStackTrace(Throwable throwable)
  {
    if ((DebugSettings.isDebugEnabled()) && (throwable != null)) {
      throwable.printStackTrace();
    }
  }
}
