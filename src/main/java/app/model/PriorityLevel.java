/*
 * Converts priority levels to and from ordinals and lower-case names; each lookup returns Normal
 * for anything unmatched.
 */
package app.model;

public enum PriorityLevel {
    Normal,
    High;

    public static PriorityLevel fromOrdinal(int ordinal) {
        for (PriorityLevel level : PriorityLevel.values()) {
            if (level.ordinal() == ordinal) {
                return level;
            }
        }

        return Normal;
    }

    /**
     * Matches exactly against the lower-case form, so "High" or null both return Normal.
     */
    public static PriorityLevel fromString(String name) {
        for (PriorityLevel level : PriorityLevel.values()) {
            if (level.toString().equals(name)) {
                return level;
            }
        }

        return Normal;
    }

    @Override
    public String toString() {
        return super.name().toLowerCase();
    }
}
