/*
 * Exercises the ellaRen_2 activity end to end under Robolectric, using Launch's helpers to set the
 * card state and free space, tap buttons by their id names and wait for the import thread. Each
 * test starts with no /sdcard/electrum tree, since clean runs before it. Results are read back
 * from the screen, the latest toast, and the WAV files the import leaves under PACK.
 */
package ellaRen.PakDubstep;

import static ellaRen.PakDubstep.Launch.await;
import static ellaRen.PakDubstep.Launch.start;
import static ellaRen.PakDubstep.Launch.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ellaRen_2Test
{
	/**
	 * Folder the import is expected to fill, with one subfolder for each asset folder under raw.
	 */
	static final File PACK = new File("/sdcard/electrum/samples/ellaRen");

	@Before
	public void clean() throws Exception
	{
		if (new File("/sdcard/electrum").exists())
		{
			try (Stream<java.nio.file.Path> paths = Files.walk(new File("/sdcard/electrum").toPath()))
			{
				// Reverse order puts each path after its children, so files are deleted before the
				// directories holding them and each directory is empty when its turn comes.
				paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
	}

	@Test
	public void startRefusesWithoutCardOrSpace()
	{
		assertTrue(start("removed", 1000).isFinishing());
		assertEquals("Sorry, but you need an sdcard installed to install this pak!", ShadowToast.getTextOfLatestToast());
		// 200 MB is below the 250 MB the message asks for, while the 1000 MB used by the other
		// tests passes.
		assertTrue(start("mounted", 200).isFinishing());
		assertEquals("Sorry, you do not have enough free space on your SDCARD. You need at least 250Meg", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startListsPackFolders()
	{
		ellaRen_2 activity = start("mounted", 1000);
		ListView list = (ListView)activity.findViewById(R.id.samplelist);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("kicks", list.getAdapter().getItem(0));
		assertEquals("snares", list.getAdapter().getItem(1));
		// The folder bar takes one step per folder, so its maximum matches the two listed entries.
		assertEquals(2, bar(activity, R.id.folderprogress).getMax());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void quitFinishes()
	{
		ellaRen_2 activity = start("mounted", 1000);
		tap(activity, "quitbutton");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void importWritesWavFiles() throws Exception
	{
		ellaRen_2 activity = start("mounted", 1000);
		// Close-guard errors already present before the tap form the baseline, so only handles the
		// import leaves open would raise the count.
		int opened = ShadowCloseGuard.getErrors().size();
		tap(activity, "gobutton");
		await(activity);
		assertEquals("Importing Completed!", display(activity));
		assertNull(ShadowToast.getLatestToast());
		// Every handle that the import opens is closed again.
		assertEquals(opened, ShadowCloseGuard.getErrors().size());
		for (String folder : activity.getAssets().list("raw"))
		{
			assertEquals(1, new File(PACK, folder + "/.nomedia").length());
			for (String sample : activity.getAssets().list("raw/" + folder))
			{
				File wav = new File(PACK, folder + "/" + sample.replace(".ogg", ".wav"));
				// Bytes 40 to 43 of the 44-byte header hold the data size, which must equal the
				// file length minus the header.
				ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav.toPath()), 0, 44).order(ByteOrder.LITTLE_ENDIAN);
				assertTrue(header.getInt(40) > 0);
				assertEquals(wav.length() - 44, header.getInt(40));
				// Bytes 22 and 23 hold the channel count, and kick2.ogg is the one sample expected
				// in stereo.
				assertEquals(sample.equals("kick2.ogg") ? 2 : 1, header.getShort(22));
			}
			// Each folder holds one WAV per sample plus the one-byte .nomedia marker.
			assertEquals(activity.getAssets().list("raw/" + folder).length + 1, new File(PACK, folder).list().length);
		}
	}

	@Test
	public void stopAsImportStartsCopiesNothing() throws Exception
	{
		ellaRen_2 activity = start("mounted", 1000);
		// Both taps happen while the test holds the asset manager's monitor, and the checks below
		// expect the stop to take effect before any file is copied.
		synchronized (activity.getAssets())
		{
			tap(activity, "gobutton");
			tap(activity, "stopbutton");
		}
		await(activity);
		// No pack subfolder is created, yet the folder bar reaches 1 and the screen still reports
		// completion.
		assertEquals(0, PACK.list().length);
		assertEquals(1, bar(activity, R.id.folderprogress).getProgress());
		assertEquals("Importing Completed!", display(activity));
	}

	@Test
	public void deleteRemovesPack() throws Exception
	{
		ellaRen_2 activity = importPack();
		tap(activity, "deletebutton");
		assertFalse(PACK.exists());
	}

	@Test
	public void secondButtonKeepsImportedFiles() throws Exception
	{
		ellaRen_2 activity = importPack();
		byte[] before = Files.readAllBytes(new File(PACK, "kicks/kick2.wav").toPath());
		String[] files = PACK.list();
		tap(activity, "go2button");
		await(activity);
		assertArrayEquals(before, Files.readAllBytes(new File(PACK, "kicks/kick2.wav").toPath()));
		assertArrayEquals(files, PACK.list());
		// The kicks folder keeps its three entries and the sample bar stays at 0, so the second
		// pass decodes no sample again.
		assertEquals(3, new File(PACK, "kicks").list().length);
		assertEquals(0, bar(activity, R.id.sampleprogress).getProgress());
		assertEquals("Importing Completed!", display(activity));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void secondButtonBeforeImportShowsError() throws Exception
	{
		ellaRen_2 activity = start("mounted", 1000);
		tap(activity, "go2button");
		await(activity);
		// Only the prefix is checked, because the rest of the toast varies with the error.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error importing sample sounds: "));
	}

	/**
	 * Shared setup for tests that need a finished import; it checks for completion before
	 * returning the activity.
	 */
	static ellaRen_2 importPack() throws Exception
	{
		ellaRen_2 activity = start("mounted", 1000);
		tap(activity, "gobutton");
		await(activity);
		assertEquals("Importing Completed!", display(activity));
		return activity;
	}

	static ProgressBar bar(ellaRen_2 activity, int id)
	{
		return (ProgressBar)activity.findViewById(id);
	}

	static String display(ellaRen_2 activity)
	{
		return ((TextView)activity.findViewById(R.id.displaytext)).getText().toString();
	}
}
