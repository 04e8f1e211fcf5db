/*
 * Chooses the session handler for a join request from the query of its URI. A request with "id"
 * looks the session up directly. A request with "symlink" looks it up by symlink, user and domain.
 * When no session exists, the first caller puts the symlink in symlinks and gets a new protocol
 * handler, while later callers for the same symlink poll for the session to appear. With
 * "connectif" set, a found session that is dead is exited and replaced. A found session yields a
 * join handler for its session type, and anything left unresolved falls back to JoinVncHandler or
 * JoinHandler.
 */
package com.privitra.websocket.handler;

import com.privitra.HandlerLoader;
import com.privitra.SymlinkCloseListener;
import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.http.HttpTool;
import com.privitra.tools.NumberUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JoinManager implements HandlerLoader {
    private static final Logger logger = Logger.getLogger(JoinManager.class.getName());
    /**
     * Symlinks for which a session is being created; every access synchronizes on the list itself.
     * An entry is added only when absent, so each symlink appears at most once. It is removed when
     * its session is found, when creation is refused, or through removeSymlink.
     */
    private List<String> symlinks= new ArrayList<String>();

    @Override
    public AbstractSessionHandler getHandler(String uri) {
        // Keys are read exactly as given, so "PROTOCOL" must be upper case while "id", "symlink",
        // "parameters", "connectif" and "preSymJoin" are lower or mixed case as written.
        Map<String, String> map=HttpTool.queryToMap(uri);
        AbstractSessionHandler result=null;
        String id=map.get("id");
        String protocol=map.get("PROTOCOL");

        String symlink=map.get("symlink");
        if(logger.isLoggable(Level.FINE)){
            logger.fine(new StringBuilder().append("Join, id:").append(id).append(" symlink:").append(symlink).toString());
        }

        // With neither key, the whole lookup is skipped and only the fallback at the end picks the
        // handler.
        if(id!=null || symlink!=null){
            ClientManager manager=ClientManager.getInstance();

            SessionInformation info=null;
            boolean found=false;
            if(id!=null){
                // A 9-character id is looked up by its numeric value, for example "123456789" as
                // 123456789. Ids of any other length are looked up as strings.
                if(id.length()==9){
                    info=manager.getSessionInfo(NumberUtil.parseInt(id));
                }else{
                    info=manager.getSessionInfo(id);
                }
            }else if(symlink!=null){
                String user=null;
                String domain=null;
                // User and domain are nested in the "parameters" value, which is parsed as a
                // second query string; both stay null when it is absent.
                String parameters=map.get("parameters");
                if(parameters!=null){
                    Map<String, String> tmp=HttpTool.queryToMap(parameters);
                    user=tmp.get("user");
                    domain=tmp.get("domain");
                }
                info=manager.getSessionInfoBySymlink(symlink, user, domain);

                boolean requestSym=false;
                boolean connectIf=AbstractParameter.isTrue(map.get("connectif"));
                if(info==null){
                    if(logger.isLoggable(Level.FINER)){
                        logger.finer("No sessin for joining");
                    }
                    // The check and the add happen under one lock, so only one caller can claim a
                    // symlink. The polling below also runs inside this lock, so every other caller
                    // reaching a symlinks block waits until it ends.
                    synchronized (symlinks) {
                        if(symlinks.contains(symlink)){
                            //wait and try again
                            for(int i=0; i<10; i++) {
                                if(logger.isLoggable(Level.FINER)){
                                    logger.finer(new StringBuilder().append("** wait for ....").append((i+1)*500).append(" to join symlink:").append(symlink).toString());
                                }
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                }
                                info=manager.getSessionInfoBySymlink(symlink, user, domain);
                                if(info!=null){
                                    break;
                                }
                            }
                        }else{
                            symlinks.add(symlink);
                            requestSym=true;
                            if(logger.isLoggable(Level.FINER)){
                                logger.finer(new StringBuilder().append("Add symlink tag:").append(symlink).toString());
                            }
                        }
                    }
                }else{
                    if(logger.isLoggable(Level.FINER)){
                        logger.finer(new StringBuilder().append("Found session for joining:").append(info.getSessionId()).append(" connectif:").append(connectIf).toString());
                    }
                }
                // Runs both for a session found at once and for one found while polling.
                if (info!=null && connectIf) {
                    boolean exit = false;
                    String preSymJoin = map.get("preSymJoin");
                    // When preSymJoin equals the found session's id, open mode 0 always forces an
                    // exit. Mode 1 forces one only when no sessions are joined to it, and any
                    // other mode leaves the decision to the alive status.
                    if (preSymJoin != null && info.getSessionId().equals(preSymJoin)) {
                        int openMode = info.getJoinCloseMode();
                        if ((openMode == 1 && info.getJoinedSessions().size() == 0) || openMode == 0) {
                            exit = true;
                        }
                    }

                    if (!exit) {
                        int status = info.getAliveStatus();
                        if (logger.isLoggable(Level.FINER)) {
                            logger.finer(new StringBuilder().append("Session:").append(info.getSessionId()).append(" status:").append(status).toString());
                        }
                        // status 2: unknown, verify by pinging; status 0: dead
                        if (status == 2) {
                            if (!info.pingClientAndServer(0)) {
                                status = 0;
                            }
                        }
                        // After the optional ping, any status other than 0 counts as alive.
                        exit = status == 0;
                    }

                    if(exit){
                        //exit old one
                        logger.warning(new StringBuilder().append("Session is dead:").append(info.getSessionId()).toString());
                        ((AbstractSessionHandler)info).exit();
                        try {
                            Thread.sleep(333);
                        } catch (InterruptedException e) {
                        }
                        info=null;
                    }else {
                        if(logger.isLoggable(Level.FINER)){
                            logger.finer(new StringBuilder().append("Session is alive:").append(info.getSessionId()).toString());
                        }
                    }
                }

                if(info==null){
                    //no session found for join, create a new session
                    if(logger.isLoggable(Level.FINER)){
                        logger.finer(new StringBuilder().append("create a new session for joining symlink:").append(symlink).toString());
                    }
                    // A new session is created only when both the request's connectif and the
                    // gateway config allow it. Otherwise the marker is dropped, so later requests
                    // for this symlink claim it afresh instead of polling, and null is returned.
                    if(!connectIf || !Config.getInstance().isConnectIf()){
                        removeSymlink(symlink);
                        logger.severe("Must set connectif = true in gateway.conf");
                        return null;
                    }

                    // Type 0 gives RDP, 1 VNC, 2 SSH and 3 Telnet; any other value leaves result
                    // null.
                    int type=AbstractSessionHandler.getProtocolTypeByName(protocol);

                    switch(type){
                        case 0:
                            result=new RdpHandler();
                            break;
                        case 1:
                            result=new VncHandler();
                            break;
                        case 2:
                            result=new SSHHandler();
                            break;
                        case 3:
                            result=new TelnetHandler();
                            break;
                    }
                    // Only the caller that claimed the marker attaches a SymlinkCloseListener
                    // holding this manager and the symlink. When there is no handler to carry it,
                    // the marker is removed at once.
                    if(requestSym && result != null) {
                        result.setListener(new SymlinkCloseListener(this, symlink));
                    } else if(requestSym) {
                        removeSymlink(symlink);
                    }
                }else{
                    // found makes the resolved session's id get passed to the join handler chosen
                    // below.
                    found=true;
                    if(logger.isLoggable(Level.FINER)){
                        logger.finer(new StringBuilder().append("Joining existing symlink:").append(symlink).toString());
                    }
                    // The session now exists, so its marker is cleared.
                    synchronized (symlinks) {
                        symlinks.remove(symlink);
                    }
                    if(logger.isLoggable(Level.FINER)){
                        logger.finer(new StringBuilder().append("Remove symlink tag:").append(symlink).toString());
                    }
                    // A joined session is swapped for its parent, so the new client joins the
                    // primary session.
                    if(info.getParent()!=null){
                        //this is a joined info; get parent
                        info=info.getParent();
                    }
                }
            }

            // On the creation path info is null, so the protocol handler chosen above is kept.
            // Otherwise the join handler matches the session type, and any other type leaves
            // result null.
            if(info!=null) {
                switch (info.getSessioinType()) {
                    case 0:
                        result = new JoinHandler();
                        break;
                    case 1:
                        result = new JoinVncHandler();
                        break;
                    case 2:
                        result = new JoinSSHHandler();
                        break;
                    case 3:
                        result = new JoinTelnetHandler();
                        break;
                }
            }

            if(found){
                // Passes the resolved id, taken after any swap to the parent, for example
                // "id=abc".
                result.setExtraProperties(new StringBuilder()
                        .append("id=")
                        .append(info.getSessionId())
                        .toString());

            }
        }

        // Reached when nothing was resolved, for example an id with no session. Only the exact
        // protocol "VNC" gives a JoinVncHandler.
        if(result==null){
            if("VNC".equals(protocol)){
                result = new JoinVncHandler();
            }else{
                result = new JoinHandler();
            }
        }

        return result;
    }

    /**
     * Clears a symlink's marker. It is called from the failure paths above and is reachable
     * through the SymlinkCloseListener, which receives this manager. Removing an absent symlink
     * changes nothing.
     */
    public void removeSymlink(String symlink){
        synchronized (symlinks) {
            symlinks.remove(symlink);
        }
        if(logger.isLoggable(Level.FINER)){
            logger.finer(new StringBuilder().append("Remove symlink tag:").append(symlink).toString());
        }
    }

}
