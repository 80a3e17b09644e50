// Stand-in for the media server's class: its licence info, which no licence fills here.
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaStreamBase
{
	public static Map<String, Object> sinfo = new HashMap<String, Object>();
}
