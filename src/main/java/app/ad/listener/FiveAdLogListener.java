/*
 * Logs each FiveAdListener callback it receives. Each log line is a fixed event label plus the
 * ad's slot id, written through Logger.log with an empty tag. It holds no state and does no other
 * work.
 */
package app.ad.listener;

import app.log2.Logger;

import com.five_corp.ad.FiveAdInterface;
import com.five_corp.ad.FiveAdListener;

public class FiveAdLogListener implements FiveAdListener {
    @Override
    public void a(FiveAdInterface fiveAdInterface) {
        // Every handler follows the same steps: build the message from a label and getSlotId(),
        // log it, and return nothing.
        Logger.log("",": onFiveAdReplay. " + fiveAdInterface.getSlotId());
    }

    @Override
    public void b(FiveAdInterface fiveAdInterface, FiveAdListener.ErrorCode errorCode) {
        Logger.log("",": onFiveAdError. " + fiveAdInterface.getSlotId() + ": " + errorCode);
    }

    @Override
    public void c(FiveAdInterface fiveAdInterface) {
        // The load handler is the only one that also records the creative type alongside the slot
        // id.
        Logger.log("",": onFiveAdLoad. " + fiveAdInterface.getSlotId() + ", creativeType = " + fiveAdInterface.getCreativeType());
    }

    @Override
    public void d(FiveAdInterface fiveAdInterface) {
        Logger.log("",": onFiveAdClick. " + fiveAdInterface.getSlotId());
    }

    @Override
    public void e(FiveAdInterface fiveAdInterface) {
        Logger.log("",": onFiveAdResume. " + fiveAdInterface.getSlotId());
    }

    @Override
    public void f(FiveAdInterface fiveAdInterface) {
        Logger.log("",": onFiveAdClose. " + fiveAdInterface.getSlotId());
    }

    @Override
    public void g(FiveAdInterface fiveAdInterface) {
        Logger.log("",": onFiveAdStall. " + fiveAdInterface.getSlotId());
    }

    @Override
    public void h(FiveAdInterface fiveAdInterface) {
        Logger.log("",": onFiveAdRecover. " + fiveAdInterface.getSlotId());
    }

    @Override
    public void i(FiveAdInterface fiveAdInterface) {
        Logger.log("",": onFiveAdPause. " + fiveAdInterface.getSlotId());
    }

    @Override
    public void j(FiveAdInterface fiveAdInterface) {
        Logger.log("",": onFiveAdStart. " + fiveAdInterface.getSlotId());
    }

    @Override
    public void k(FiveAdInterface fiveAdInterface) {
        Logger.log("",": onFiveAdImpressionImage. " + fiveAdInterface.getSlotId());
    }
}
