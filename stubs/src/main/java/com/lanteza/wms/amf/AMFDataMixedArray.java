// Stand-in for the host's class AMFDataMixedArray: an AMF0 ECMA array (or object), named values in order.
package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class AMFDataMixedArray extends AMFData
{
	private int type = MIXEDARRAY;
	private Map<String, AMFData> values = new LinkedHashMap<String, AMFData>();

	public AMFDataMixedArray()
	{
	}

	AMFDataMixedArray(int type)
	{
		this.type = type;
	}

	public void put(String name, AMFData value)
	{
		values.put(name, value);
	}

	@Override
	public int getType()
	{
		return type;
	}

	@Override
	void write(ByteArrayOutputStream out)
	{
		out.write(type);
		if (type == MIXEDARRAY)
			writeNumber(out, values.size(), 4);
		for (Map.Entry<String, AMFData> entry : values.entrySet())
		{
			writeString(out, entry.getKey(), false);
			entry.getValue().write(out);
		}
		writeNumber(out, 0, 2);
		out.write(OBJECTEND);
	}
}
