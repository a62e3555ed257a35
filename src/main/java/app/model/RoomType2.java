/*
 * Room types with lower-case string forms; fromString matches without regard to case and returns
 * Normal for null or unknown names.
 */
package app.model;

public enum RoomType2 {
    Normal,
    Radio,
    ChatRoom,
    Premium;

    @Override
    public String toString() {
        return super.name().toLowerCase();
    }

    public static RoomType2 fromString(String name) {
        if (name != null) {
            for (RoomType2 type : RoomType2.values()) {
                if (type.toString().toLowerCase().equals(name.toLowerCase())) {
                    return type;
                }
            }
        }

        return Normal;
    }
}
