package idle;

import android.util.Log;

import com.samsung.klmsagent.core.EventListenerService;

/** Stops the service once its queue has stayed idle for the delay IdleCheckHandler posts it with. */
public final class IdleServiceChecker implements Runnable {

    public final EventListenerService service;

    public IdleServiceChecker(EventListenerService service, int kind) {
        this.service = service;
    }

    @Override
    public void run() {
        Log.d("ENTM:EventListenerService", "stopSelf by IdleServiceChecker");
        service.stopSelf();
    }
}
