/*
 * Checks that the conversion helpers fall back to "", 0 or 0.0 on null, blank, unparsable or
 * out-of-range input instead of throwing, that the relative-time text steps from seconds to
 * minutes, hours, days and then a yyyy-MM-dd date, and that DateTime prints its fields without
 * zero padding.
 */
package cn.com.altalix.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The conversions the requests, models and chat views rest on. */
public class UtilsTest {
	@Test
	public void stringConversionsGiveZeroOrEmptyForNullAndBadInput() {
		assertEquals("", SXStringUtils.toString(null));
		assertEquals("7", SXStringUtils.toString(7L));
		assertEquals(0, SXStringUtils.toInt(null));
		assertEquals(0, SXStringUtils.toInt("abc"));
		// Surrounding spaces are trimmed before parsing.
		assertEquals(12, SXStringUtils.toInt(" 12 "));
		assertEquals(0L, SXStringUtils.toLong(""));
		assertEquals(0.0, SXStringUtils.toDouble("x.y"), 0);
		// 300 is past the byte range, so the result is 0, not a wrapped value.
		assertEquals(0, SXStringUtils.toByte("300"));
	}

	@Test
	public void friendlyTimeDiffWords() {
		long now = 1700000000000L;
		assertEquals("刚刚", DateUtil.getFriendlyTimeDiff(now - 30 * 1000L, now));
		assertEquals("5分钟前", DateUtil.getFriendlyTimeDiff(now - 5 * 60 * 1000L, now));
		assertEquals("3小时前", DateUtil.getFriendlyTimeDiff(now - 3 * 3600 * 1000L, now));
		assertEquals("2天前", DateUtil.getFriendlyTimeDiff(now - 2 * 86400 * 1000L, now));
		assertTrue(DateUtil.getFriendlyTimeDiff(now - 30 * 86400 * 1000L, now).matches("\\d{4}-\\d{2}-\\d{2}"));
	}

	@Test
	public void dateTimeHoldsTheWholeDate() {
		// GregorianCalendar months count from 0, so 2 is March.
		assertEquals("2024-3-5 9:5:3", new DateTime(new java.util.GregorianCalendar(2024, 2, 5, 9, 5, 3).getTime()).getDateTime());
	}
}
