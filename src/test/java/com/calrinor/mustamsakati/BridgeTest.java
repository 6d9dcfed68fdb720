/*
 * Drives the page-to-native bridge end to end under Robolectric. Each test opens the activity with
 * Page.start, sends {id, action, payload} messages through Page.call, and checks the reply's data
 * or error field. It also checks the side effects: preferences, window bar colours, started
 * intents and whether the activity is finishing. Replies are looked up by the id the test chose,
 * and Page.reply returns the first match, so the ids within one test must all differ.
 */
package com.calrinor.mustamsakati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each action through JsBridge, BridgeTask2 and the reply the page gets. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
  /**
   * Builds a payload from alternating key and value arguments. For example, of("key", "auth",
   * "value", "token-1") gives {"key":"auth","value":"token-1"}, and of() gives {}. Keys must be
   * Strings. An odd count fails with ArrayIndexOutOfBoundsException when pairs[i + 1] runs past
   * the end.
   */
  static JSONObject of(Object... pairs) throws Exception {
    JSONObject o = new JSONObject();
    for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
    return o;
  }

  @Test public void configLanguageThemeAndClose() throws Exception {
    MainActivity a = Page.start("42");
    JSONObject config = Page.call(a, "c", "config", of()).getJSONObject("data");
    assertEquals("1.7.0", config.getString("version"));
    // openingId must equal the activity's own sessionId, so the page and the activity agree on one
    // session value.
    assertEquals(a.sessionId, config.getString("openingId"));
    assertEquals(true, Page.call(a, "l", "languageSet", of("language", "en")).get("data"));
    // A successful languageSet is persisted in the mrtech_interface preferences under
    // explicit_language_v1, so this reads back what the bridge wrote.
    assertEquals("en", a.getSharedPreferences("mrtech_interface", Context.MODE_PRIVATE).getString("explicit_language_v1", null));
    // A refused language is answered with an error field and no data; "fr" is one refused value.
    assertEquals("invalid_language", Page.call(a, "l2", "languageSet", of("language", "fr")).getString("error"));
    Page.call(a, "t", "theme", of("dark", true));
    // Each theme call is checked through one bar: dark through the status bar here, light through
    // the navigation bar below.
    assertEquals(0xff0c1424, a.getWindow().getStatusBarColor());
    Page.call(a, "t2", "theme", of("dark", false));
    assertEquals(0xfff1f4fa, a.getWindow().getNavigationBarColor());
    Page.call(a, "x", "close", of());
    assertTrue(a.isFinishing());
  }

  @Test public void deviceKeyIsTheStableHashOfTheDevice() throws Exception {
    MainActivity a = Page.start("42");
    String key = Page.call(a, "d", "deviceKey", of()).getString("data");
    // Sixty-four lowercase hex digits, the length of a 256-bit hash written in hex.
    assertTrue(key.matches("[a-f0-9]{64}"));
    assertEquals(key, Page.call(a, "d2", "deviceKey", of()).getString("data"));
  }

  @Test public void secureValuesAreEncryptedUnderTheirKey() throws Exception {
    MainActivity a = Page.start("42");
    assertEquals(true, Page.call(a, "s", "secureSet", of("key", "auth", "value", "token-1")).get("data"));
    assertEquals("token-1", Page.call(a, "g", "secureGet", of("key", "auth")).getString("data"));
    SharedPreferences secure = a.getSharedPreferences("secure", Context.MODE_PRIVATE);
    String stored = secure.getString("auth", null);
    // The preference holds an encoded form, so the plain token text must not appear in it.
    assertTrue(!stored.contains("token"));
    // The key name is bound into the cipher: the same bytes under another key do not decrypt.
    secure.edit().putString("guest", stored).commit();
    // The ciphertext copied under the guest key reads back as null data rather than as an error.
    assertTrue(Page.call(a, "g2", "secureGet", of("key", "guest")).isNull("data"));
    // "remembered" is refused as a key name for secureSet.
    assertEquals("invalid_key", Page.call(a, "s2", "secureSet", of("key", "remembered", "value", "x")).getString("error"));
    // JSONObject.NULL is used because org.json's put with a Java null removes the key. An explicit
    // null value clears the stored entry, so the next secureGet returns null data.
    Page.call(a, "s3", "secureSet", of("key", "auth", "value", JSONObject.NULL));
    assertTrue(Page.call(a, "g3", "secureGet", of("key", "auth")).isNull("data"));
  }

  @Test public void rememberedCredentials() throws Exception {
    MainActivity a = Page.start("42");
    Page.call(a, "r", "rememberSet", of("enabled", true, "identifier", "a@company.example", "password", "pw"));
    assertEquals("pw", Page.call(a, "g", "rememberGet", of()).getJSONObject("data").getString("password"));
    // An identifier of 255 characters is rejected as a whole, with no partial write.
    assertEquals("invalid_remembered_credentials", Page.call(a, "r2", "rememberSet", of("enabled", true, "identifier", "a".repeat(255), "password", "pw")).getString("error"));
    // Turning remembering off drops the stored identifier and password, so rememberGet then
    // answers with null data.
    Page.call(a, "r3", "rememberSet", of("enabled", false));
    assertTrue(Page.call(a, "g2", "rememberGet", of()).isNull("data"));
  }

  @Test public void openExternalFollowsTheAllowList() throws Exception {
    MainActivity a = Page.start("42");
    assertEquals(true, Page.call(a, "o", "openExternal", of("url", "https://www.instagram.com/company")).get("data"));
    // getNextStartedActivity removes the intent it returns, so each later call sees only the
    // activities started after it.
    Intent view = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://www.instagram.com/company", view.getDataString());
    // A tel: URL opens the dialer with ACTION_DIAL, not ACTION_VIEW.
    Page.call(a, "o2", "openExternal", of("url", "tel:+15555550100"));
    assertEquals(Intent.ACTION_DIAL, shadowOf(a).getNextStartedActivity().getAction());
    // Both refused URLs are answered with external_url_denied.
    assertEquals("external_url_denied", Page.call(a, "o3", "openExternal", of("url", "https://evil.example/")).getString("error"));
    assertEquals("external_url_denied", Page.call(a, "o4", "openExternal", of("url", "http://company.example/")).getString("error"));
    // Neither refused URL started an activity.
    assertNull(shadowOf(a).getNextStartedActivity());
  }

  @Test public void malformedMessages() throws Exception {
    MainActivity a = Page.start("42");
    Page.post(a, "bad id!", "config", of());
    // An unknown action is answered with unsupported_action. Awaiting this reply also ran the main
    // looper long enough for the earlier message to have been answered.
    assertEquals("unsupported_action", Page.call(a, "u", "format", of()).getString("error"));
    // The message with id "bad id!" never produced a reply, not even an error.
    assertNull(Page.reply("bad id!"));
  }
}
