/*
 * Pairs a chosen user action type with an optional note.
 */
package app.model;

public class UserAction {
    public ActionType type;
    public String note;

    public enum ActionType
    {
        Cancel,
        ShowProfile,
        Report,
        Hide,       //非表示
        Block,      //ブロック
        Ban,
        SendNiceChip,
    }

    /**
     * Stores both arguments as given, with no checks.
     */
    public UserAction(ActionType type, String note)
    {
        this.type = type;
        this.note = note;
    }
}
