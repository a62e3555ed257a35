/*
 * Lists lock states whose ordinals act as stored codes; fromOrdinal turns a code back into a
 * state, with Unlocked for unknown codes.
 */
package app.model;

public enum LockState {
    Unlocked,   // 0
    Locked,     // 1
    Requested,  // 2
    CanUnlock   // 3
    ;

    public static LockState fromOrdinal(int ord) {
        for (LockState state : LockState.values()) {
            if (state.ordinal() == ord) {
                return state;
            }
        }
        return LockState.Unlocked;
    }

}
