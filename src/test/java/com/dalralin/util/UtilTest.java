package com.dalralin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class UtilTest {
	@Test
	public void unsignedNumbersAreBigEndianAndBounded() throws Exception {
		byte[] data = new byte[10];
		assertEquals(2, Util.writeUnsigned16(data, 0, 0xfedc));
		assertEquals(8, Util.writeUnsigned64(data, 2, 0xecebe5f9L));
		assertEquals("fedc00000000ecebe5f9", Util.toHex(data));
		assertEquals(0xfedc, Util.readUnsigned16(data, 0));
		assertEquals(0xecebe5f9L, Util.readUnsigned32(data, 6));
		assertEquals(0xecebe5f9L, Util.readUnsigned64(data, 2));
		try {
			Util.readUnsigned32(data, 7);
			fail("read past the end");
		} catch (UtilException e) {
		}
	}
}
