// Stand-in for the fluct ad SDK's rewarded video settings (package jp.lorlevik.fluctsdk in the app;
// no registry serves it): the flags are kept but change nothing.
package jp.lorlevik.fluctsdk;

public class LorlevikRewardedVideoSettings {
    public final boolean testMode;
    public final boolean debugMode;

    private LorlevikRewardedVideoSettings(boolean testMode, boolean debugMode) {
        this.testMode = testMode;
        this.debugMode = debugMode;
    }

    public static class Builder {
        private boolean testMode;
        private boolean debugMode;

        public Builder testMode(boolean testMode) {
            this.testMode = testMode;
            return this;
        }

        public Builder debugMode(boolean debugMode) {
            this.debugMode = debugMode;
            return this;
        }

        public LorlevikRewardedVideoSettings build() {
            return new LorlevikRewardedVideoSettings(testMode, debugMode);
        }
    }
}
