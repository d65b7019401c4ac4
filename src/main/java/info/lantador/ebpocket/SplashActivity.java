/*
 * Launcher step: starts the main EBPocket screen, then finishes itself so Back from the main
 * screen does not return here.
 */
package info.lantador.ebpocket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher: opens the main screen and finishes.
 */
public class SplashActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, EBPocket.class));
		finish();
	}
}
