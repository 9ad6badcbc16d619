/*
 * Checks the two HTTP interceptors around upgrade handling. The request side adds
 * X-Dots-Upgrade-Version to api requests only. The response side reads X-Dots-Upgrade-Required,
 * and once it is true, later api requests throw UpgradeRequiredException while other URLs still
 * pass. The state lives in the static upgradeRequired field, which @After clears so later tests
 * start without it.
 */
package com.google.apps.dots.android.dotslib.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.dotslib.DotsDepend;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHttpResponse;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Device.App.class)
public class UpgradeRequiredResponseInterceptorTest {
  @After
  public void endProcess() {
    ReflectionHelpers.setStaticField(UpgradeRequiredResponseInterceptor.class, "upgradeRequired",
        false);
  }

  @Test
  public void upgradeAnswerBlocksEveryLaterApiRequestButNoOtherPage() throws Exception {
    UpgradeVersionRequestInterceptor requests =
        new UpgradeVersionRequestInterceptor(RuntimeEnvironment.getApplication());
    UpgradeRequiredResponseInterceptor answers = new UpgradeRequiredResponseInterceptor();
    // Built from the app's own api base, so the request interceptor treats it as an api call.
    String api = DotsDepend.urlResolver().getApiUrl() + "/api/v2/sync";
    HttpGet apiCall = new HttpGet(api);
    // A null context is passed, so the header must be decided from the request alone.
    requests.process(apiCall, null);
    assertEquals("1", apiCall.getFirstHeader("X-Dots-Upgrade-Version").getValue());
    HttpGet page = new HttpGet("http://example.com/page");
    requests.process(page, null);
    // A URL outside the api gets no version header.
    assertNull(page.getFirstHeader("X-Dots-Upgrade-Version"));

    // "false" throws nothing, and the next api request still passes.
    answers.process(answer("false"), null);
    requests.process(new HttpGet(api), null);
    try {
      // The value is uppercase, so the header is read regardless of case.
      answers.process(answer("TRUE"), null);
      fail();
    } catch (UpgradeRequiredException expected) {
    }
    try {
      // The flag set by the response interceptor now stops api requests before they are sent.
      requests.process(new HttpGet(api), null);
      fail();
    } catch (UpgradeRequiredException expected) {
    }
    // Non-api URLs still pass after the flag is set.
    requests.process(new HttpGet("http://example.com/page"), null);
  }

  private static HttpResponse answer(String upgradeRequired) {
    // A 200 OK carrying only this header shows the header alone decides, not the status.
    HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
    response.addHeader("X-Dots-Upgrade-Required", upgradeRequired);
    return response;
  }
}
