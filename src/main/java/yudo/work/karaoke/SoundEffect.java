/*
 * Exposes native reverb routines that work through a handle, loading the soundeffect library when
 * the class initializes.
 */
package yudo.work.karaoke;

public class SoundEffect {
    public native static long init();
    public native static void release(long ptr);
    public native static int reverb(long ptr, short []input, int input_sample, short []output, short []tmp);
    static {
        System.loadLibrary("soundeffect");
    }

}
