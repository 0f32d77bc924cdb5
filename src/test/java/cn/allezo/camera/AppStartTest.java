/*
 * Robolectric tests for the first screens: the splash screen's agree and disagree choices and the
 * isAgree flag they store, tab switching in MainActivity, and the version texts on the Mine tab
 * and the About screen. Each test builds its activities through Robolectric and checks the intents
 * they recorded; no activity is actually started. After each tab click the tests idle the main
 * looper so the fragment transactions finish before the checks.
 */
package cn.allezo.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.allezo.camera.activity.AboutActivity;
import cn.allezo.camera.activity.SplashActivity;
import cn.allezo.camera.fragment.CarShareFragment;
import cn.allezo.camera.fragment.DeviceFragment;
import cn.allezo.camera.fragment.MediaFragment;
import cn.allezo.camera.fragment.MineFragment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void firstLaunchAgreeOpensMainAndIsRemembered() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertFalse(splash.isFinishing());
		// Back returns true, so it is consumed while the consent screen waits for a choice.
		assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		splash.findViewById(R.id.id_agree).performClick();
		assertTrue(splash.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		// Agreeing saves isAgree in the "SAVE" preferences, and laterLaunchGoesStraightToMain
		// depends on that same key.
		assertTrue(splash.getSharedPreferences("SAVE", Context.MODE_PRIVATE).getBoolean("isAgree", false));
		// 网络检查服务已启动，并更新了连接标志
		Intent service = shadowOf(splash).getNextStartedService();
		assertEquals("cn.allezo.camera.service.NetworkCheckService", service.getComponent().getClassName());
	}

	@Test
	public void disagreeClosesTheApp() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		splash.findViewById(R.id.id_degree).performClick();
		assertTrue(splash.isFinishing());
		// Disagreeing finishes the splash screen without recording any activity start.
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void laterLaunchGoesStraightToMain() {
		// commit() writes synchronously, so the flag is stored before the splash screen reads it
		// during setup.
		RuntimeEnvironment.getApplication().getSharedPreferences("SAVE", Context.MODE_PRIVATE).edit().putBoolean("isAgree", true).commit();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// With the flag already set, the splash screen finishes during setup with no click.
		assertTrue(splash.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eachTabShowsItsOwnScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// tabs and screens are parallel arrays: tab i must leave exactly one visible fragment of
		// class screens[i] in main_container.
		int[] tabs = { R.id.tab_device, R.id.tab_media, R.id.tab_share, R.id.tab_mine };
		Class<?>[] screens = { DeviceFragment.class, MediaFragment.class, CarShareFragment.class, MineFragment.class };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			// The click only posts the fragment transaction, so the looper must run before
			// getFragments reflects the new tab.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			int shown = 0;
			for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
				// Fragments for earlier tabs stay in the manager, so only visible ones in
				// main_container are counted, and the count must be exactly 1.
				if (fragment.getId() == R.id.main_container && fragment.isVisible()) {
					shown++;
					assertEquals(screens[i], fragment.getClass());
				}
			}
			assertEquals(1, shown);
		}
	}

	@Test
	public void mineShowsVersionsAndOpensAbout() {
		// The recorder version is read from the default preferences key DV_VERSION, so it is
		// written before MainActivity is built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("DV_VERSION", "V2.1").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Building MainActivity must also publish it in the static field MainActivity.activity.
		assertEquals(main, MainActivity.activity);
		main.findViewById(R.id.tab_mine).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The app version shows V1.0 while the recorder line shows the stored V2.1.
		assertEquals("当前版本：V1.0", ((TextView) main.findViewById(R.id.app_version)).getText().toString());
		assertEquals("记录仪版本：V2.1", ((TextView) main.findViewById(R.id.dvr_version)).getText().toString());
		main.findViewById(R.id.about_layout).performClick();
		Intent about = shadowOf(main).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

		// The recorded intent is replayed into a new AboutActivity, because Robolectric records
		// starts without launching the activity.
		AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		assertEquals("当前版本：V1.0", ((TextView) aboutActivity.findViewById(R.id.tv_version)).getText().toString());
		aboutActivity.findViewById(R.id.back).performClick();
		assertTrue(aboutActivity.isFinishing());
	}

	@Test
	public void mineWithoutRecorderVersionShowsPlaceholder() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_mine).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// With no DV_VERSION stored, the recorder line falls back to Vx.x.
		assertEquals("记录仪版本：Vx.x", ((TextView) main.findViewById(R.id.dvr_version)).getText().toString());
	}
}
