// Stand-in for the host's class MediaCasterItem: reads a media caster id string.
package com.lanteza.wms.mediacaster;

public class MediaCasterItem
{
	// the id string is the fed stream's name, surrounding blanks aside
	public static MediaCasterId parseIdString(String idStr)
	{
		return new MediaCasterId(idStr == null ? null : idStr.trim());
	}
}
