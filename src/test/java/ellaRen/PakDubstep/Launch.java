/*
 * The start: plays the device's part and no more (SD card state from -Dsdcard, free space from -DfreeMB,
 * /sdcard on this machine as the card), starts ellaRen_2 in Robolectric, taps the buttons named in -Dtaps
 * at once, waits for the import to end, then prints the screen. Run: mvn -q test -Dtest=Launch -Dtaps=gobutton
 */
package ellaRen.PakDubstep;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Launch
{
	@Test
	public void run() throws Exception
	{
		ellaRen_2 activity = start(System.getProperty("sdcard", "mounted"), Integer.getInteger("freeMB", 1000));
		// A start refused before the layout leaves no screen to tap or print.
		if (activity.findViewById(R.id.displaytext) != null)
		{
			// An unset -Dtaps splits to a single empty string, which the check below skips, as it
			// does the empty entries of "a,,b".
			for (String id : System.getProperty("taps", "").split(","))
			{
				if (!id.isEmpty())
				{
					tap(activity, id);
				}
			}
			await(activity);
			System.out.println("displaytext: " + ((TextView)activity.findViewById(R.id.displaytext)).getText());
			ListView list = (ListView)activity.findViewById(R.id.samplelist);
			// The adapter is null when no list was set, and then no rows print.
			for (int row = 0; list.getAdapter() != null && row < list.getAdapter().getCount(); row++)
			{
				System.out.println("samplelist: " + list.getAdapter().getItem(row));
			}
			for (int id : new int[] {R.id.folderprogress, R.id.sampleprogress})
			{
				ProgressBar bar = (ProgressBar)activity.findViewById(id);
				System.out.println(activity.getResources().getResourceEntryName(id) + ": " + bar.getProgress() + "/" + bar.getMax());
			}
		}
		// Prints null when no toast was shown.
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		System.out.println("finishing: " + activity.isFinishing());
	}

	static ellaRen_2 start(String sdcard, int freeMB)
	{
		// The pack is written under /sdcard on the host, so the folder must exist first.
		new File("/sdcard").mkdirs();
		ShadowEnvironment.setExternalStorageState(sdcard);
		// ShadowStatFs counts 4096-byte blocks, so 256 blocks make 1 MB. 1000 MB gives 256000
		// blocks. Above about 8.3 million MB the product overflows int.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), freeMB * 256, freeMB * 256, freeMB * 256);
		return Robolectric.setupActivity(ellaRen_2.class);
	}

	static void tap(ellaRen_2 activity, String id)
	{
		// The view is found by its resource name, such as "gobutton", as given in -Dtaps.
		activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName())).performClick();
	}

	/** Waits for the import thread to end, then runs what it posted to the main looper. */
	static void await(ellaRen_2 activity) throws InterruptedException
	{
		// RunThread stays null when no tap started an import.
		if (activity.RunThread != null)
		{
			activity.RunThread.join();
		}
		// Idling after join runs every message the finished thread posted. Idling before it could
		// miss later posts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
