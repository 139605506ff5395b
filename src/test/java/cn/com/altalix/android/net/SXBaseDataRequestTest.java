/*
 * Runs the app's BaseDataRequest against a local HTTP server that answers with compressed JSON
 * envelopes, and checks how the result code, message and data reach SXRequestResult. The
 * travel.api system property points requests at that server: the tests expect a request's path to
 * be kept while its base is swapped, and the last test expects the URL to stay unchanged when the
 * property is absent. Requests finish asynchronously, so run() waits by idling the main looper
 * until the listener has a result.
 */
package cn.com.altalix.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import cn.com.altalix.android.cache.BaseDataCacheManager;
import cn.com.altalix.android.utils.ZLibUtil;
import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.Screens;
import cn.gx189.esurfing.travel.controllers.member.MemberSettingActivity;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.requests.BaseDataRequest;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The response envelope and its failure codes, over HTTP, through the app's BaseDataRequest. */
@RunWith(RobolectricTestRunner.class)
public class SXBaseDataRequestTest {
	private HttpServer server;
	private String lastBody;

	/** Answers /t/<result> with a zlib-compressed envelope carrying that result; /t/500 answers HTTP 500. */
	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the property.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/t/", exchange -> {
			lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Cuts off the leading /t/, so the path /t/4003 gives the code 4003, which goes into
			// the envelope's result field.
			String code = exchange.getRequestURI().getPath().substring(3);
			byte[] out = "500".equals(code) ? new byte[0] : ZLibUtil.compress(("{\"result\":" + code
					+ ",\"message\":\"m" + code + "\",\"data\":{\"name\":\"x\"}}").getBytes(StandardCharsets.UTF_8));
			// A length of -1 sends no body; it is used for the empty 500 answer.
			exchange.sendResponseHeaders("500".equals(code) ? 500 : 200, out.length == 0 ? -1 : out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		System.setProperty("travel.api", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void stopServer() {
		// Cleared so that later tests do not send their requests to a stopped server.
		System.clearProperty("travel.api");
		server.stop(0);
	}

	static class TestRequest extends BaseDataRequest {
		final String code;

		TestRequest(String code) {
			this.code = code;
		}

		@Override
		public String getRequestUrl() {
			return "https://api.travel.example/t/" + code;
		}
	}

	private SXRequestResult run(String code) throws Exception {
		final SXRequestResult[] done = new SXRequestResult[1];
		new TestRequest(code).setupWithListener(new SXBaseDataRequest.SXBaseDataRequestListener() {
			public void requestDidStarted(SXBaseDataRequest request) {
			}

			public void requestDidFinished(SXBaseDataRequest request, SXRequestResult result) {
				done[0] = result;
			}

			public void sendProgressChanged(SXBaseDataRequest request, double p) {
			}

			public void downloadProgressChanged(SXBaseDataRequest request, double p) {
			}
		}, new HashMap<String, String>()).execute();
		// Waits up to 6000 x 10 ms, one minute in all; idling the main looper runs anything posted
		// to the main thread, which is where the listener is expected to be called.
		for (int i = 0; i < 6000 && done[0] == null; i++) {
			Thread.sleep(10);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull("request did not finish", done[0]);
		return done[0];
	}

	@Test
	public void successGivesTheDataOfTheEnvelope() throws Exception {
		SXRequestResult result = run("1");
		assertTrue(result.isRequestSuccess() && result.isResponseSuccess());
		assertEquals("m1", result.responseMessage);
		assertEquals("x", ((JsonObject) result.responseData).get("name").getAsString());
		// The request body is expected to carry a form field named _secdata.
		assertTrue(lastBody.contains("name=\"_secdata\""));
	}

	@Test
	public void invalidSessionLogsOut() throws Exception {
		Application app = (Application) RuntimeEnvironment.getApplication();
		app.loginMember = new MemberModel();
		SXRequestResult result = run("4003");
		assertEquals(4003, result.responseResult);
		// A result of 4003 is expected to clear the logged-in member.
		assertNull(app.loginMember);
	}

	@Test
	public void nothingFoundIsAFailedResponse() throws Exception {
		SXRequestResult result = run("404");
		assertTrue(result.isRequestSuccess());
		assertFalse(result.isResponseSuccess());
		assertEquals(404, result.responseResult);
	}

	@Test
	public void transportFailureIsNoSuccessAndLaterRequestsStillWork() throws Exception {
		SXRequestResult failed = run("500");
		assertEquals(SXRequestResult.SXREQUEST_ERROR_CODE_CONNECTION_ERROR, failed.requestResultCode);
		assertNotEquals(1, failed.responseResult);
		assertNotNull(failed.message);
		// A second request after the failure must still succeed.
		assertTrue(run("1").isResponseSuccess());
	}

	@Test
	public void aScreenLeftWhileItsRequestRunsClosesItsLoadingDialog() throws Exception {
		CountDownLatch answer = new CountDownLatch(1);
		server.createContext("/member/api/modify_member", exchange -> {
			try {
				// The handler holds the modify_member request open until the latch is released, so
				// the screen is left while its request is still running.
				answer.await();
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		BaseDataCacheManager.getSharedInstance().addObject("KEY_LOGIN_USER", new MemberModel());
		try {
			ActivityController<MemberSettingActivity> screen = Robolectric.buildActivity(MemberSettingActivity.class).setup();
			// Flipping the screen's switch is expected to start the modify_member request and show
			// the loading dialog.
			screen.get().OnChanged(true);
			Screens.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
			screen.pause().stop().destroy();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			// Releasing the latch lets the blocked handler answer and finish, even when an
			// assertion failed.
			answer.countDown();
		}
	}

	@Test
	public void urlStaysWithoutTheSetting() {
		System.clearProperty("travel.api");
		assertEquals("https://api.travel.example/t/1", new TestRequest("1").setupWithListener(null).requestUrl);
	}
}
