package dorlaren.android.ontime.neride;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity that finishes itself as soon as it is created.
 */
public class FinActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		finish();
	}

}
