/*
 * Lists, reads and unpacks zip archives through Apache Ant's org.apache.tools.zip classes.
 * Failures are printed and turned into false, -1, an empty list or null instead of being thrown.
 * An entry is read whole into a byte array sized from the entry's recorded size. extractFiles
 * copies every file entry under a target directory, creating its parent directories first and
 * skipping entries whose canonical path falls outside that directory.
 */
package info.lantador.ebpocket;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.UnmappableCharacterException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.tools.zip.Zip64RequiredException;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * Reads a zip archive whose entry names are MS932 or UTF-8. Instance methods share the ZipFile
 * opened by the constructor until close(); the static methods open their own.
 */
public class ZipHelper
{
	private String mZipFileName = null;
	private ZipFile mZipFile = null;

	/**
	 * If opening fails, mZipFile stays null and each instance method returns its empty result.
	 */
	public ZipHelper(String zipFileName)
	{
		mZipFileName = zipFileName;
		mZipFile = null;

		// Entry names are read as MS932 first, falling back to UTF-8
		try
		{
			// Only the unmappable-name error triggers the UTF-8 retry. Any other I/O error leaves
			// the helper unopened.
			mZipFile = new ZipFile(zipFileName, "MS932");
		}
		catch (UnmappableCharacterException e)
		{
			try
			{
				mZipFile = new ZipFile(zipFileName, "UTF-8");
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		catch (Zip64RequiredException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void close()
	{
		if (mZipFile != null)
		{
			try
			{
				mZipFile.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// Clearing the field makes later calls return empty results and a second close do
			// nothing.
			mZipFile = null;
		}
	}

	public boolean isExists(String entry)
	{
		boolean ret = false;

		if(mZipFile != null)
		{
			ZipEntry zipEntry = mZipFile.getEntry(entry);
			if (zipEntry != null)
				ret = true;
		}

		return ret;
	}

	public long getSize(String entry)
	{
		// Returns -1 when the archive is not open or the entry is missing.
		long ret = -1;

		if(mZipFile != null)
		{
			ZipEntry zipEntry = mZipFile.getEntry(entry);
			if (zipEntry != null)
				ret = zipEntry.getSize();
		}
		return ret;
	}

	public ArrayList<String> getEntryList()
	{
		ArrayList<String> dirs = new ArrayList<String>();

		if(mZipFile != null)
		{
			Enumeration<ZipEntry> e = mZipFile.getEntries();
			while (e.hasMoreElements())
			{
				ZipEntry entry = e.nextElement();
				if (!entry.isDirectory())
				{
					String name = entry.getName();
					// Only the first character of the full name is tested. "dir/.hidden" is kept,
					// while ".hidden" and ".git/x" are dropped.
					if (!name.startsWith("."))
					{
						dirs.add(name);
					}
				}
			}
		}

		return dirs;
	}

	public byte[] extract(String filename)
	{
		byte[] ret = null;

		if(mZipFile != null)
		{
			try
			{
				ZipEntry zipEntry = mZipFile.getEntry(filename);
				if (zipEntry == null)
					return ret;

				InputStream input = mZipFile.getInputStream(zipEntry);

				// Only an exact name match is read into memory. Otherwise the stream is closed and
				// null is returned.
				if ((zipEntry.getName()).compareTo(filename) == 0)
				{
					long fileSize = zipEntry.getSize();
					// The array is sized from the entry's recorded uncompressed size. Each chunk
					// of up to 1024 bytes is copied in at offset outlen.
					ret = new byte[(int) fileSize];

					int outlen = 0;
					int len;
					byte[] buffer = new byte[1024];
					while ((len = input.read(buffer)) != -1)
					{
						System.arraycopy(buffer, 0, ret, outlen, len);
						outlen += len;
					}
					input.close();
				}
				else
					input.close();

			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				ret = null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				ret = null;
			}
		}

		return ret;
	}


	/**
	 * Opens its own ZipFile with the same MS932-then-UTF-8 order and closes it before returning.
	 * Any open failure returns an empty list.
	 */
	static public ArrayList<String> getEntryList(String zipFileName)
	{
		ArrayList<String> dirs = new ArrayList<String>();

		ZipFile zipFile;
		try
		{
			zipFile = new ZipFile(zipFileName, "MS932");
		}
		catch (UnmappableCharacterException e)
		{
			try
			{
				zipFile = new ZipFile(zipFileName, "UTF-8");
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				return dirs;
			}
		}
		catch (Zip64RequiredException e)
		{
			e.printStackTrace();
			return dirs;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return dirs;
		}

		Enumeration<ZipEntry> e = zipFile.getEntries();
		while (e.hasMoreElements())
		{
			ZipEntry entry = e.nextElement();
			if (!entry.isDirectory()) {
				String name = entry.getName();
				if (!name.startsWith("."))
				{
					dirs.add(name);
				}
			}
		}
		try
		{
			zipFile.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		return dirs;
	}

	/**
	 * Opens the archive, delegates to extract(ZipFile, String) and closes the archive. A failed
	 * UTF-8 retry reaches the outer catch and returns null.
	 */
	static public byte[] extract(String zipFileName, String filename)
	{
		byte[] ret = null;

		try
		{
			ZipFile zf;
			try
			{
				zf = new ZipFile(zipFileName, "MS932");
			}
			catch (UnmappableCharacterException e)
			{
				zf = new ZipFile(zipFileName, "UTF-8");
			}
			if (zf == null)
				return ret;

			ret = extract(zf, filename);

			zf.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			ret = null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}

	/**
	 * The caller owns zf; it is read but not closed here.
	 */
	static public byte[] extract(ZipFile zf, String filename)
	{
		byte[] ret = null;

		if (zf == null)
			return ret;

		try
		{
			ZipEntry zipEntry = zf.getEntry(filename);
			if (zipEntry == null)
				return ret;

			InputStream input = zf.getInputStream(zipEntry);

			if ((zipEntry.getName()).compareTo(filename) == 0)
			{
				long fileSize = zipEntry.getSize();
				ret = new byte[(int) fileSize];

				int outlen = 0;
				int len;
				byte[] buffer = new byte[1024];
				while ((len = input.read(buffer)) != -1)
				{
					System.arraycopy(buffer, 0, ret, outlen, len);
					outlen += len;
				}
				input.close();
			}
			else
				input.close();

		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			ret = null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			ret = null;
		}

		return ret;
	}

	/**
	 * Opens the archive with MS932 names only; there is no UTF-8 retry here.
	 */
	static public void extractFiles(String zipFileName, String dataPath)
	{
		final String zipCachePath = dataPath;
		File file = new File(zipCachePath);

		if (!file.exists())
		{
			// mkdir creates only the last directory level, so the parent of dataPath must already
			// exist.
			file.mkdir();
		}

		try
		{
			ZipFile zf = new ZipFile(zipFileName, "MS932");
			Enumeration<ZipEntry> e = zf.getEntries();
			while (e.hasMoreElements())
			{
				ZipEntry zipEntry = e.nextElement();
				if (!zipEntry.isDirectory())
				{
					File newfile = new File(zipEntry.getName());
					File target = new File(zipCachePath + "/" + newfile.getPath());
					// An entry such as "../x" resolves outside the cache directory and is skipped.
					if (!isInside(new File(zipCachePath + "/"), target))
						continue;
					InputStream input = zf.getInputStream(zipEntry);

					// Create the intermediate directories of the entry path
					String tmps[] = newfile.getPath().split("/");
					String dirs = zipCachePath;
					for (int i = 0; i < tmps.length - 1; i++)
					{
						dirs += "/" + tmps[i];
						File tmpf = new File(dirs);
						if (!tmpf.exists())
						{
							tmpf.mkdir();
						}
					}

					newfile.getPath();
					BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(zipCachePath + "/" + newfile.getPath()));
					int len;
					byte[] buffer = new byte[1024];
					while ((len = input.read(buffer)) != -1)
					{
						out.write(buffer, 0, len);
					}
					out.close();
					input.close();
				}
			}
			zf.close();
		}
		catch (FileNotFoundException ex)
		{
			ex.printStackTrace();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Adding the separator stops a sibling with the same prefix from matching. A target in
	 * "/data/cache2" does not pass as inside "/data/cache/".
	 */
	private static boolean isInside(File base, File target) throws IOException
	{
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}

}
