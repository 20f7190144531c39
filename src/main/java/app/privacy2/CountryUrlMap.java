/*
 * A String-to-String HashMap given its own type; it declares no members of its own.
 */
package app.privacy2;

import java.util.HashMap;

public final class CountryUrlMap extends HashMap<String, String> {
}
