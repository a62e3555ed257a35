// Stand-in for the i-mobile ad SDK's debug switch (ads.DebugSettings; no registry serves
// i-mobile): debug logging stays off.
package ads;

public final class DebugSettings {
    public static boolean isDebugEnabled() {
        return false;
    }
}
