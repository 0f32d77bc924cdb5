/*
 * Shows the about screen. After BaseActivity's setup, it sets the page title and prints the
 * current-version label, "V" and the version held by the shared application object. The back view
 * and the back key both close only this screen.
 */
package cn.allezo.camera.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.allezo.camera.R;

/**
 * 关于我们
 * 
 */
public class AboutActivity extends BaseActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView)findViewById(R.id.titile)).setText(R.string.about_mine);
		((TextView)findViewById(R.id.tv_version)).setText(getResources().getString(R.string.current_version) + "V" + mappApplication.getVersion());
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
