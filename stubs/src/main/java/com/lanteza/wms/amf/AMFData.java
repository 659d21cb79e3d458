// Stand-in for the host's class AMFData: base of AMF0 values; the type is the AMF0 marker, and values read and write themselves.
package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public abstract class AMFData
{
	public static final int NUMBER = 0;
	public static final int BOOLEAN = 1;
	public static final int STRING = 2;
	public static final int OBJECT = 3;
	public static final int NULL = 5;
	public static final int UNDEFINED = 6;
	public static final int MIXEDARRAY = 8;
	public static final int OBJECTEND = 9;
	public static final int ARRAY = 10;
	public static final int DATE = 11;
	public static final int LONGSTRING = 12;

	public abstract int getType();

	abstract void write(ByteArrayOutputStream out);

	// reads one AMF0 value at the buffer's position
	static AMFData read(ByteBuffer in)
	{
		int type = in.get() & 0xFF;
		switch (type)
		{
			case NUMBER:
				return new AMFDataItem(in.getDouble());
			case BOOLEAN:
				return new AMFDataItem(in.get() != 0);
			case STRING:
				return new AMFDataItem(readString(in, in.getShort() & 0xFFFF));
			case LONGSTRING:
				return new AMFDataItem(readString(in, in.getInt()));
			case NULL:
			case UNDEFINED:
				return AMFDataItem.empty(type);
			case DATE:
				Date date = new Date((long)in.getDouble());
				in.getShort();
				return new AMFDataItem(date);
			case OBJECT:
			case MIXEDARRAY:
				AMFDataMixedArray map = new AMFDataMixedArray(type);
				if (type == MIXEDARRAY)
					in.getInt();
				while (true)
				{
					String key = readString(in, in.getShort() & 0xFFFF);
					if (key.length() == 0 && (in.get(in.position()) & 0xFF) == OBJECTEND)
					{
						in.get();
						break;
					}
					map.put(key, read(in));
				}
				return map;
			case ARRAY:
				AMFDataList list = new AMFDataList();
				int count = in.getInt();
				for (int i = 0; i < count; i++)
					list.add(read(in));
				return list;
			default:
				throw new IllegalArgumentException("AMF0 type not handled: " + type);
		}
	}

	static String readString(ByteBuffer in, int len)
	{
		byte[] bytes = new byte[len];
		in.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	static void writeString(ByteArrayOutputStream out, String str, boolean withMarker)
	{
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		if (bytes.length > 0xFFFF)
		{
			if (withMarker)
				out.write(LONGSTRING);
			writeNumber(out, bytes.length, 4);
		}
		else
		{
			if (withMarker)
				out.write(STRING);
			writeNumber(out, bytes.length, 2);
		}
		out.write(bytes, 0, bytes.length);
	}

	static void writeNumber(ByteArrayOutputStream out, long value, int len)
	{
		for (int i = len - 1; i >= 0; i--)
			out.write((int)(value >> (8 * i)) & 0xFF);
	}
}
