package app.device;

import java.util.function.Predicate;

/**
 * See {@link Predicate} for details
 */
public final class PhoneTypeMatcher implements Predicate {

	public final int phoneType;

	/**
	 * @param phoneType
	 *            looking for the phone type by its code
	 */
	public PhoneTypeMatcher(int phoneType) {
		this.phoneType = phoneType;
	}

	/**
	 * @param o
	 *            the phone type instance
	 * @return if phone type code is equals to the expected value
	 */
	@Override
	public boolean test(Object o) {
		PhoneType phoneType = (PhoneType) o;
		// This matches on the numeric code, not the ordinal. Input that is not a PhoneType throws
		// ClassCastException.
		return phoneType.code == this.phoneType;
	}
}
