package info.lantador.ebpocket;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows the picture in the "imagePath" extra and uses "dictionaryName" as the title.
 */
public class FigureActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("dictionaryName"));
		ImageView image = new ImageView(this);
		image.setImageDrawable(Drawable.createFromPath(Uri.parse(getIntent().getStringExtra("imagePath")).getPath()));
		setContentView(image);
	}
}
