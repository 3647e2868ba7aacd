/*
 * Initializes the Global singleton with the application context when the application process
 * starts.
 */
package no.torsadex.smartly;

import android.app.Application;

import no.torsadex.Global;

public class Main extends Application {

	@Override
	public void onCreate()
	{
		super.onCreate();
		Global.initInstance(getApplicationContext());
		getResources().getConfiguration().locale.getCountry();
	}

}
