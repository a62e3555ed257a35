/*
 * Names the room kinds and converts them to and from lowercase strings.
 */
package app.model;

/**
 * ルームの種類
 */
public enum RoomType
{
	Normal,
	Special,
	ChatRoom;

	public String toString()
	{
		// Lowercases the constant name; for example, ChatRoom becomes "chatroom".
		return super.name().toLowerCase();
	}

	public static RoomType fromString(String name)
	{
		if(name != null) {
			for(RoomType type : RoomType.values()) {
				// Matching ignores case. A null or unknown name falls back to Normal.
				if(type.toString().toLowerCase().equals(name.toLowerCase())) return type;
			}
		}
		return RoomType.Normal;
	}
}
