/*
 * Gives ChipFragment the layout fragment_karaoke_receive_chip_effect; all other behavior comes
 * from ChipFragment.
 */
package yudo.work.saitosan.fragment;

import app.fragment.live.ChipFragment;

import yudo.work.saitosan.R;

public class KaraokeRoomReceiveChipEffectFragment extends ChipFragment {
    @Override
    public int getLayoutId() {
        return R.layout.fragment_karaoke_receive_chip_effect;
    }
}
