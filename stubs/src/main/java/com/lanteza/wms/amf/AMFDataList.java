// Stand-in for the host's class AMFDataList: the values of an AMF0 data message (also an AMF0 strict array).
package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AMFDataList extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataList()
	{
	}

	public AMFDataList(byte[] data)
	{
		this(data, 0, data.length);
	}

	public AMFDataList(byte[] data, int offset, int len)
	{
		ByteBuffer in = ByteBuffer.wrap(data, offset, len);
		while (in.hasRemaining())
		{
			if ((in.get(in.position()) & 0xFF) == OBJECTEND)
				break;
			items.add(read(in));
		}
	}

	public void add(AMFData item)
	{
		items.add(item);
	}

	public int size()
	{
		return items.size();
	}

	public AMFData get(int index)
	{
		return items.get(index);
	}

	public int getType(int index)
	{
		return items.get(index).getType();
	}

	public String getString(int index)
	{
		return items.get(index).toString();
	}

	public void remove(int index)
	{
		items.remove(index);
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (AMFData item : items)
			item.write(out);
		return out.toByteArray();
	}

	@Override
	public int getType()
	{
		return ARRAY;
	}

	@Override
	void write(ByteArrayOutputStream out)
	{
		out.write(ARRAY);
		writeNumber(out, items.size(), 4);
		for (AMFData item : items)
			item.write(out);
	}
}
