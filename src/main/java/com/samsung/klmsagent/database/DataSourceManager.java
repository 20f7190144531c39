/*
 * Creates one shared DataSource from the cached context on first setDataSource. getDataSource
 * returns null until that call.
 */
package com.samsung.klmsagent.database;

import com.samsung.klmsagent.context.KLMSContextManager;

public class DataSourceManager {

	private static DataSource dataSource = null;

	public static synchronized void setDataSource() {

		if (null == dataSource)

			dataSource = new DataSource(KLMSContextManager.getContext());

	}

	public static synchronized DataSource getDataSource() {

		return dataSource;
	}

}
