/*
 * Part of the host stand-in, not of the app: mends Robolectric's asset listing, which answers
 * "kicks/kick1.ogg" where a device answers "kicks". Each name is kept up to its first '/', once.
 */
package ellaRen.PakDubstep;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

@Implements(AssetManager.class)
public class AssetListShadow extends ShadowArscAssetManager14
{
	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException
	{
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		// Each listed path is cut to its first segment, so "kicks/kick1.ogg" and "kicks/kick2.ogg"
		// become one "kicks". The set keeps first-seen order and drops repeats.
		for (String name : ShadowArscAssetManager14.nativeList(ptr, path))
		{
			names.add(name.split("/")[0]);
		}
		return names.toArray(new String[0]);
	}
}
