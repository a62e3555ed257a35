// Stand-in for the ad SDK's resource id holders (the SDK is not served): the names that the SDK
// components' R classes read; this build carries none of the SDK's resources, so each id is 0.
package res.values;

public final class Anims {
	public static int tt_dislike_animation_dismiss;
	public static int tt_dislike_animation_show;
}
