/*
 * Answers a plain HTTP request. process strips ../ sequences from the path, sends GET and HEAD to
 * serveFile, answers other methods with a 405 line, then closes its output and input. serveFile
 * passes a path with a query to a registered handler when one exists. Otherwise it resolves a file
 * under docRoot, checks that the file lies inside docRoot and writes the response. On GET it also
 * deletes a served file whose parent is uploadDir.
 */
package com.privitra;

import com.privitra.http.HttpOutStream;
import com.privitra.http.HttpTool;
import com.privitra.http.RequestHeader;
import com.privitra.http.handler.HttpHandlerInterface;
import com.privitra.http.handler.HttpHandlerManager;
import com.privitra.tools.file.FileTool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * File request handler
 *
 */
public class FileRequestHandler extends ConnectionHandler
{
	File docRoot;
	File uploadDir;
	private HttpOutStream outStream;
	boolean allowListing;

	private final static Logger logger=Logger.getLogger(FileRequestHandler.class.getName());
	
	public FileRequestHandler(InputStream iS, OutputStream oS)
	{
		super(iS, oS);
		// Responses go through this wrapper of the raw stream rather than through the buffered
		// output set up by the superclass.
		outStream=new HttpOutStream(oS);
	}

	@Override
	public final void process()
	{
		String path;
		String method=this.requestHeader.getMethod();
		// The loop below repeats because one pass can leave a new ../; ....// becomes ../ after
		// the first pass and empty after the second.
		path=this.requestHeader.getPath();

		//make sure path can't escape baseDir
		while(path.indexOf("../")!=-1)
			path=path.replace("../", "");
		
		try{
			if("GET".equals(method))
			{
				this.serveFile(path, false, this.requestHeader);
			}
			else if("HEAD".equals(method))
			{
				this.serveFile(path, true, this.requestHeader);
			}
			else
			{
				try{
					this.outStream.writeLine("HTTP/1.0 405 unsupported method type: "+method);
				}catch(IOException ex) {
					ex.printStackTrace();
				}
			}
			
			this.outStream.flush();
			
		}catch(IOException ex){
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}

		try{
			this.outStream.close();
		}catch(IOException ex){
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		
		try{
			this.input.close();
		}catch(IOException ex){
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}

	}

	/**
	 * @param uri request path, with an optional query string
	 * @param noContent true if return header only
	 * @param rh for HTTP header
	 * @throws IOException 
	 */
	private void serveFile(String uri, boolean noContent, RequestHeader rh) throws IOException
	{
		File indexFile;
		File targetFile;

		final int i;
		String filePath=uri;
		
		// A '?' at index 0 does not count as a query; for /status?id=3 the handler key is /status,
		// and with no handler the query is dropped from the file path.
		if((i=uri.indexOf('?'))>0)
		{
			final String handlerType=uri.substring(0, i);
			filePath=handlerType;
			HttpHandlerInterface handler;
			try{
				if((handler=HttpHandlerManager.getHandler(handlerType))!=null)
				{
					handler.setClientIP(this.clientAddress);
					handler.setRequestHeader(rh);
					handler.process(uri, this.outStream);
					return;
				}
			}catch(Exception ex){
				logger.log(Level.SEVERE, ex.getMessage(), ex);
				// Any handler failure is logged and turned into an IOException, which process
				// logs.
				throw new IOException("Failed to init handler");
			}
		}

		File requestedFile=new File(this.docRoot, HttpTool.decode(filePath));
		
		// A directory serves its index.html when that file exists and lies inside docRoot;
		// anything outside docRoot becomes null, which is passed on to writeFileResponse.
		if(requestedFile.isDirectory() && (indexFile=new File(requestedFile, "index.html")).exists()
				&& FileTool.isSubDirectory(this.docRoot, indexFile))
			targetFile=indexFile;
		else
			if(FileTool.isSubDirectory(this.docRoot, requestedFile))
				targetFile=requestedFile;
			else
				targetFile=null;
		
		StaticResponse.writeFileResponse(targetFile, this.outStream, noContent, rh, false, this.allowListing);
		
		// Only a GET deletes the file, and only when it sits directly in uploadDir, so a file
		// there can be fetched by GET just once.
		if(!noContent && this.uploadDir!=null && targetFile!=null && this.uploadDir.equals(targetFile.getParentFile()))
			targetFile.delete();
		
	}
	
	@Override
	public final void release() {
		
	}

}
