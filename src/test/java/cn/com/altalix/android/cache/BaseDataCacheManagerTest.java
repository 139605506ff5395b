/*
 * Checks that values written through the shared cache manager are read back by a newly constructed
 * manager and land in the shared preferences file on disk.
 */
package cn.com.altalix.android.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.gx189.esurfing.travel.model.MemberModel;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cache keeps what was written for the next start: on disk, and read by a new manager. */
@RunWith(RobolectricTestRunner.class)
public class BaseDataCacheManagerTest {
	@Test
	public void valuesSurviveARestart() throws Exception {
		BaseDataCacheManager old = BaseDataCacheManager.getSharedInstance();
		MemberModel member = new MemberModel();
		member.memberid = 42;
		old.addObject("KEY_LOGIN_USER", member);
		old.addObject("KEY_LOGIN_USER_NAME", "alice");
		old.addString("KEY_USE_HELP_TIP", "1");

		BaseDataCacheManager next = new BaseDataCacheManager();
		assertEquals(42, next.getCachedObject("KEY_LOGIN_USER", MemberModel.class).memberid);
		// A string stored with addObject comes back from getCachedString as JSON text, quotes
		// included.
		assertEquals("\"alice\"", next.getCachedString("KEY_LOGIN_USER_NAME"));
		assertTrue(next.hasObject("KEY_USE_HELP_TIP"));
		assertNull(next.getCachedString("KEY_CHECK_VERSION_INTERVAL"));
		// A missing key gives null, or the given default with the two-argument form.
		assertEquals("d", next.getCachedString("KEY_CHECK_VERSION_INTERVAL", "d"));

		// The file is named after the cache's preferences; finding the key in it shows the value
		// reached disk.
		File file = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs/SX_BASE_DATA_CACHE.xml");
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("KEY_USE_HELP_TIP"));
	}
}
