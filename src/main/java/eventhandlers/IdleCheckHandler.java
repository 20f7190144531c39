/*
 * When the service's message queue runs out of work, this swaps any pending IdleServiceChecker
 * post for a new delayed one. EventMessageHandler cancels that post whenever a message arrives, so
 * the checker fires only after the queue has stayed quiet for the whole delay.
 */
package eventhandlers;

import android.os.Handler;
import android.os.MessageQueue;
import android.util.Log;

import com.samsung.klmsagent.core.EventListenerService;

import idle.IdleServiceChecker;

public final class IdleCheckHandler implements MessageQueue.IdleHandler {

    public final EventListenerService service;

    public IdleCheckHandler(EventListenerService idleService) {
        service = idleService;
    }

    @Override
    public final boolean queueIdle() {
        Log.d("ENTM:EventListenerService", "queueIdle");
        Log.d("ENTM:EventListenerService", "scheduleIdleServiceChecker");
        Handler handler = service.handler;
        IdleServiceChecker checker = service.idleServiceChecker;
        // Removing first keeps repeated idle spells from stacking several posts.
        if (handler.hasCallbacks(checker)) {
            Log.d("ENTM:EventListenerService", "cancelIdleServiceChecker()");
            service.handler.removeCallbacks(checker);
        }
        // Re-arm the idle checker five minutes after the queue went idle
        service.handler.postDelayed(checker, 300000L);
        // Returning true keeps this handler registered for every later idle spell.
        return true;
    }
}
