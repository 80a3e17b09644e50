// Stand-in for the media server's logging: hands on to java.util.logging.
package com.lanteza.wms.logging;

import java.util.logging.Logger;

public class WMSLoggerFactory
{
	public static class WMSLogger
	{
		private final Logger logger;

		private WMSLogger(Logger logger)
		{
			this.logger = logger;
		}

		public void error(String message)
		{
			logger.severe(message);
		}
	}

	public static WMSLogger getLogger(Class<?> c)
	{
		return new WMSLogger(Logger.getLogger(c.getName()));
	}
}
