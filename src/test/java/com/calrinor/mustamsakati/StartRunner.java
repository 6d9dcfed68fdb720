package com.calrinor.mustamsakati;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.HttpsStub;

/**
 * The start: opens MainActivity as the launcher would and plays the page, one JSON message
 * {id, action, payload} a line from -Dpage, answering access questions for -Daccount. It prints
 * each reply and each intent started for an outside app. It asserts nothing, and its name keeps it
 * out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {
  @Test public void run() throws Exception {
    HttpsStub.start();
    MainActivity activity = Page.start(System.getProperty("account"));
    System.out.println("start page: " + shadowOf(activity.webView).getLastLoadedUrl());
    for (String line : Files.readAllLines(Paths.get(System.getProperty("page", "stubs/sample-page.jsonl")))) {
      if (line.isBlank()) continue;
      System.out.println("page -> " + line);
      Page.post(activity, line);
      String id = new JSONObject(line).optString("id");
      JSONObject reply = null;
      Intent started = null;
      for (long end = System.currentTimeMillis() + 20000; reply == null && started == null && System.currentTimeMillis() < end; ) {
        reply = Page.await(id, 50);
        started = shadowOf(activity).getNextStartedActivity();
      }
      if (started != null) System.out.println("outside app <- " + started + " " + started.getExtras());
      System.out.println("native -> " + (reply == null ? "(no reply)" : reply));
    }
  }
}
