package com.samsung.klmsagent.data;

import com.samsung.klmsagent.context.KLMSContextManager;

/**
 * This class is to create the DataSource object if not created and provide the
 * DataSource object reference.
 */
public class DataSourceManager {

	/**
	 * Shared by all callers once setDataSource has run.
	 */
	private static DataSource dataSource;

	/**
	 * This method is to set the DataSource object if the Data Source object is
	 * null.
	 */
	public static void setDataSource() {
		synchronized (DataSourceManager.class) {
			if (dataSource == null) {
				dataSource = new DataSource(KLMSContextManager.getContext());
			}
		}
	}

	/**
	 * @return It returns the DataSource object being used to fetch or save data
	 *         from/to the data base.
	 */
	public static DataSource getDataSource() {
		return dataSource;
	}

}
