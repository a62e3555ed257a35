/*
 * Mutable pixel width and height, used as ImageCompressor's source and target sizes.
 */
package app.log;

public class Size {

    public int width ;
    public int height;
    public Size(int w ,int h){
        width = w;
        height = h;
    }

}
