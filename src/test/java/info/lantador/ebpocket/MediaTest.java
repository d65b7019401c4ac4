/*
 * Follows the picture, sound and movie links on the page of the entry 犬 and checks what each one
 * starts. The links are window.android bridge calls inside the details HTML. link pulls the
 * argument out of one call, and follow also invokes the bridge method with it, as a tap on the
 * link would. The image opens FigureActivity, the sound plays through a MediaPlayer caught by the
 * Robolectric create listener, and the movie opens VideoActivity.
 */
package info.lantador.ebpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The picture, sound and movie links of the entry 犬 (inu). */
public class MediaTest extends AppTestBase {
	private EBPocket a;

	/** The argument of the page's link to bridge method m. */
	private String link(String m) {
		Matcher link = Pattern.compile("window\\.android\\." + m + "\\('([^']*)'\\)").matcher(pageHtml(a, R.id.details));
		assertTrue(m, link.find());
		return link.group(1);
	}

	/** Follows the page's link to m. */
	private String follow(String m) throws Exception {
		String arg = link(m);
		bridge(a, m, arg);
		return arg;
	}

	@Test
	public void pictureSoundAndMovieLinks() throws Exception {
		a = startApp();
		search(a, "inu");
		tapRow(a, 1);

		String image = follow("image");
		Intent figure = shadowOf(app).getNextStartedActivity();
		assertEquals(image, figure.getStringExtra("imagePath"));
		File picture = new File(Uri.parse(image).getPath());
		assertTrue(image, picture.getName().equals("inu.png") && picture.exists());
		FigureActivity shown = start(FigureActivity.class, figure);
		assertEquals("EDICT2", shown.getTitle().toString());
		assertNotNull(((ImageView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0)).getDrawable());

		final MediaPlayer[] player = new MediaPlayer[1];
		// Robolectric passes each new player to this listener; the one-element array lets the
		// lambda keep it.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
		String sound = link("mediaPlayer");
		// Media info for the sound's data source is registered before the link is followed, so the
		// shadow player can prepare and play it; 1000 is the duration in milliseconds.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(sound)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		follow("mediaPlayer");
		assertTrue(sound, sound.endsWith("/inu.wav") && new File(Uri.parse(sound).getPath()).exists());
		assertEquals(DataSource.toDataSource(app, Uri.parse(sound)), shadowOf(player[0]).getDataSource());
		assertTrue(player[0].isPlaying());

		String movie = follow("moviePlayer");
		VideoActivity video = (VideoActivity) next();
		String path = movie.replace("file://", "") + ".mp4";
		assertTrue(path, path.endsWith("/inu.mp4") && new File(path).exists());
		assertEquals(path, shadowOf((VideoView) video.findViewById(R.id.video)).getVideoPath());
	}
}
