// Stand-in for the host's class AMFDataItem: one AMF0 scalar (number, boolean, string, date, null).
package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.util.Date;

public class AMFDataItem extends AMFData
{
	private int type;
	private Object value;

	public AMFDataItem(String value)
	{
		this.type = STRING;
		this.value = value;
	}

	public AMFDataItem(double value)
	{
		this.type = NUMBER;
		this.value = Double.valueOf(value);
	}

	public AMFDataItem(int value)
	{
		this((double)value);
	}

	AMFDataItem(boolean value)
	{
		this.type = BOOLEAN;
		this.value = Boolean.valueOf(value);
	}

	AMFDataItem(Date value)
	{
		this.type = DATE;
		this.value = value;
	}

	private AMFDataItem()
	{
	}

	// a null or undefined value
	static AMFDataItem empty(int type)
	{
		AMFDataItem item = new AMFDataItem();
		item.type = type;
		return item;
	}

	@Override
	public int getType()
	{
		return type;
	}

	@Override
	public String toString()
	{
		return value == null ? null : value.toString();
	}

	@Override
	void write(ByteArrayOutputStream out)
	{
		switch (type)
		{
			case NUMBER:
				out.write(NUMBER);
				writeNumber(out, Double.doubleToLongBits((Double)value), 8);
				break;
			case BOOLEAN:
				out.write(BOOLEAN);
				out.write(((Boolean)value).booleanValue() ? 1 : 0);
				break;
			case STRING:
				writeString(out, (String)value, true);
				break;
			case DATE:
				out.write(DATE);
				writeNumber(out, Double.doubleToLongBits(((Date)value).getTime()), 8);
				writeNumber(out, 0, 2);
				break;
			default:
				out.write(type);
				break;
		}
	}
}
