// Stand-in for the video facts of an ad in the video ad SDK whose views are ad.view.AdView2 and its parts (no registry serves that SDK): the video and thumbnail URLs, and the playback time
// (ms) at which the thumbnail shows.
package ad.view;

public class VideoInfo {
    public String videoUrl;
    public String thumbnailUrl;
    public int thumbnailTime;

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public int getThumbnailTime() {
        return thumbnailTime;
    }
}
