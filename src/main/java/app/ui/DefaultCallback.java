package app.ui;

import callback.Callback;

/**
 * See {@link Callback} for details
 */
public final class DefaultCallback implements Callback {

}
