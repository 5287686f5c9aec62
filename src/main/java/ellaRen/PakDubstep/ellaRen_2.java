/*
 * Copies each folder under the app's "raw" assets onto external storage, turning every asset into
 * a wav file there and removing the raw copy. The start button calls DoWork on the UI thread to
 * create the target folders, then CopyAll hands CopyDirs to a worker thread, which calls CopyFiles
 * once per folder. The worker never touches views directly; it posts runnables to PostHandler,
 * which update the progress bars, the status text and the error toast. WasError is shared by both
 * sides as the stop signal, set by the cancel, quit and error paths and read before each folder
 * and each file.
 */
package ellaRen.PakDubstep;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.badlogic.gdx.audio.io.VorbisDecoder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

@SuppressWarnings("deprecation")
public class ellaRen_2 extends Activity 
{
	Button				gobutton, deletebutton, go2button, cancelbutton, quitbutton;
	String 				PACK_NAME = "ellaRen";
	TextView			display;
	AssetManager		am;
	/**
	 * Doubles as the cancel flag: the worker loops stop at their next check once it is true.
	 */
	boolean				WasError = false;
	String				ErrMessage = "";
	/**
	 * When false, a pass still reads every asset but creates no folders and writes, decodes and
	 * counts no files.
	 */
	boolean				IsNewVersion = true;
	ListView			filelist;
	Handler 			PostHandler;
	/**
	 * foldercount and filecount change only inside posted runnables, so only the UI thread touches
	 * them.
	 */
	int 				foldercount = 0;
	int 				filecount = 0;
	/**
	 * Written by the worker before it posts resetfileprogress, which reads it to set the file
	 * bar's maximum.
	 */
	int 				filemaxcount = 1;
	ProgressBar			folderprogress;
	ProgressBar			fileprogress;
	/**
	 * Checked by both start buttons so a click while a pass is running is ignored.
	 */
	Thread				RunThread;
	
	/**
	 * Runs only when posted from a catch block, after the worker has stored ErrMessage.
	 */
	Runnable ShowMsg=new Runnable() 
	{ 
		public void run() 
		{ 
			Toast temptoast = Toast.makeText(ellaRen_2.this,"Error importing sample sounds: " + ErrMessage,Toast.LENGTH_LONG);
			temptoast.show();
		} 
	};
	
	Runnable DoneMsg=new Runnable() 
	{ 
		public void run() 
		{ 
			display.setText("Importing Completed!");
		} 
	};	
	
	/**
	 * Does not interrupt the thread; the file in progress finishes before the loops see the flag.
	 */
	private OnClickListener btnCancelClick = new OnClickListener() 
	{
		public void onClick(View v) 
		{
			WasError = true;
		}
	};
	
	private OnClickListener quitClick = new OnClickListener() 
	{
		public void onClick(View v) 
		{
			WasError = true;
			ellaRen_2.this.finish();
		}
	};	
	
	private OnClickListener btnOk2Click = new OnClickListener() 
	{
		public void onClick(View v) 
		{
			if ((RunThread != null) && RunThread.isAlive()) return;
			IsNewVersion = false;
			fileprogress.setProgress(0);
			DoWork();
		}
	};	
	
	private OnClickListener btnDeleteClick = new OnClickListener() 
	{
		public void onClick(View v) 
		{
			// Delete the installed pak folder
			if (new File("/sdcard/electrum/samples/" + PACK_NAME).exists())
			{
				// Runs on the UI thread and reuses the completion runnable, so the status reads
				// "Importing Completed!" after a delete too.
				DoDelete(new File("/sdcard/electrum/samples/" + PACK_NAME));
			}
			PostHandler.post(DoneMsg);
		}
	};
	
	private OnClickListener btnOkClick = new OnClickListener() 
	{
		public void onClick(View v) 
		{
			if ((RunThread != null) && RunThread.isAlive()) return;
			IsNewVersion = true;
			DoWork();
		}
	};
	
	Runnable postdirprogress = new Runnable() 
	{ 
		public void run() 
		{ 
			foldercount++;
			folderprogress.setProgress(foldercount);
		} 
	};
	
	Runnable postfileprogress = new Runnable() 
	{ 
		public void run() 
		{ 
			filecount++;
			fileprogress.setProgress(filecount);
		} 
	};
	
	Runnable resetfileprogress = new Runnable() 
	{ 
		public void run() 
		{ 
			// Posted at the start of each folder so the file bar restarts at zero with that
			// folder's file count as its maximum.
			filecount = 0;
			fileprogress.setProgress(0);
			fileprogress.setMax(filemaxcount);
		} 
	};
	
	// Runs on a worker thread, copies every asset folder
	Runnable CopyDirs = new Runnable()
	{
		public void run()
		{
			try
			{
				// Lists the same folders onCreate used to size the folder bar, so the bar fills
				// after one post per folder.
				String [] dirlist=am.list("raw");
				for (int count=0;count < dirlist.length;count++)
				{
					// Posted before the cancel check, so a folder skipped by a cancel is still
					// counted.
					PostHandler.post(postdirprogress);
					if (WasError) break;	
					String tempdir=dirlist[count];
					if (IsNewVersion)
					{
						if (! new File("/sdcard/electrum/samples/" + PACK_NAME + "/" + tempdir).exists())
						{
							new File("/sdcard/electrum/samples/" + PACK_NAME + "/" + tempdir).mkdir();
						}
					}
					// CopyFiles catches its own errors and sets WasError, so a failed folder ends
					// this loop at the next check.
					CopyFiles(tempdir);					
				}
				// Also reached after a cancel, since breaking out of the loop lands here.
				PostHandler.post(DoneMsg);
			}
			catch (Exception e)
			{
				WasError = true;
				ErrMessage = e.getMessage();
				PostHandler.post(ShowMsg);
				PostHandler.post(DoneMsg);
			} // Try			
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	     
	    boolean hassdcard = false;
	    if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) 
	    {  
	    	// We can read and write the media  
	    	hassdcard = true;
	    } 
	    if (! hassdcard)
	    {
	    	Toast temptoast = Toast.makeText(this,"Sorry, but you need an sdcard installed to install this pak!",Toast.LENGTH_LONG);
	    	temptoast.show();
	    	// finish() only schedules closing and the method keeps running; of the storage checks,
	    	// only the unmounted case returns before the views are set up.
	    	finish();
	    }
	    
	    if (android.os.Environment.getExternalStorageState().equals("nofs")) 
	    {  
	    	Toast temptoast = Toast.makeText(this,"Sorry, your SDCARD is not formatted properly! Please format it!",Toast.LENGTH_LONG);
	    	temptoast.show();
	    	finish();
	    }
	    
	    if (android.os.Environment.getExternalStorageState().equals("mounted_ro")) 
	    {  
	    	Toast temptoast = Toast.makeText(this,"Sorry, your SDCARD not writeable for some reason, it's read only!",Toast.LENGTH_LONG);
	    	temptoast.show();
	    	finish();
	    } 
	    if (! hassdcard) return;
	    
	    // Check if they have enough free space on the sd card for the import
	    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());  
	    long blockSize = stat.getBlockSize();  
	    long availableBlocks = stat.getAvailableBlocks();  
	    
	    // Bytes become whole megabytes: 4096-byte blocks times 64000 free blocks is 262,144,000
	    // bytes, exactly 250, which passes.
	    if ((blockSize * availableBlocks)/(1024 * 1024) < 250)
	    {
	    	Toast temptoast = Toast.makeText(this,"Sorry, you do not have enough free space on your SDCARD. You need at least 250Meg",Toast.LENGTH_LONG);
	    	temptoast.show();
	    	finish();	    	
	    }	    
		
	    setContentView(R.layout.main);
	    gobutton=(Button)findViewById(R.id.gobutton);
	    gobutton.setOnClickListener(btnOkClick);	     
	    go2button=(Button)findViewById(R.id.go2button);
	    go2button.setOnClickListener(btnOk2Click);
	    deletebutton=(Button)findViewById(R.id.deletebutton);
	    deletebutton.setOnClickListener(btnDeleteClick);
	    
	    display=(TextView)findViewById(R.id.displaytext);	    
	    cancelbutton=(Button)findViewById(R.id.stopbutton);
	    cancelbutton.setOnClickListener(btnCancelClick);	
	    
	    // Created on the UI thread, so everything the worker posts here runs there.
	    PostHandler = new Handler();  
	    
	    quitbutton=(Button)findViewById(R.id.quitbutton);
	    quitbutton.setOnClickListener(quitClick);

	    filelist=(ListView)findViewById(R.id.samplelist);
	    filelist.setFocusable(true); 
	    filelist.setFocusableInTouchMode(true);
	    filelist.setItemsCanFocus(true);	     
	    
	    folderprogress=(ProgressBar)findViewById(R.id.folderprogress);
	    fileprogress=(ProgressBar)findViewById(R.id.sampleprogress);
	    
	    am=getAssets();
	    String [] assetlist=null;	    	      
	    // A failed listing is swallowed, leaving the list empty and the folder bar at its default
	    // maximum.
	    try
	    {
	    	assetlist=am.list("raw");	
	    	ArrayAdapter<String> folderAdapter = new ArrayAdapter<String>(this, R.layout.file_row, assetlist);
	    	filelist.setAdapter(folderAdapter); 
	    } catch (Exception e) {}	   
	    
	    if ((assetlist != null) && (assetlist.length > 0))
	    {
	    	folderprogress.setMax(assetlist.length);
	    	folderprogress.setProgress(0);
	    }
	    fileprogress.setProgress(0);	    
	}
	
	private void DoWork()
	{
		// Clears a flag left from a cancel or earlier error, which would otherwise stop the new
		// pass before its first folder.
		WasError = false;
		foldercount = 0;
		try
		{
			// Each level is created separately because mkdir makes only the last directory of a
			// path.
			if (! new File("/sdcard/electrum").exists())
			{
		    	new File("/sdcard/electrum").mkdir();
			}
			
			if (! new File("/sdcard/electrum/exported").exists())
			{
		    	new File("/sdcard/electrum/exported").mkdir();
			}
			
			if (! new File("/sdcard/electrum/samples").exists())
			{
		    	new File("/sdcard/electrum/samples").mkdir();
			}
			
			if (IsNewVersion)
			{
				if (! new File("/sdcard/electrum/samples/" + PACK_NAME).exists())
				{
					new File("/sdcard/electrum/samples/" + PACK_NAME).mkdir();
				}
			}
			
			// Returns as soon as the worker starts; only errors from the folder setup above reach
			// this toast.
			CopyAll();
		}
		catch (Exception e)
		{
			Toast temptoast = Toast.makeText(this,"Error importing sample sounds: " + e.getMessage(),Toast.LENGTH_SHORT);
			temptoast.show();
			PostHandler.post(DoneMsg);
		} // Try
	}
	
	/**
	 * Empties a folder depth first, then deletes the folder itself; the result reflects only that
	 * last delete, and a missing path gives false.
	 */
	private boolean DoDelete(File path) 
	{
		if (path.exists()) 
		{
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) 
			{
				if (files[i].isDirectory()) 
				{
					DoDelete(files[i]);
				}
				else 
				{
					files[i].delete();
				}
			}
		}
		return(path.delete());
	}	
	
	private void CopyFiles(String dir)
	{
		try	
		{
			String [] filelist=am.list("raw/" + dir);
			
			// A .nomedia file keeps the media scanner from indexing the folder; it holds one byte.
			File outfile1 = new File("/sdcard/electrum/samples/" + PACK_NAME + "/" + dir,".nomedia");				
			outfile1.createNewFile();
			FileOutputStream fo1 = new FileOutputStream(outfile1);
			try
			{
				fo1.write(1);
			}
			finally
			{
				fo1.close();
			}
			
			// Set before posting so the reset runnable picks up this folder's count.
			filemaxcount = filelist.length;
			PostHandler.post(resetfileprogress);			
			
			for (int count=0;(count < filelist.length) && (! WasError);count++)					
			{
				String currfile=filelist[count];	
				AssetFileDescriptor af;	
				
				// Opened only to learn the asset's length; openFd throws for an asset stored
				// compressed, which sends this folder to the catch block.
				af=am.openFd("raw/" + dir + "/" + currfile);
				long filesize=af.getLength();					
				af.close();
				
				InputStream is=am.open("raw/" + dir + "/" + currfile,AssetManager.ACCESS_BUFFER);
				// The buffer is sized from the asset descriptor length and filled completely, however
				// many read calls that takes.
				byte [] tempdata=new byte[(int)filesize];					
				try
				{
					new DataInputStream(is).readFully(tempdata);
				}
				finally
				{
					is.close();
				}
				
				if (IsNewVersion)
				{
					File outfile = new File("/sdcard/electrum/samples/" + PACK_NAME + "/" + dir,currfile);				
					outfile.createNewFile();
					FileOutputStream fo = new FileOutputStream(outfile);
					try
					{
						fo.write(tempdata);
					}
					finally
					{
						fo.close();	
					}
					
					// Appends ".wav" and then strips ".ogg" anywhere in the path, so "kick.ogg"
					// becomes "kick.wav" while "kick.mp3" becomes "kick.mp3.wav".
					String outfilename = "/sdcard/electrum/samples/" + PACK_NAME + "/" + dir + "/" + currfile + ".wav";
					outfilename = outfilename.replace(".ogg","");
					VorbisDecoder decoder = new VorbisDecoder("/sdcard/electrum/samples/" + PACK_NAME + "/" + dir + "/" + currfile,outfilename);
					try
					{
						// The decoder refills this 2048-sample buffer until the stream ends; the
						// wav header is opened before and closed after.
						short [] samples=new short[2048];
						decoder.createOutputHeader();
						// Decode the whole stream into the wav file
						while (decoder.readSamples(samples) > 0);
						decoder.closeOutputHeader();
					}
					finally
					{
						decoder.dispose();
					}
					
					// Delete the original file since we're good
					new File("/sdcard/electrum/samples/" + PACK_NAME + "/" + dir,currfile).delete();					
					
					// Counted only once the wav exists and the raw copy has been removed.
					PostHandler.post(postfileprogress);
				}
			}
		}
		catch (Exception e)
		{
			// Stops the whole pass, including folders not yet reached; the toast shows the
			// exception message.
			WasError = true;
			ErrMessage = e.getMessage();
			PostHandler.post(ShowMsg);
			PostHandler.post(DoneMsg);
		} // Try
	}
	
	private void CopyAll()
	{
		// Called from a click handler, so the text is set on the UI thread before the worker
		// starts.
		display.setText("Importing....");
		RunThread=new Thread(CopyDirs);
		RunThread.start();
	}	
}
