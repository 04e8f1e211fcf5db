/*
 * Serves a file held for a connected client, picked out by a client id and a file token in the
 * query string. doGet slices the raw URI itself, asks the client's RdpWebSocketHandler to resolve
 * the token to a File, and hands the result to StaticResponse, which writes it as an attachment or
 * for inline viewing.
 */
package com.privitra;

import com.privitra.gateway.client.ClientManager;
import com.privitra.http.HttpTool;
import com.privitra.http.handler.AbstractGetHandler;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;
import com.privitra.websocket.handler.HandlerInterface;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientFileHandler extends AbstractGetHandler {
  private static Logger logger = Logger.getLogger(ClientFileHandler.class.getName());
 
  @Override
  protected void doGet(HttpRequest request, HttpResponse response) throws HttpHandlerException {
    // query: first value is the client id, last value is the disposable file id;
    // without "&action=view" the file is sent as a download
    String path = request.uri;
    int qi = path.indexOf('?');
    int vi = path.indexOf("&action=view");
    // The file is sent as a download unless the URI contains "&action=view".
    boolean forceDownload = vi==-1;
    // Both branches start after the '?'; the view branch also drops "&action=view" and everything
    // after it.
    String param = vi == -1 ? path.substring(qi + 1) : path.substring(qi + 1, vi);
    int ind = param.indexOf('=');
    // The client id runs from the first '=' to the first '&', so the query must contain an '&'
    // after that '='. For "?c=abc&f=x%20y", the id is "abc" and the token is the decoded "x y".
    String clientId = param.substring(ind+1,param.indexOf('&'));
    ind = param.lastIndexOf('=');
    String disposable = HttpTool.decode(param.substring(ind + 1));
    File disposableFile = null;
    HandlerInterface handler = ClientManager.getInstance().getHandler(clientId);
    // If no handler is registered for the id, or it is not an RDP handler, disposableFile stays
    // null and is still passed on.
    if (handler != null && handler instanceof RdpWebSocketHandler){
      RdpWebSocketHandler rdpHandler = (RdpWebSocketHandler)handler;
      disposableFile = rdpHandler.resolveDisposableFile(disposable);
    }
    try {
      StaticResponse.writeFileResponse(disposableFile, response.getOuputStream(), false, this.header, forceDownload, false);
    } catch (IOException e) {
      // The IOException is logged with its stack trace, then rethrown as the checked handler
      // exception carrying only its message.
      logger.log(Level.SEVERE, e.getMessage(), e);
      throw new HttpHandlerException(e.getMessage());
    }
  }
 
}
