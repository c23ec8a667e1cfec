package com.galnetra.pgreetingkit;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.bralera.deeplink.DeepLinkCallbackRegister;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start (mvn -q test -Dtest=StartApp -Durl=...): Android opens a deep link into the
 * app, then the game's script registers its deep-link callback. The log, and so what reached Unity,
 * goes to the terminal. Not a test: the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test public void start() {
    ShadowLog.stream = System.out;
    Application app = RuntimeEnvironment.getApplication();
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("url", "pgreetingkit://card/hello")))
      .addCategory(Intent.CATEGORY_BROWSABLE);
    ResolveInfo target = app.getPackageManager().resolveActivity(link, 0);
    System.out.println("Android opens " + link.getDataString() + " with " + target.activityInfo.name);
    link.setClassName(app, target.activityInfo.name);
    Robolectric.buildActivity(AttoUnityActivity.class, link).setup();

    DeepLinkCallbackRegister.registerDeeplinksCallback("DeepLinkReceiver", "OnDeepLink");
  }
}
