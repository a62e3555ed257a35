// Stand-in for the i-mobile ad SDK's native ad object (named i_2 in the app; no registry serves
// i-mobile). The stand-in delivers no native ads, so it has no content.
package ads;

public class i_2 {
}
