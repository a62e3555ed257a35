// Stand-in for the ad SDK's resource id holders (the SDK is not served): the names that the SDK
// components' R classes read; this build carries none of the SDK's resources, so each id is 0.
package res.values;

public final class Dimens {
	public static int tt_video_container_maxheight;
	public static int tt_video_container_minheight;
	public static int tt_video_cover_padding_horizon;
	public static int tt_video_cover_padding_vertical;
}
