/*
 * Unlock levels indexed by ordinal with Unlocked first; fromOrdinal returns the matching level, or
 * Unlocked for any number outside zero to five.
 */
package app.model;

public enum UnlockLevel {
    Unlocked,
    Level_1,
    Level_2,
    Level_3,
    Level_4,
    Level_5;

    public static UnlockLevel fromOrdinal(int ordinal) {
        try {
            for (UnlockLevel level : UnlockLevel.values()) {
                if (level.ordinal() == ordinal) {
                    return level;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Unlocked;
    }

}
