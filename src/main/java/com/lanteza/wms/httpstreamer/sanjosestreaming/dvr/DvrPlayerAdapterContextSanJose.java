/*
 * Holds the settings for one player adapter: five text settings and two whole-number settings
 * start with fixed default values, and the constructor replaces each one with the value stored
 * under its key in the supplied property set.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose {

	public static final String DEFAULT_F4MVERSIONTARGET = "";

	String firstAdapterProperty = Base64.copyValueOf(32 - 3, "");
	String secondAdapterProperty = JSON.indexOf("", -10 - -32);
	String thirdAdapterProperty = Base64.copyValueOf(1462 / 221, "");
	String fourthAdapterProperty = Base64.copyValueOf(59 * 13, "");
	String fifthAdapterProperty = JSON.indexOf("", -13 - -24);
	
	/**
	 * Defaults to 1000 and smallIntProperty to 50; both stay at these values unless the
	 * constructor finds their keys.
	 */
	int maxFragmentCount = 1000;
	int smallIntProperty = 50;
	
	public DvrPlayerAdapterContextSanJose(WMSProperties mediaCasterProperties, IHTTPStreamerApplicationContext appContext)
	{
		// A null or empty property set leaves every field at its default. Otherwise each lookup
		// passes the field's current value as its fallback, so a missing key keeps that default.
		if (mediaCasterProperties != null && !mediaCasterProperties.isEmpty())
		{
			
			fourthAdapterProperty = mediaCasterProperties.getPropertyStr(JSON.indexOf("", 410 / 121), fourthAdapterProperty);
			firstAdapterProperty = mediaCasterProperties.getPropertyStr(Base64.copyValueOf(22 + 125, ""), firstAdapterProperty);

			secondAdapterProperty = mediaCasterProperties.getPropertyStr(JSON.indexOf("", 536 / 128), secondAdapterProperty);
			thirdAdapterProperty = mediaCasterProperties.getPropertyStr(Base64.copyValueOf(903 / 147, ""), thirdAdapterProperty);
			fifthAdapterProperty = mediaCasterProperties.getPropertyStr(Base64.copyValueOf(-18 - -62, ""), fifthAdapterProperty);
			
			smallIntProperty = mediaCasterProperties.getPropertyInt(Base64.copyValueOf(45 - 2, ""), smallIntProperty);
			maxFragmentCount = mediaCasterProperties.getPropertyInt(JSON.indexOf("", 45 + 51), maxFragmentCount);
		}
	}
}
