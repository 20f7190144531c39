// Stand-in for the older platform's container (persona) manager: answers the containers a run sets.
package android.os;

import android.content.pm.PersonaInfo;
import java.util.HashMap;
import java.util.Map;

public class PersonaManager {
    private static final Map<Integer, PersonaInfo> PERSONAS = new HashMap<>();

    /** Set by a run. */
    public static void setPersonaInfo(int containerId, PersonaInfo info) {
        synchronized (PERSONAS) {
            PERSONAS.put(containerId, info);
        }
    }

    public PersonaInfo getPersonaInfo(int containerId) {
        synchronized (PERSONAS) {
            return PERSONAS.get(containerId);
        }
    }
}
