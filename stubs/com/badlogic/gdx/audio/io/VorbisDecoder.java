/*
 * Stand-in for the gdx-audio extension's native VorbisDecoder, which no registry serves: only the
 * members that ellaRen_2.CopyFiles calls. It decodes an Ogg Vorbis file with JOrbis into a WAV file
 * (44-byte RIFF header, then 16-bit little-endian PCM).
 */
package com.badlogic.gdx.audio.io;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VorbisDecoder
{
	private final InputStream input;
	private final RandomAccessFile output;
	private final SyncState sync = new SyncState();
	private final StreamState stream = new StreamState();
	private final Page page = new Page();
	private final Packet packet = new Packet();
	private final Info info = new Info();
	private final DspState dsp = new DspState();
	private final Block block = new Block(dsp);
	private final float[][][] pcm = new float[1][][];
	private final int[] index;
	private int dataSize = 0;
	// Frames written so far, and the stream's length from its last page, which ends the final block early.
	private long written = 0;
	private long end = Long.MAX_VALUE;

	public VorbisDecoder(String inputFile, String outputFile) throws IOException
	{
		input = new FileInputStream(inputFile);
		output = new RandomAccessFile(outputFile, "rw");
		output.setLength(0);
		Comment comment = new Comment();
		info.init();
		comment.init();
		// A Vorbis stream opens with three header packets: identification, comment and setup.
		for (int header = 0; header < 3; header++)
		{
			if (!nextPacket() || info.synthesis_headerin(comment, packet) < 0)
			{
				dispose();
				throw new IOException("Not an Ogg Vorbis file: " + inputFile);
			}
		}
		dsp.synthesis_init(info);
		block.init(dsp);
		index = new int[info.channels];
	}

	public void createOutputHeader() throws IOException
	{
		writeHeader();
	}

	/** Decodes the next interleaved samples into the array, appends them to the WAV file and returns their count, 0 at the end. */
	public int readSamples(short[] samples) throws IOException
	{
		int filled = 0;
		while (filled + info.channels <= samples.length && written < end)
		{
			int frames = dsp.synthesis_pcmout(pcm, index);
			if (frames <= 0)
			{
				if (!nextPacket())
				{
					break;
				}
				if (block.synthesis(packet) == 0)
				{
					dsp.synthesis_blockin(block);
				}
				continue;
			}
			frames = (int)Math.min(Math.min(frames, (samples.length - filled) / info.channels), end - written);
			written += frames;
			for (int frame = 0; frame < frames; frame++)
			{
				for (int channel = 0; channel < info.channels; channel++)
				{
					int value = Math.round(pcm[0][channel][index[channel] + frame] * 32767);
					samples[filled++] = (short)Math.max(-32768, Math.min(32767, value));
				}
			}
			dsp.synthesis_read(frames);
		}
		ByteBuffer bytes = ByteBuffer.allocate(filled * 2).order(ByteOrder.LITTLE_ENDIAN);
		bytes.asShortBuffer().put(samples, 0, filled);
		output.write(bytes.array());
		dataSize += filled * 2;
		return filled;
	}

	public void closeOutputHeader() throws IOException
	{
		writeHeader();
	}

	public void dispose() throws IOException
	{
		input.close();
		output.close();
	}

	private void writeHeader() throws IOException
	{
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16);
		header.putShort((short)1).putShort((short)info.channels).putInt(info.rate).putInt(info.rate * info.channels * 2);
		header.putShort((short)(info.channels * 2)).putShort((short)16).put("data".getBytes()).putInt(dataSize);
		output.seek(0);
		output.write(header.array());
	}

	private boolean nextPacket() throws IOException
	{
		int result;
		while ((result = stream.packetout(packet)) != 1)
		{
			if (result == 0 && !nextPage())
			{
				return false;
			}
		}
		return true;
	}

	private boolean nextPage() throws IOException
	{
		while (sync.pageout(page) != 1)
		{
			int offset = sync.buffer(4096);
			int count = input.read(sync.data, offset, 4096);
			if (count <= 0)
			{
				return false;
			}
			sync.wrote(count);
		}
		if (page.bos() != 0)
		{
			stream.init(page.serialno());
		}
		if (page.eos() != 0)
		{
			end = page.granulepos();
		}
		stream.pagein(page);
		return true;
	}
}
