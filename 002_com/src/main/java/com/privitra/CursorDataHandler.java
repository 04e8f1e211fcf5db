/*
 * Serves cached cursor bytes. It reads the first query value after '?' as an integer key and polls
 * the cursor cache up to 10 times, 100 ms apart, which is about one second. It writes whatever it
 * found, so a missing cursor is logged and null data still goes to Response.toStream.
 */
package com.privitra;

import com.privitra.http.Response;
import com.privitra.http.handler.AbstractGetHandler;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;
import com.privitra.tools.NumberUtil;

import java.io.IOException;
import java.util.logging.Logger;

public class CursorDataHandler extends AbstractGetHandler {
    private static Logger logger= Logger.getLogger(CursorDataHandler.class.getName());
    @Override
    public void doGet(HttpRequest req, HttpResponse resp) throws HttpHandlerException {
        String path = req.getPath();
        // For "/c?17&x=1" the key text is "17". Without a '?', indexOf gives -1, so i is 0 and the
        // key is read from the start of the path.
        int i = path.indexOf('?') + 1;
        int end = path.indexOf('&', i);
        if (end < 0) {
            end = path.length();
        }
        int key = 0;
        byte[] data = null;
        try {
            key = NumberUtil.parseInt(path.substring(i, end));
            int j=0;
            while(j<10 && (data = CursorCache.get(key)) == null){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    
                }
                j++;
            }
        } catch (NumberFormatException e) {
        }
        if(data==null){
            logger.warning("cursor not found:"+key);
        }
        try {
            Response.toStream(data, resp.getOuputStream(), false, this.header, false);
        } catch (IOException e) {
            throw new HttpHandlerException(e.getMessage());
        }
    }
}
