// Stand-in for the media server's exception of a refused licence.
package com.lanteza.wms.server;

public class LicensingException extends Exception
{
	public LicensingException(String message)
	{
		super(message);
	}
}
