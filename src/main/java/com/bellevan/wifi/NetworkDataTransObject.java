/*
 * Base for fixed-layout binary messages: a subclass fills size with a byte width per field name,
 * sort with the wire order, and length with the buffer size. serialize walks sort, finds each
 * matching declared field by reflection and writes its value from model at a running offset.
 * unSerialize reads the same layout back into model. Strings are zero-padded or cut to their
 * width, ints are written little-endian through swabInt, and shorts are written high byte first.
 */
package com.bellevan.wifi;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class NetworkDataTransObject implements CustomSerializable
{
	public static String TAG = "NetworkDataTransObject";
	
	/**
	 * Byte width per field name; a name that is reached in sort with no entry here makes size.get
	 * return null and intValue throw.
	 */
	public HashMap<String, Integer> size = new HashMap<String, Integer>();

	public ArrayList<String> sort = new ArrayList<String>();// 按字段添加的顺序排列

	/**
	 * Total buffer size returned by getLength; serialize never grows the buffer, so the widths of
	 * the fields actually written must fit inside it.
	 */
	public int length = 0;

	/**
	 * Shared scratch slot that is overwritten by each field read in serialize and unSerialize.
	 */
	private Object value = null;// 用于存储数据字段值

	public NetworkDataTransObject()
	{

		super();
	}

	@Override
	public byte[] serialize(Object model)
	{

		// Only fields declared on the concrete subclass are found, and a sort name with no such
		// field is skipped without moving the offset.
		Field[] fields = this.getClass().getDeclaredFields();

		byte[] data = new byte[getLength()];

		int finishLen = 0;

		for (String tmp : sort)
		{

			for (Field f : fields)
			{

				if (tmp.equals(f.getName()))
				{

					try
					{

						value = f.get(model);
						if (f.getType().getName().equals("java.lang.String"))// 字符串
						{

							int currentLen = size.get(f.getName()).intValue();
							byte[] tmp1 = new byte[currentLen];
							// A null String leaves the slot as the zeros the buffer already holds;
							// a longer String is cut to currentLen and a shorter one is
							// zero-padded.
							if (value!=null)
								tmp1 = ((String) value).getBytes();

							// 超出字段长度的部分截断，避免写入后续字段
							System.arraycopy(tmp1, 0, data, finishLen, Math.min(tmp1.length, currentLen));

							finishLen += currentLen;
						}
						// The value is written high byte first, so 0x1234 becomes 12 34, and the
						// offset then moves by the declared width, not by 2.
						if (f.getType().getName().equals("short"))// 短整型
						{

							byte[] tmp0 =
							{
									(byte) (((Short) value).shortValue() >>> 8),
									(byte) ((Short) value).shortValue() };
							System.arraycopy(tmp0, 0, data, finishLen, 2);

							finishLen += size.get(f.getName()).intValue();
						}
						if(f.getType().getName().equals("int"))
						{
							// Swapping first and then writing high byte first gives little-endian
							// order, so 1 becomes 01 00 00 00.
							byte[] tmp0 = intToByteArray(swabInt(((Integer)value).intValue()));
							System.arraycopy(tmp0, 0, data, finishLen, 4);
							
							finishLen += size.get(f.getName()).intValue();
						}

					}
					catch (IllegalAccessException e)
					{
						// On failure the offset is not advanced, so every later field lands
						// earlier in the buffer.
						Log.e(TAG, "serialize --- IllegalAccessException e");
					}
				}
			}
		}

		return data;
	}

	/**
	 * Fills model in place using the same sort order and widths as serialize, and always returns
	 * null; data must cover every width read, or arraycopy throws.
	 */
	@Override
	public Object unSerialize(byte[] data, Object model)
	{

		Field[] fields = this.getClass().getDeclaredFields();

		int finishLen = 0;

		for (String tmp : sort)
		{

			for (Field f : fields)
			{

				if (tmp.equals(f.getName()))
				{

					try
					{

						value = f.get(model);

						if (f.getType().getName().equals("java.lang.String"))
						{

							int currentLen = size.get(f.getName()).intValue();

							byte[] tmp1 = new byte[currentLen];

							System.arraycopy(data, finishLen, tmp1, 0, currentLen);

							// 删除字符串后面多余的 \0

							byte[] tmp2 = remove0(tmp1);

							// remove0 returns null when the slot starts with a zero, and the field
							// then keeps its previous value.
							if (tmp2 != null)
							{								
								f.set(model, new String(tmp2));								
							}

							finishLen += currentLen;
						}
						
						if (f.getType().getName().equals("short"))
						{
							
							byte[] tmp0 = new byte[2];
							
							System.arraycopy(data, finishLen, tmp0, 0, 2);
							
							f.setShort(model, bytes2short(tmp0));
							
							finishLen += size.get(f.getName()).intValue();
						}
						
						if (f.getType().getName().equals("int"))
						{
							
							byte[] tmp0 = new byte[4];
							
							System.arraycopy(data, finishLen, tmp0, 0, 4);
							
							// Reading high byte first and then swapping undoes the little-endian
							// write, so 01 00 00 00 gives 1.
							f.setInt(model, swabInt(bytes2int(tmp0)));
							
							finishLen += size.get(f.getName()).intValue();
						}
					}
					catch (IllegalAccessException e)
					{
						Log.e(TAG, "unserialize --- IllegalAccessException e");
					}
				}
			}
		}
		return null;
	}

	/**
	 * 
	 * @param tmp
	 *            字节数组，该方法的作用是删除末尾多余的 \0
	 * @return 删除 \0 后的字节数组
	 */

	public byte[] remove0(byte[] tmp)
	{

		byte[] data = null;

		// Counts the bytes before the first zero, so {65,66,0,67} keeps {65,66}; an empty array or
		// a leading zero gives null.
		int len = 0;
		for (byte i : tmp)
		{

			if (i == 0)
			{

				break;
			}
			len++;
		}

		if (len == 0)
		{

			data = null;
		}

		else
		{

			data = new byte[len];

			System.arraycopy(tmp, 0, data, 0, len);
		}

		return data;
	}

	/**
	 * 两个字节（高位在前）转 short
	 * 
	 * @param b
	 * @return
	 */

	public short bytes2short(byte[] b)
	{
		// For example, {0x01,0x02} gives 258; the compound shift narrows r back to short on each
		// step.
		short r = 0;
		for (int i = 0; i < 2; i++)
		{
			r <<= 8;
			r |= (b[i] & 0xff);
		}
		return r;
	}

	/**
	 * Reads b[0] as the high byte, so {0,0,1,0} gives 256; b needs at least four bytes.
	 */
	public int bytes2int(byte[] b)
	{
		int r = 0;
		for (int i = 0; i < 4; i++)
		{
			r <<= 8;
			r |= (b[i] & 0xff);
		}
		return r;
	}
	
	/**
	 * Writes the high byte first, so 0x11223344 gives 11 22 33 44.
	 */
	public byte[] intToByteArray(int number) {  
        byte[] bytes = new byte[4];  
        for (int i = 0; i < bytes.length; i++) {  
            int offset = 8 * (bytes.length - 1 - i);  
            bytes[i] = (byte) (number >>> offset & 0xFF);  
        }  
        return bytes;  
    }
	
	/**
	 * Reverses byte order, so 0x11223344 becomes 0x44332211; the masks drop the sign bits that >>
	 * shifts in.
	 */
	public static final int swabInt(int v)
	{
		return (v >>> 24) |
				(v << 24) |
				(v << 8 & 0x00ff0000) |
				(v >> 8 & 0x0000ff00);
	}
	public int getLength() {
		return length;
	}
}
