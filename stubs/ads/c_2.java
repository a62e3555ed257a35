// Stand-in for the i-mobile ad SDK's failure reason (named c_2 in the app; no registry serves
// i-mobile). The stand-in never fails, so no reason is ever given.
package ads;

public enum c_2 {
}
