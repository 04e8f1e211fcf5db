package com.privitra;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.UUID;
import java.util.logging.Logger;

import net.renvatec.utils.DataView;

/**
 * Spools redirected print jobs into files of a local output directory.
 */
public class PrintSpool extends PrintHandler
{
	public static final Logger LOG = Logger.getLogger(PrintSpool.class
			.getName());

	final class PrintJob
	{
		OutputStream stream;
		File file;

		public boolean hasData;

		PrintJob(File file, OutputStream stream)
		{
			this.file = file;
			this.stream = stream;
		}
	}

	private Hashtable<Integer, PrintJob> jobs = new Hashtable<Integer, PrintJob>();
	private String outputDir;

	private PrinterDeviceInfo currentPrinter;

	public PrintSpool(String outputDir)
	{
		this.outputDir = outputDir;
	}

	@Override
	public final int[] createPrintJob(
			int rdpdrDeviceId, // device
			int desireAccess, // DesiredAccess
			int createDisposition, // CreateDisposition
			int createOptions, // CreateOptions
			String printJobName // printJobName
	)
	{
		currentPrinter = ((PrinterDeviceInfo) rdpdr.getDevice(rdpdrDeviceId));
		boolean isXps = currentPrinter != null && currentPrinter.isXps;
		String fileName = UUID.randomUUID().toString();
		fileName += (isXps ? ".xps" : ".ps");
		File dir = new File(outputDir);
		if (!dir.exists()) dir.mkdirs();
		File file = new File(dir, fileName);

		int[] ret = new int[2];
		OutputStream stream;
		ret[1] = 0;
		try
		{
			file.createNewFile();
		} catch (IOException e1)
		{
			e1.printStackTrace();
			ret[0] = -1073741790; // STATUS_ACCESS_DENIED
			return ret;
		}
		try
		{
			stream = new BufferedOutputStream(new FileOutputStream(file));
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
			ret[0] = -1073741790; // STATUS_ACCESS_DENIED
			return ret;
		}
		ret[0] = 0;
		ret[1] = this.allocateFileId();
		jobs.put(ret[1], new PrintJob(file, stream));
		return ret;
	}

	private static final byte[] AUTOPRINT_TRAILER = "%AUTOPRINT\r\n[ /_objdef {PrintAction} /type /dict /OBJ pdfmark\r\n[ {PrintAction} << /Type /Action /S /Named /N /Print >> /PUT pdfmark\r\n[ {Catalog} << /OpenAction {PrintAction} >> /PUT pdfmark\r\n%%EOF\r\n\u0004"
			.getBytes();

	@Override
	public final int endJob(int jobId)
	{
		PrintJob job = jobs.get(jobId);
		OutputStream stream = job.stream;
		if (stream == null)
		{
			return -1073741816; // STATUS_INVALID_HANDLE
		} else
		{
			try
			{
				stream.flush();
				stream.close();
			} catch (IOException e)
			{
				e.printStackTrace();
				return -1073741790; // STATUS_ACCESS_DENIED
			}
			File newPath = job.file;
			String driverName = currentPrinter.driverName.toUpperCase();
			boolean isTextOnly = driverName.indexOf("PCL") == -1;
			if (isTextOnly)
			{
				long fileLength = newPath.length();
				if (newPath.getAbsolutePath().endsWith(".ps")
						&& fileLength >= 8)
				{
					RandomAccessFile rafFile;
					try
					{
						rafFile = new RandomAccessFile(newPath, "rw");
						try
						{
							// overwrite the last 8 bytes with the auto-print trailer
							rafFile.seek(fileLength - 8);
							rafFile.write(AUTOPRINT_TRAILER);
						} finally
						{
							rafFile.close();
						}
					} catch (FileNotFoundException e)
					{
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				} else
				{
					LOG.warning("Printer geenrated pdf file is invalid:"
							+ newPath.getAbsolutePath());
				}
			}
			jobs.remove(jobId);
			if (jobId == this.fileIdCounter - 1)
				this.fileIdCounter--;
			if (job.hasData && rdpdr.documentListener != null)
				rdpdr.documentListener.onDocumentReady(newPath.getAbsolutePath(),
						currentPrinter.printerName, currentPrinter.driverName);
		}
		return 0;
	}

	@Override
	public final int queryJobStatus(int fileId, int[] status, long offset,
			byte[] data)
	{
		return 0;
	}

	@Override
	public final int writeJobData(int fileId, int declaredLength, long offset,
			byte encodeData[], int dataOffset)
	{
		PrintJob job = jobs.get(fileId);
		if (declaredLength > 0)
			job.hasData = true;
		OutputStream stream = job.stream;
		if (stream == null)
		{
			return -1073741816; // STATUS_INVALID_HANDLE
		} else
		{
			try
			{
				stream.write(encodeData, dataOffset, declaredLength);
			} catch (IOException e)
			{
				e.printStackTrace();
				return -1073741790; // STATUS_ACCESS_DENIED
			}
			return 0;
		}
	}

	@Override
	public final DataView buildJobResponse(int ioRequestId,
			int rdpdrDeviceId, int messageCode, DataView packetRequest)
	{
		DataView ret = createResponse(rdpdrDeviceId, messageCode, 0);
		ret.setByte(0);
		ret.markEnd();
		return ret;
	}

	@Override
	public final void closeAllJobs()
	{
		Collection<PrintJob> values = jobs.values();
		Iterator<PrintJob> it = values.iterator();
		while (it.hasNext())
		{
			PrintJob pj = it.next();
			OutputStream stream = pj.stream;
			if (stream != null)
				try
				{
					stream.flush();
				} catch (IOException e1)
				{
					e1.printStackTrace();
				} finally
				{
					try
					{
						stream.close();
					} catch (IOException e1)
					{
						e1.printStackTrace();
					}
				}
		}
		jobs.clear();
	}

}
