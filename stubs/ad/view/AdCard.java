// Stand-in for the card kinds of the video ad SDK whose views are ad.view.AdView2 and its parts (no registry serves that SDK).
package ad.view;

public class AdCard {
    public enum CardType {
        END_CARD, CLICKABLE_CARD, PRIVACY_CARD
    }
}
