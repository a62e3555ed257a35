// Stand-in for the settings of one ad in the video ad SDK whose views are ad.view.AdView2 and its parts (no registry serves that SDK): a plain holder of what the ad views read.
package ad.view;

import android.graphics.drawable.BitmapDrawable;

public class AdConfig {
    public enum AdType {
        REWARD, INTERSTITIAL, NATIVE_AD, NATIVE_AD_FLEX
    }

    public enum AdFormat {
        VIDEO, HTML
    }

    public AdType adType = AdType.INTERSTITIAL;
    public AdFormat adFormat = AdFormat.VIDEO;
    public int width;
    public int height;
    public boolean noVideo;
    public boolean soundButton;
    public String videoUrl;
    public String videoPath;
    public String endCardUrl;
    public VideoInfo videoInfo;
    public ClickableConfig clickableConfig;
    public OverlayConfig overlayConfig;
    public BitmapDrawable closeImage;

    public AdType getAdType() {
        return adType;
    }

    public AdFormat getAdFormat() {
        return adFormat;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isNoVideo() {
        return noVideo;
    }

    public boolean hasSoundButton() {
        return soundButton;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public String getEndCardUrl() {
        return endCardUrl;
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    public ClickableConfig getClickableConfig() {
        return clickableConfig;
    }

    public OverlayConfig getOverlayConfig() {
        return overlayConfig;
    }

    public BitmapDrawable getCloseImage() {
        return closeImage;
    }
}
