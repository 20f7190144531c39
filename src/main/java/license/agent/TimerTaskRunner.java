/*
 * A timer task holding one message and a data store; when it fires, run passes the message to the
 * static KlmsDataStore.processKlmsMessage.
 */
package license.agent;

import app.license.KlmsMessage;

import java.util.TimerTask;

import app.device.KlmsDataStore;

public final class TimerTaskRunner extends TimerTask {
    public final KlmsDataStore manager;
    public final KlmsMessage job;

    public TimerTaskRunner(KlmsDataStore kmm, KlmsMessage job) {
        this.manager = kmm;
        this.job = job;
    }

    @Override
    public final void run() {
        KlmsDataStore.processKlmsMessage(this.job);
    }
}
