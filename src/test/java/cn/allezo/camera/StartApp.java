/*
 * Runs the app from the splash screen through every main tab and writes one PNG of the window per
 * tab under target/screens, with CloudStandIn running for the whole pass. Clicking agree records a
 * service intent and an activity intent. The service is started by hand, the image decoder is
 * warmed up on the main thread, and then MainActivity is built from the recorded intent. Native
 * graphics mode makes draw() render real pixels into the bitmaps.
 */
package cn.allezo.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cn.allezo.camera.activity.SplashActivity;
import cn.allezo.camera.cloud.CloudStandIn;
import cn.allezo.camera.service.NetworkCheckService;

/**
 * 启动命令：在Robolectric中运行启动页，点同意，再把主界面每个标签的画面存到 target/screens/。
 * 运行时起着云服务替身（分享页的数据），结束时停掉。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// 分享标签页的数据来自云服务替身
		CloudStandIn.start();
		try {
			saveTabs();
		} finally {
			CloudStandIn.stop();
		}
	}

	private void saveTabs() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		splash.findViewById(R.id.id_agree).performClick();
		// 系统运行启动页要的网络检查服务
		Robolectric.buildService(NetworkCheckService.class, shadowOf(splash).getNextStartedService()).create().startCommand(0, 1);
		// This runs before MainActivity is built, so the first decode with options happens here,
		// ahead of any share-tab thread.
		initDecoder();
		Intent main = shadowOf(splash).getNextStartedActivity();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		File dir = new File("target/screens");
		// The result of mkdirs is ignored; when the folder already exists, earlier PNGs are
		// overwritten.
		dir.mkdirs();
		RadioGroup tabs = (RadioGroup) activity.findViewById(R.id.main_tabs);
		// Tabs are visited in the RadioGroup's child order, and each child must be a RadioButton
		// or the cast fails.
		for (int i = 0; i < tabs.getChildCount(); i++) {
			RadioButton tab = (RadioButton) tabs.getChildAt(i);
			tab.performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// 分享页从服务器加载列表和图片
			for (int k = 0; tab.getId() == R.id.tab_share && k < 40; k++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			// The file is named after the tab's resource entry name; for example, R.id.tab_share
			// becomes tab_share.png.
			File png = new File(dir, activity.getResources().getResourceEntryName(tab.getId()) + ".png");
			save(activity.getWindow().getDecorView(), png);
			System.out.println("saved " + tab.getText() + ": " + png.getPath());
		}
	}

	/**
	 * Robolectric 的原生图形库在第一次按选项解码图片时才初始化它的类引用，几个线程同时做会让进程退出
	 * （真机启动时就初始化好了）。分享页在后台线程里解码图片，所以先在主线程这样解码一次。
	 */
	private static void initDecoder() throws Exception {
		File png = new File("target/decoder.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// A 1x1 ARGB PNG is written so that the decode below has a real file to read.
			Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// inJustDecodeBounds reads only the header, which is enough to go through the options path
		// without allocating pixels.
		bounds.inJustDecodeBounds = true;
		try (FileInputStream in = new FileInputStream(png)) {
			BitmapFactory.decodeFileDescriptor(in.getFD(), null, bounds);
		}
	}

	private static void save(View root, File png) throws Exception {
		// The view must already be laid out: a width or height of zero makes createBitmap throw
		// IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			// The quality value has no effect for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
