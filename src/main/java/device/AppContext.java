/*
 * Holds one mutable static Context shared by whatever code sets and reads it; it is null until
 * assigned.
 */
package device;

import android.content.Context;

public class AppContext {
    public static Context context;
}
