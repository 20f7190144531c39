package app.device;

import java.util.function.Function;

import license.DeviceInfoRecord;

/**
 * See {@link Function} for details
 */
public final class ValueMapper implements Function {

	public final int extractMode;

	/**
	 * @param extractMode
	 *            defines what to extract mapped values
	 */
	public ValueMapper(int extractMode) {
		this.extractMode = extractMode;
	}

	/**
	 * @param o
	 *            any object
	 * @return extracted value as object
	 */
	@Override
	public Object apply(Object o) {
		// Mode 0 expects a PhoneType and yields its enum name. Any other mode expects a
		// DeviceInfoRecord. Other inputs throw ClassCastException.
		switch (extractMode) {
		case 0:
			return ((PhoneType) o).toString();
		default:
			return ((DeviceInfoRecord) o).packageName;
		}
	}
}
