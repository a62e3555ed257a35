/*
 * Visibility options stored as ordinals or lower-case names; each lookup falls back to Public when
 * nothing matches.
 */
package app.model;

public enum Visibility {
    Public,
    App,
    Friend,
    Saito_Days_7,
    Saito_Days_30;

    public static Visibility fromOrdinal(int ordinal) {
        for (Visibility visibility : Visibility.values()) {
            if (visibility.ordinal() == ordinal) {
                return visibility;
            }
        }

        return Public;
    }

    /**
     * Comparison is exact against the lower-case name, so "saito_days_7" gives Saito_Days_7, while
     * "Friend" or null gives Public.
     */
    public static Visibility fromString(String name) {
        for (Visibility visibility : Visibility.values()) {
            if (visibility.toString().equals(name)) {
                return visibility;
            }
        }

        return Public;
    }

    @Override
    public String toString() {
        return super.name().toLowerCase();
    }
}
