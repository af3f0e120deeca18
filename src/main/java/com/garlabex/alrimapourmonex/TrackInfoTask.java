/*
 * Parses the ID3v2 tag at the head of an audio stream for the background tasks built on this
 * class. readTag reads the 10-byte header with fill and sizes one byte buffer for the tag. It then
 * walks the frames, taking each size from syncsafe for version 4 or from number otherwise, and
 * decodes the five wanted text frames with text. Every offset is checked against the count of
 * bytes actually read.
 */
package com.garlabex.alrimapourmonex;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Base of the tasks behind "Track info": each reads in the background and hands its result to the
 * screen's listener.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
	/** Tags larger than this are read only this far; text frames come first in practice. */
	private static final int MAX_TAG_BYTES = 256 * 1024;

	/**
	 * Reads title, artist, album, year and comment from an ID3v2 (2.2, 2.3 or 2.4) tag at the start
	 * of the stream. Returns null when the stream does not start with a tag.
	 */
	static TrackInfo readTag(InputStream in) throws IOException
	{
		byte[] header = new byte[10];
		// fill returns fewer than 10 bytes on a short stream, and that is treated like a missing
		// "ID3" marker.
		if (fill(in, header) < 10 || header[0] != 'I' || header[1] != 'D' || header[2] != '3')
			return null;
		int version = header[3];
		// The tag size is syncsafe in every version, and tags larger than MAX_TAG_BYTES are read
		// only up to that limit.
		byte[] tag = new byte[Math.min(syncsafe(header, 6), MAX_TAG_BYTES)];
		int length = fill(in, tag);

		// Version 2.2 frames have a 3-byte id and a 3-byte size, while later versions have a
		// 4-byte id, a 4-byte size and two flag bytes.
		int idLength = version == 2 ? 3 : 4, headerLength = version == 2 ? 6 : 10;
		int pos = 0;
		if ((header[5] & 0x40) != 0 && version > 2)
			pos = version == 4 ? syncsafe(tag, 0) : 4 + number(tag, 0, 4); // extended header
		TrackInfo info = new TrackInfo();
		// A zero byte where an id should start is padding, and it ends the walk.
		while (pos + headerLength <= length && tag[pos] != 0)
		{
			String id = new String(tag, pos, idLength, "ISO-8859-1");
			int size = version == 4 ? syncsafe(tag, pos + 4) : number(tag, pos + idLength, idLength);
			int start = pos + headerLength;
			// A frame that runs past the bytes read, because of the cap or a short stream, ends
			// the walk and keeps the fields found so far.
			if (size < 0 || start + size > length)
				break;
			if (id.equals("TIT2") || id.equals("TT2"))
				info.title = text(tag, start, size, false);
			else if (id.equals("TPE1") || id.equals("TP1"))
				info.artist = text(tag, start, size, false);
			else if (id.equals("TALB") || id.equals("TAL"))
				info.album = text(tag, start, size, false);
			else if (id.equals("TYER") || id.equals("TYE") || id.equals("TDRC"))
			{
				String year = text(tag, start, size, false);
				info.year = year.length() > 4 ? year.substring(0, 4) : year;
			}
			else if (id.equals("COMM") || id.equals("COM"))
				info.description = text(tag, start, size, true);
			pos = start + size;
		}
		return info;
	}

	private static int fill(InputStream in, byte[] buffer) throws IOException
	{
		int n = 0, r;
		// read may return fewer bytes than asked, so the loop goes on until the buffer is full or
		// read gives 0 or -1.
		while (n < buffer.length && (r = in.read(buffer, n, buffer.length - n)) > 0)
			n += r;
		return n;
	}

	private static int syncsafe(byte[] b, int at)
	{
		// Takes seven bits from each byte, so the bytes 00 00 02 01 give 2<<7 | 1 = 257.
		return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
	}

	private static int number(byte[] b, int at, int count)
	{
		int n = 0;
		for (int i = 0; i < count; i++)
			n = n << 8 | (b[at + i] & 0xff);
		return n;
	}

	/** A text frame: encoding byte, then the text; a comment has a language and a short description first. */
	private static String text(byte[] tag, int start, int size, boolean comment) throws UnsupportedEncodingException
	{
		if (size < 1)
			return "";
		int encoding = tag[start], from = start + 1, end = start + size;
		String charset = encoding == 1 ? "UTF-16" : encoding == 2 ? "UTF-16BE" : encoding == 3 ? "UTF-8" : "ISO-8859-1";
		if (comment)
		{
			int width = encoding == 1 || encoding == 2 ? 2 : 1;
			from += 3;
			// Skips the 3-byte language, then the short description up to its terminator, which is
			// one zero byte or, for UTF-16, two.
			while (from + width <= end && (tag[from] != 0 || tag[from + width - 1] != 0))
				from += width;
			from += width;
		}
		String value = from < end ? new String(tag, from, end - from, charset) : "";
		// The text stops at the first NUL, which drops any further strings or padding in the
		// frame.
		int nul = value.indexOf('\0');
		return (nul >= 0 ? value.substring(0, nul) : value).trim();
	}
}
