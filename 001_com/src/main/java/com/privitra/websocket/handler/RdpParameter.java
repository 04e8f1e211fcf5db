/*
 * Converts a flat map of string request parameters into RDP session settings, either into an
 * RdpConfig used to open a session (toConfig) or into the RdpOption held by a Connection
 * (toConnection). Both read the map key by key, parsing numbers and flags, and for most fields
 * leave the target untouched when a key is absent, so earlier values survive. toConfig also draws
 * on the gateway Config for a client host name template, a temp directory for a mapped disk and
 * gateway-wide defaults; its isStartup flag suppresses several of those defaults. Both conversions
 * share resolveDiskPath, which keeps a mapped disk inside the gateway temp directory.
 */
package com.privitra.websocket.handler;

import com.privitra.BoxBounds;
import com.privitra.PerformanceFlags;
import com.privitra.gateway.Config;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.RdpOption;
import com.privitra.tools.NumberUtil;
import com.privitra.tools.Variable;
import com.privitra.tools.file.PathTool;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.mcs.AbstractDevice;
import net.renvatec.mcs.DeviceInfo;
import net.renvatec.rdp.interfaces.RdpConfig;

/**
 * Holds no state: every member is static. The isTrue checks used throughout are inherited from
 * AbstractParameter.
 */
public class RdpParameter extends AbstractParameter{
	/**
	 * The string constants are keys into the parameter map; for those used below, the value
	 * decides which map entry a setting is read from.
	 */
	public final static String invitation = "invitation";
	public final static String keyboard = "keyboard";
	
	public final static String useConsole = "useConsole";
	public final static String legacyMode = "legacyMode";
	public final static String server_bpp = "server_bpp";
	
	public final static String playSound = "playSound";
		
	public final static String startProgram = "startProgram";
	public final static String command = "command";
	public final static String directory = "directory";
	public final static String exe = "exe";
	public final static String args = "args";
	
	public final static String background = "background";
	public final static String smoothfont = "smoothfont";
	public final static String contents = "contents";
	public final static String animation = "animation";
	public final static String composition = "composition";
	public final static String styles = "styles";
	public final static String mapPrinter = "mapPrinter";
	
	public final static String touchpad = "touchpad";
	
	public final static String waWidth = "waWidth";
	public final static String waHeight = "waHeight";
	
	public final static String printer = "printer";
	public final static String printerDriver = "printerDriver";
	
	public final static String isTouch = "isTouch";
	
	public final static String vmid = "vmid";
	public final static String binary = "binary";
	public final static String disks = "disks";
	
	public final static String remotefx = "remotefx";
	public final static String connectType = "connectType";
	public final static String pasteCap = "pasteCap";
	public final static String audio = "audio";
	public final static String shareClipboardId = "shareClipboardId";
	
	/**
	 * Cache keys; CACHE_DUPLICATE's value is "DUPLICATE", not its constant name.
	 */
	public final static String CACHEID = "CACHEID";
	public final static String CACHETIMEOUT = "CACHETIMEOUT";
	public final static String CACHEPOLICY = "CACHEPOLICY";
	public final static String CACHE_DUPLICATE = "DUPLICATE";
	
	public final static String channelName = "channelName";
	public final static String channelFlags = "channelFlags";
	public final static String dvcChannels = "dvcChannels";
	
	public final static String audioRecord = "audioRecord";
	public final static String decompressingRDP61 = "decompressingRDP61";
	
	public final static String clientHost = "clientHost";

	public final static String smartCard = "smartCard";
	public final static String passwordIsPin = "passwordIsPin";
	public final static String mouseMoveEmu = "mouseMoveEmu";
	
	public final static String minWidth = "minWidth";
	public final static String minHeight = "minHeight";
	
	public final static String performanceflags = "performanceflags";   
	public final static String enableTLSV1 = "enableTLSV1";
	
	public final static String dpWidth = "dpWidth";
	public final static String dpHeight = "dpHeight";
	
	public final static String _keyboard = "_keyboard";
	
	public final static String diskAction = "diskAction";
	public final static String mapCamera = "mapCamera";
	public final static String mapUSB = "mapUSB";
	
	public final static String sessionID = "sessionID";
		
	/**
	 * Shared by both conversions to report parse failures, rejected disk paths and vmids, and the
	 * monitor layout.
	 */
	private static final Logger logger = Logger.getLogger(RdpParameter.class.getName());
	
	/**
	 * Delegates with isStartup false, so the gateway-side defaults for legacyMode, performance
	 * flags, remotefx and credSSP all apply.
	 */
	public static void toConfig( Map<String, String> parameters, RdpConfig config, Config gatewayConfig ) {
		toConfig( parameters, config, gatewayConfig, false );
	}

	/**
	 * 将参数转换成配置参数
	 * @param parameters
	 * @param config
	 * @param gatewayConfig
	 */
	public static void toConfig( Map<String, String> parameters, RdpConfig config, Config gatewayConfig, boolean isStartup ){
		// str is reused for every lookup in turn; ip keeps the __ip value for the host name
		// fallback further down.
		String str;
		String ip;

		if( ( str = parameters.get( "server" ) ) != null ) {
			config.server = str;
		}
		// Assigned without a null check, so an absent key writes null over any earlier value.
		config.userEmailAddress =  parameters.get( "emailAddress" );
		config.releaseDelay =  parameters.get( "releaseDelay" );
		
		if( ( ip = parameters.get( "__ip" ) ) != null ) {
			config.hostaddress = ip;
		}
		// With an __ip value the map is copied before __ip is replaced, so the caller's map keeps
		// the raw address while the host name template only sees the absolute hash code as a
		// decimal string.
		if ( gatewayConfig != null ) {
			@SuppressWarnings({ "rawtypes", "unchecked" })
			Map map = ip != null ? new HashMap(parameters) : parameters;
			if( ip != null ) { 
				map.put("__ip", String.valueOf( Math.abs( ip.hashCode() ) ) );
			}
			
			// A null or empty result here leaves the fallback below to choose the host name.
			config.hostname = getClientHostName(new Variable( map ), gatewayConfig);
		}

		// Fallback order: the clientHost parameter, then the raw __ip value; if both are absent
		// the host name ends up null.
		if( config.hostname == null || config.hostname.length() == 0 ) {
			 String ch = parameters.get( clientHost );//客户端改后的hostname
			 config.hostname = ch != null ? ch : ip;
		}
				
		
		if( ( str = parameters.get( "port" ) ) != null ) {
			config.port = NumberUtil.parseInt( str );
		}
		
		// A non-empty "user" wins; otherwise "username" is taken even when empty. Example: user=""
		// and username="bob" gives bob.
		if( ( str = parameters.get( "user" ) ) != null && str.length() > 0 ) {
			config.username = str;
		} else if( ( str = parameters.get( "username" ) ) != null ) {
			config.username = str;
		}
		
		// Same precedence as the user name: a non-empty "pwd" first, otherwise "password".
		if( ( str = parameters.get( "pwd" ) ) != null && str.length() > 0 ) {
			config.password = str;
		} else if( ( str = parameters.get( "password" ) ) != null ) {
			config.password = str;
		}
				
		if( ( str = parameters.get( "domain" ) ) != null ) {
			config.domain = str;
		}
		
		// A non-numeric layout is logged and leaves keylayout and subKeylayout unchanged.
		if( ( str = parameters.get( keyboard ) ) != null ) {
			try {
				long layout = Long.parseLong(str);
				// Example: "99998" sets subKeylayout to 99998 and keylayout to 0, while "1033"
				// sets keylayout to 1033 and leaves subKeylayout alone.
				if(layout >= 99997 && layout <= 99999) {//values 99997-99999 are kept as sub layout, the layout itself is reset
					config.subKeylayout = (int)layout;
					layout = 0;
				}
				config.keylayout = layout;
			} catch( NumberFormatException e ) {
			   
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		}
		
		if( ( str = parameters.get( useConsole ) ) != null ) {
			config.useConsole =  isTrue(str);
		}
		// The "leagacyMode" key is checked first; the legacyMode key is only a fallback when not
		// starting up, so at startup only "leagacyMode" counts.
		if( ( str = parameters.get( "leagacyMode" ) ) == null  && !isStartup){
			str = parameters.get( legacyMode );
		}
		if( str != null ) {
		    config.legacyMode = isTrue(str);
		}
		
		if( ( str = parameters.get( "width" ) ) != null ) {
			config.width = NumberUtil.parseInt(str);
		}
		
		if( ( str = parameters.get( "height" ) ) != null ) {
			config.height = NumberUtil.parseInt( str );
		}
		
		if( ( str = parameters.get( server_bpp ) ) != null ) {
			config.server_bpp = NumberUtil.parseInt( str );
		}
		
		// A NumberFormatException is swallowed here, keeping the previous connectType.
		if( ( str = parameters.get( connectType ) ) != null ) {
			try {
				config.connectType = NumberUtil.parseInt( str );
			} catch ( NumberFormatException e ) {
			}
		}
		
		if( ( str = parameters.get( playSound ) ) != null ) {
			config.playSound = NumberUtil.parseInt( str );
		}
		
		// A false audio value switches a zero playSound to 1, and any other playSound is kept.
		// Example: playSound "0" plus audio false gives 1, while playSound "2" stays 2.
		if( ( str = parameters.get( audio ) ) != null ) {
		    if(!isTrue(str) && config.playSound == 0) {
		        config.playSound  = 1;
		    }
		}
		
		if( ( str = parameters.get( "soundPref" ) ) != null ) {
			config.soundPref = NumberUtil.parseInt( str );
		}
		
		// One value fills both directory and remoteWorkDir.
		if( ( str = parameters.get( directory ) ) != null ) {
			config.directory = str;
			config.remoteWorkDir = str;
		}
		
		// waWidth and waHeight are parsed before the startProgram block on purpose: the app branch
		// compares width and height with them.
		if( ( str = parameters.get( waWidth ) ) != null ) {
			config.waWidth = NumberUtil.parseInt( str );
		}
		
		if( ( str = parameters.get( waHeight ) ) != null ) {
			config.waHeight = NumberUtil.parseInt( str );
		}
		
		if( ( str = parameters.get( dpWidth) ) != null ) {
			config.dpWidth = NumberUtil.parseInt( str );
		}
		
		if( ( str = parameters.get( dpHeight) ) != null ) {
			config.dpHeight = NumberUtil.parseInt( str );
		}
		
		// A true value or "shell" sets only the command, while "app" sets the remote program. Any
		// other value changes nothing.
		if( ( str = parameters.get( startProgram ) ) != null ) {
		    if(isTrue(str) || "shell".equals(str)) {
                if( ( str = parameters.get( command ) ) != null ) {
    			    config.command = str;
    			}
                
                if( logger.isLoggable(Level.FINE) ) {
					logger.fine(new StringBuilder( "Starting shell, command=" ).append( config.command ).append(" dir=")
							.append( config.directory ).toString());
				}
		    }else if("app".equals(str)) 
		    {
	            if( ( str = parameters.get( exe ) ) != null ) {
	                config.remoteProgram = str;
	            }
	            if( ( str = parameters.get( args ) ) != null ) {
	                config.remoteArgs = str;
	            }
	            // Setting isRail makes the following check always pass. The desktop is then raised
	            // to at least the work-area size. Example: width 1024 with waWidth 1280 becomes
	            // 1280, while width 1920 stays.
	            config.isRail = true;
	            if( config.isRail ) { //如果是发布应用，服务端桌面大小是否设置为发布应用的值
					if(config.width < config.waWidth) config.width = config.waWidth;
					if(config.height < config.waHeight) config.height = config.waHeight;
				}
	            
	            if( ( str = parameters.get( command ) ) != null ) {
	                config.command = str;
	            }
		    }
		}
		
		// A non-empty explicit performanceflags value replaces the whole computed mask below.
		if( ( str = parameters.get( "performanceflags" ) ) != null && str.length() > 0  ) {
			config.performanceflags = NumberUtil.parseInt( str );
		} 
		else {
			int performanceflags = PerformanceFlags.NONE;
			// When not starting up, a missing key counts as off and adds the flag; at startup only
			// an explicit false adds it. Example with no keys and isStartup false: CONTENTS,
			// ANIMATION, STYLES, BACKGROUND and SMOOTH_FONT are set.
			if( ( str = parameters.get( "contents" ) ) == null  && !isStartup || str != null && !isTrue(str)) {
				performanceflags |= PerformanceFlags.CONTENTS;
			}
			
			if( ( str = parameters.get( "animation" ) ) == null  && !isStartup || str != null && !isTrue(str)) {
				performanceflags |= PerformanceFlags.ANIMATION;
			}
			
			if( ( str = parameters.get( "styles" ) ) == null  && !isStartup|| str != null && !isTrue(str)) {
				performanceflags |= PerformanceFlags.STYLES;
			}
			
			if( ( str = parameters.get( "background" ) ) == null  && !isStartup || str != null && !isTrue(str)) {
				performanceflags |= PerformanceFlags.BACKGROUND;
			}
			
			// Smooth fonts are on unless smoothfont is given and false, regardless of isStartup;
			// composition needs an explicit true.
			if( ( str = parameters.get( "smoothfont" ) ) == null  || isTrue(str)) {
				performanceflags |= PerformanceFlags.SMOOTH_FONT;
			}
			if( ( str = parameters.get( "composition" ) )  != null && isTrue(str)) {
				performanceflags |= PerformanceFlags.COMPOSITION;
			}
			// A mask that stays NONE leaves config.performanceflags as it was, so the config's
			// prior value is the default.
			if(performanceflags != PerformanceFlags.NONE) config.performanceflags = performanceflags;
		}
		
		if( ( str = parameters.get( "mapClipboard" ) ) != null ) {
			config.mapClipboard = isTrue(str);
		}
		
		// The clipboard sub-options are read only when mapClipboard is true at this point, either
		// from the parameter just read or from a value the config already held.
		if( config.mapClipboard ) {
			if( ( str = parameters.get( shareClipboardId ) ) != null ) {
				config.shareClipboardId = str;
			}
			if( ( str = parameters.get( "copyToLocal" ) ) != null ) {
				config.copyToLocal = isTrue(str);
			}
			
			if( ( str = parameters.get( "copyToRemote" ) ) != null ) {
				config.copyToRemote = isTrue(str);
			}
		}
		
		if( ( str = parameters.get( mapPrinter ) ) != null ) {
			config.mapPrinter = isTrue(str);
		}
		
		// A mapped disk needs mapDisk true and a non-empty disks value; only then is a device
		// built.
		if( ( str = parameters.get( "mapDisk" ) ) != null ) {
            config.mapDisk = isTrue(str);
			
	        if( config.mapDisk && ( str = parameters.get( disks ) ) != null && str.length() > 0  ) {
	                // gatewayConfig must be non-null on this path because its temp directory is
	                // the parent of the mapped disk.
	                Path  parent =  Paths.get( gatewayConfig.getTmpDir() );
	                Path fullPath  = resolveDiskPath( parent, str );
	                
	                // A path outside the temp directory comes back null, is logged and produces no
	                // device.
	                boolean isDirectoryCreated = fullPath != null;
	                if( fullPath == null ) {
	                	logger.severe(new StringBuilder("Invalid disk path:").append(str).toString());
	                }
		        	// The directory is created only when missing; a failure clears
		        	// isDirectoryCreated so no device points at it.
		        	if( isDirectoryCreated && !Files.exists(fullPath) ) {
		        		try {
		        			Files.createDirectories( fullPath);
		        		} catch (Exception e) {
		        			isDirectoryCreated = false;	
		        			logger.severe(new StringBuilder("Create directory failed:").append(fullPath.toString()).toString());
		        		}
		        		
		        	}		        		
	        	
		        	if(isDirectoryCreated) {
		                // Replaces any earlier device list with a single storage device with id 0
		                // rooted at fullPath.
		                config.devices = new AbstractDevice[ 1 ];
		                DeviceInfo di = new DeviceInfo( fullPath );
		                di.setDeviceId( 0 );
		                di.dosName = "Storage";
		                di.setLongName( "Claud Storage" );
		        	    di.setSerial( 1233 );
		        	    config.devices[ 0] = di; 
		        	}
	            	
	        }
	        
		}
		
		// The disk name is taken independently of mapDisk, and an empty value is ignored.
		if( ( str = parameters.get( "disk" ) ) != null && str.length() > 0) {        	
		    config.diskName = str;
        }                
		
		// The time zone is built only when both tzOffset and timezone are present, and tZ is the
		// whole hours of the offset in minutes. Example: tzOffset -480 gives tZ -8, so the prefix
		// is "GMT+".
		if( ( str = parameters.get( "tzOffset" ) ) != null && parameters.get("timezone") != null) {
		    int tZOffset = NumberUtil.parseInt( str );
		    
		    int tZ = tZOffset/60;
            if(tZ < 0) config.timZone = "GMT+";
            else if(tZOffset == 0) config.timZone = "GMT";
            else  config.timZone = "GMT-";
            
            int i = Math.abs(tZ);
            // Hours are padded to two digits. Example: 8 becomes "08:", so -480 yields "GMT+08:".
            if(i < 10) config.timZone += "0" + i + ":";
            else config.timZone += String.valueOf(i) + ":";
            
            // The remainder in minutes is appended. Example: 330 gives tZ 5 and remainder
            // 330-300=30, so "GMT-05:30"; -480 leaves 0, so "GMT+08:00".
            i =  Math.abs( tZOffset ) - Math.abs(i) * 60;
            config.timZone += (i  == 0) ? "00" : String.valueOf(i);
            
            if( ( str = parameters.get( "timezone" ) ) != null ) {
                config.timeZoneName = str;                
            }
            
            // A missing time reaches Long.parseLong as null, which throws NumberFormatException;
            // it is caught and logged as "invalid time:null", leaving config.time unchanged.
            String time = parameters.get("time");
            try {
                config.time = Long.parseLong(time);
            } catch (NumberFormatException e) {
                logger.warning("invalid time:".concat(String.valueOf(time)));
            }
            
        }          
		
		if( ( str = parameters.get( printer ) ) != null ) {
            config.printer = str;
        }  
		
		if( ( str = parameters.get( printerDriver  ) ) != null ) {
            config.printerDriver = str;
        }
        
		if( ( str = parameters.get( "loadBalanceInfo" ) ) != null && str.length() > 0 ) {
            // The routing token holds the string's bytes in the platform default charset.
            config.routingToken = str.getBytes();
        }
		
        // When gatewayConfig is non-null, this value is overwritten further down by the gateway's
        // own shadowing setting.
        if( ( str = parameters.get( "shadowing" ) ) != null ) {
            config.shadowing = isTrue(str);
        }
        
        if( ( str = parameters.get( isTouch ) ) != null ) {
            config.touchRemoting = isTrue(str);
        }
        
        if( ( str = parameters.get( pasteCap ) ) != null ) {
            config.clientCapability.pasteCapability = NumberUtil.parseInt( str );
        }
        
        // Values of ten characters or fewer are logged and dropped, keeping the previous vmid.
        if( ( str = parameters.get( vmid ) ) != null ) {
            if( str.length() > 10) {
                config.vmid = str;
            }else {
                logger.severe(new StringBuilder("Invalid vmid ").append(str).append(" is ignored").toString());                
            }
 
        }
        
        if( ( str = parameters.get( remotefx ) ) == null ) {
            // Without an explicit remotefx value, the gateway default, when there is one, is used
            // except at startup; 3 enables the bitmap codecs and 0 disables them.
            if(!isStartup && gatewayConfig != null) config.bitmapCodecs = gatewayConfig.isRemoteFX() ? 3 : 0;
        }else {
            // An explicit remotefx value applies even at startup.
            config.bitmapCodecs = isTrue(str) ? 3 : 0;
        }
        // The gateway credSSP value fills in only when the parameter is absent, the call is not at
        // startup and a gateway config exists; with none of these, useCredSSP is left as is.
        if((str = parameters.get( "credSSP" )) == null  && !isStartup && gatewayConfig != null) {
            str = gatewayConfig.getCredSSP();
        } 
        if( str != null ){            
             config.useCredSSP = RdpConfig.parseCredSSPValue( str );
        }
        
        // Gateway recording and shadowing always override the parameters when a gateway config is
        // given, including any shadowing parameter read above.
        if(gatewayConfig != null) {
            config.sessionRecord = gatewayConfig.getRecording();
            config.shadowing = gatewayConfig.isShadowing();
        }
        if( ( str = parameters.get( audioRecord ) ) != null ) {
            config.audioRecord = isTrue(str);
        }
        if( ( str = parameters.get( decompressingRDP61 ) ) != null ) {
            config.decompressingRDP61 = isTrue(str);
        }
        
        if( ( str = parameters.get( smartCard ) ) != null ) {
            config.mapSmartCard = isTrue(str);            
        }
        if( ( str = parameters.get( passwordIsPin ) ) != null ) {
            config.passwordIsPin = isTrue(str);            
        }
        
        if( ( str = parameters.get( minWidth ) ) != null ) {
            try {
                config.minWidth = NumberUtil.parseInt(str);
            } catch ( NumberFormatException e) {
            
            }            
        }
        
        if( ( str = parameters.get( minHeight ) ) != null ) {
            try {
                config.minHeight = NumberUtil.parseInt(str);                
            } catch ( NumberFormatException e) {
            
            }       
        }
        
        // Only a value longer than 15 characters that splits into more than one monitor is used; a
        // single entry is ignored and leaves config.monitors unchanged.
        if( ( str = parameters.get( "monitorDef" ) ) != null && str.length() > 15 ) {
            //monitors separated by ',', each monitor has four values separated by ':'
            logger.info("monitorDef:".concat(str));
            String [] monitorsDef = str.split( "," );
            int count = monitorsDef.length;
            if(count > 1) {
                // Each row holds the four parsed values plus a fifth column.
                int monitors[][] = new int[count][5];                
                boolean error = false;
                for( int i = 0; i < count; i++ ) {
                    String monitorDef[] = monitorsDef[i].split( ":" );
                    if(monitorDef.length != 4) {
                        error = true;
                        break;
                    }
                    
                    monitors[i][0] = NumberUtil.parseInt( monitorDef[0] );
                    monitors[i][1] = NumberUtil.parseInt( monitorDef[1] );
                    monitors[i][2] = NumberUtil.parseInt( monitorDef[2] );
                    monitors[i][3] = NumberUtil.parseInt( monitorDef[3] );
                    // The fifth column is 1 only when the first two values are both zero. Example:
                    // "0:0:1920:1080,1920:0:1280:1024" gives rows [0,0,1920,1080,1] and
                    // [1920,0,1280,1024,0].
                    monitors[i][4] = (monitors[i][0] == 0 && monitors[i][1] == 0) ? 1 : 0;
                }
                
                if( error ) {
                    logger.severe("Invalid monitorDef:".concat(str));
                    // Any entry without exactly four parts aborts the whole call with
                    // NumberFormatException, leaving the fields set so far already written.
                    throw new NumberFormatException(str);
                }        
                
                config.monitors = new BoxBounds( monitors );
                
                // The monitor index is read only once a multi-monitor layout was accepted; a
                // non-numeric value throws out of toConfig.
                if( ( str = parameters.get( "monitor" ) ) != null ) {
                    config.monitor = Integer.parseInt( str );
                }
            }
            
        }       
       
        // The MAC parameters are only taken when a gateway config is given and wake-on-LAN has
        // a positive timeout.
        if( gatewayConfig != null && gatewayConfig.wakeOnLanTimeout() > 0) {
       		config.mac = parameters.get("mac");
       		config.macIP = parameters.get("macIP");
        }
		
        if((str = parameters.get( "copyTextOnly" )) != null) {
            config.copyTextOnly = isTrue(str);
        }
        
        if((str = parameters.get( "audioStream" )) != null) {
            config.audioStream = isTrue(str);
        }
        if( ( str = parameters.get( "gatewayAddr" ) ) != null ) {
            config.gatewayAddr = str;
        }
        // Only the key's presence matters; any value, even "false", selects RDP_TLS_V1.
        if(( str = parameters.get( RdpParameter.enableTLSV1 ) ) != null ) {
            config.cipherSuites = RdpConfig.RDP_TLS_V1;
        }
        
        if( ( str = parameters.get( RdpParameter._keyboard ) ) != null ) {
            // Parsed without a catch, so a non-numeric value ends toConfig with
            // NumberFormatException; diskAction, portCheckTimes and portCheckInterval behave the
            // same way.
            config._keylayout = Long.parseLong( str );
        }
        
        if( ( str = parameters.get( RdpParameter.diskAction ) ) != null ) {
            config.diskAction = Integer.parseInt( str );
        }
        
        // The check interval is read only when a check count is given.
        if( ( str = parameters.get( "portCheckTimes" ) ) != null ) {
        	config.portCheckTimes = Integer.parseInt( str );
        	if(( str = parameters.get( "portCheckInterval" ) ) != null) {
        		config.portCheckInterval = Integer.parseInt( str );
        	}
        }
        
        if( ( str = parameters.get( "trustCertOnly" ) ) != null ) {
        	config.trustCertOnly = isTrue(str);
        }
        
        
        if( ( str = parameters.get( RdpParameter.mapCamera ) ) != null ) {
        	config.mapCamera = isTrue(str);
        }
        
        if( ( str = parameters.get( RdpParameter.mapUSB ) ) != null ) {
        	config.mapUSB = isTrue(str);
        }
        
        // A non-numeric session id is ignored, keeping the previous sessionId.
        if( ( str = parameters.get( RdpParameter.sessionID ) ) != null ) {
            try {
                config.sessionId = Integer.parseInt( str );
            } catch (NumberFormatException e) {}
        } 
        
        // Runs last so it sees the final domain and user name.
        config.parseDomain();
    }//toConfig end
	
	/**
	 * Copies the parameters into the RDP options of the connection.
	 * @param parameters
	 * @param connection
	 */
	public static void toConnection( Map<String, String> parameters, Connection connection, Config gatewayConfig ) {
		// Mirrors toConfig with differences: there is no host name, time zone, monitor layout or
		// gateway default, no sub-layout split of the keyboard, sessionRecord comes from the
		// parameters, and the domain is split from the user name here.
		String str;

		if( ( str = parameters.get( "server" ) ) != null ) {
			connection.server = str;
		}
		
		// An existing RdpOption is reused, so keys absent from this map keep the values already
		// stored on the connection.
		if( connection.rdp == null ) {
		    connection.rdp = new RdpOption();
		}
		
		RdpOption rdp = connection.rdp;
		
		if( ( str = parameters.get( "port" ) ) != null ) {
			rdp.port = NumberUtil.parseInt( str );
		}
		
		if( ( str = parameters.get( "user" ) ) != null && str.length() > 0 ) {
			rdp.username= str;
		} else if( ( str = parameters.get( "username" ) ) != null ) {
			rdp.username = str;
		}
		
		if( ( str = parameters.get( "pwd" ) ) != null && str.length() > 0 ) {
			rdp.password = str;
		} else if( ( str = parameters.get( "password" ) ) != null ) {
			rdp.password = str;
		}
				
		if( ( str = parameters.get( "domain" ) ) != null ) {
			rdp.domain = str;
		}
		
		// The raw layout number is stored, including values from 99997 to 99999.
		if( ( str = parameters.get( keyboard ) ) != null ) {
			try {
				long layout = Long.parseLong(str);
				rdp.keyboard  = layout;
				
			} catch( NumberFormatException e ) {
			   
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		}
		
		if( ( str = parameters.get( useConsole ) ) != null ) {
			rdp.console =  isTrue(str);
		}
		// There is no startup case, so legacyMode is always the fallback for "leagacyMode".
		if( ( str = parameters.get( "leagacyMode" ) ) == null ){
			str = parameters.get( legacyMode );
		}
		if( str != null ) {
			rdp.legacyMode = isTrue(str);
		}
		
		if( ( str = parameters.get( "width" ) ) != null ) {
			rdp.width = NumberUtil.parseInt(str);
		}
		
		if( ( str = parameters.get( "height" ) ) != null ) {
			rdp.height = NumberUtil.parseInt( str );
		}
		
		if( ( str = parameters.get( server_bpp ) ) != null ) {
			rdp.color = NumberUtil.parseInt( str );
		}
		
		if( ( str = parameters.get( connectType ) ) != null ) {
			try {
				rdp.connectType = NumberUtil.parseInt( str );
			} catch ( NumberFormatException e ) {
			}
		}
		
		if( ( str = parameters.get( playSound ) ) != null ) {
			rdp.playSound = NumberUtil.parseInt( str );
		}
		
		if( ( str = parameters.get( audio ) ) != null ) {
		    if(!isTrue(str) && rdp.playSound.intValue() == 0) {
		        rdp.playSound  = 1;
		    }
		}
		
		if( ( str = parameters.get( "soundPref" ) ) != null ) {
			rdp.soundPref = NumberUtil.parseInt( str );
		}
		
		if( ( str = parameters.get( directory ) ) != null ) {
			rdp.directory = str;
			rdp.remoteWorkDir = str;
		}
		
		// The app branch here neither marks the session as rail nor enlarges width and height.
		if( ( str = parameters.get( startProgram ) ) != null ) {
		    if(isTrue(str) || "shell".equals(str)) {
                if( ( str = parameters.get( command ) ) != null ) {
                    rdp.command = str;
    			}
                
                if( logger.isLoggable(Level.FINE) ) {
					logger.fine(new StringBuilder( "Starting shell, command=" ).append( rdp.command ).append(" dir=")
							.append( rdp.directory ).toString());
				}
		    }else if("app".equals(str)) 
		    {
	            if( ( str = parameters.get( exe ) ) != null ) {
	                rdp.remoteProgram = str;
	            }
	            if( ( str = parameters.get( args ) ) != null ) {
	                rdp.remoteArgs = str;
	            }
	            
	            if( ( str = parameters.get( command ) ) != null ) {
	                rdp.command = str;
	            }
		    }
		}
		
		if( ( str = parameters.get( "performanceflags" ) ) != null && str.length() > 0  ) {
			rdp.performanceflags = NumberUtil.parseInt( str );
		} 
		else {
			int performanceflags = PerformanceFlags.NONE;
			// Only explicit values count here: contents, animation, styles and background add
			// flags when false, smoothfont and composition when true.
			if( ( str = parameters.get( "contents" ) ) != null && !isTrue(str)) {
				performanceflags |= PerformanceFlags.CONTENTS;
			}
			
			if( ( str = parameters.get( "animation" ) ) != null && !isTrue(str)) {
				performanceflags |= PerformanceFlags.ANIMATION;
			}
			
			if( ( str = parameters.get( "styles" ) ) != null && !isTrue(str)) {
				performanceflags |= PerformanceFlags.STYLES;
			}
			
			if( ( str = parameters.get( "background" ) ) != null && !isTrue(str)) {
				performanceflags |= PerformanceFlags.BACKGROUND;
			}
			
			if( ( str = parameters.get( "smoothfont" ) ) != null && isTrue(str)) {
				performanceflags |= PerformanceFlags.SMOOTH_FONT;
			}
			if( ( str = parameters.get( "composition" ) ) != null && isTrue(str)) {
				performanceflags |= PerformanceFlags.COMPOSITION;
			}
			
			// An empty mask stores RdpConfig.DEFAULT_PERFORMANCE_FLAGS instead of keeping the old
			// value. Example: no flag keys at all yields the defaults, while animation=false alone
			// yields ANIMATION only.
			if(performanceflags != PerformanceFlags.NONE) {
			    rdp.performanceflags = performanceflags;
			} else {
			    rdp.performanceflags = RdpConfig.DEFAULT_PERFORMANCE_FLAGS;
			}
				
		}
		
		if( ( str = parameters.get( "mapClipboard" ) ) != null ) {
			rdp.mapClipboard = isTrue(str);
		}
		
		// mapClipboard is a nullable Boolean here, so null counts as not mapped.
		if( rdp.mapClipboard != null && rdp.mapClipboard) {
			if( ( str = parameters.get( shareClipboardId ) ) != null ) {
				rdp.shareClipboardId = str;
			}
			
			if( ( str = parameters.get( "copyToLocal" ) ) != null ) {
				rdp.copyToLocal = isTrue(str);
			}
			
			if( ( str = parameters.get( "copyToRemote" ) ) != null ) {
				rdp.copyToRemote = isTrue(str);
			}
		}
		
		if( ( str = parameters.get( mapPrinter ) ) != null ) {
			rdp.mapPrinter = isTrue(str);
		}
		
		if( ( str = parameters.get( "mapDisk" ) ) != null ) {
			rdp.mapDisk = isTrue(str);			
	        // As in toConfig, gatewayConfig must be non-null on this path for the temp directory
	        // lookup.
	        if( rdp.mapDisk && ( str = parameters.get( disks ) ) != null && str.length() > 0 ) {
	                Path  parent =  Paths.get( gatewayConfig.getTmpDir() );
	                Path fullPath = resolveDiskPath( parent, str );
	                
	                boolean isDirectoryCreated = fullPath != null;
	                if( fullPath == null ) {
	                	logger.severe(new StringBuilder("Invalid disk path:").append(str).toString());
	                } else {
		        	// createDirectories is called even when the directory exists; it does not fail
		        	// when the path is already a directory.
		        	try {
		        		Files.createDirectories( fullPath);
		        	} catch (Exception e) {
		        		isDirectoryCreated = false;	
		        		logger.severe(new StringBuilder("Create directory failed:").append(fullPath.toString()).toString());
		        	}
	                }
	        	
		        	if(isDirectoryCreated) {
		        	    // Replaces any earlier disk list with a single storage device with id 0.
		        	    rdp.disks = new DeviceInfo[ 1 ];
		                DeviceInfo di = new DeviceInfo( fullPath );
		                di.setDeviceId( 0 );
		                di.dosName = "Storage";
		                di.setLongName( "Claud Storage" );
		        	    di.setSerial( 1233 );
		        	    rdp.disks[ 0] = di; 
		        	}
	            	
	        }	        
		}
		
		if( ( str = parameters.get( "shadowing" ) ) != null ) {
	        rdp.shadowing = isTrue(str);
	    }
				
		if( ( str = parameters.get( vmid ) ) != null ) {
		    if( str.length() > 10) {
		        rdp.vmid = str;
		    } else {
			    logger.severe(new StringBuilder("Invalid vmid ").append(str).append(" is ignored").toString());                
			}
		}
        
        // Stored as a Boolean only when given; nothing is filled in from the gateway here.
        if( ( str = parameters.get( remotefx ) ) != null ) {
            rdp.remotefx = isTrue(str);
        }
        
        if( ( str = parameters.get( "credSSP" ) ) != null ) {
            rdp.credSSP = RdpConfig.parseCredSSPValue( str );
        } 
        
        // A non-numeric sessionRecord throws NumberFormatException out of toConnection.
        if( ( str = parameters.get( "sessionRecord" ) ) != null ) {
            rdp.sessionRecord = Integer.parseInt( str ); 
        }
        
        if( ( str = parameters.get( audioRecord ) ) != null ) {
            rdp.audioRecord = isTrue(str);
        }
        
        if( ( str = parameters.get( decompressingRDP61 ) ) != null ) {
            rdp.decompressingRDP61 = isTrue(str);
        }
        
        if( ( str = parameters.get( smartCard ) ) != null ) {
            rdp.smartCard = isTrue(str);            
        }
        if( ( str = parameters.get( passwordIsPin ) ) != null ) {
            rdp.passwordIsPin = isTrue(str);            
        }
        
        if( ( str = parameters.get( minWidth ) ) != null ) {
            try {
                rdp.minWidth = NumberUtil.parseInt(str);
            } catch ( NumberFormatException e) {
            
            }            
        }
        
        if( ( str = parameters.get( minHeight ) ) != null ) {
            try {
                rdp.minHeight = NumberUtil.parseInt(str);                
            } catch ( NumberFormatException e) {
            
            }       
        }
        
        
        if( ( str = parameters.get( "gatewayAddr" ) ) != null ) {
            rdp.gatewayAddr = str;
        }
        
        //split "domain\\user" when no domain was given
        int idx;
        // Splits only when no domain is set and the backslash is past the first character.
        // Example: "CORP\\alice" gives domain CORP and user alice, while "\\alice" is left as it
        // is.
        if((rdp.domain == null || rdp.domain.length() == 0) && rdp.username != null
        		&& ((idx = (str = rdp.username).indexOf( "\\" )) > 0)) {
        	
        	rdp.domain = str.substring( 0, idx );
        	rdp.username = str.substring( idx + 1 );            
        }
        if( ( str = parameters.get( "portCheckTimes" ) ) != null ) {
        	rdp.portCheckTimes = Integer.parseInt( str );
        	if(( str = parameters.get( "portCheckInterval" ) ) != null) {
        		rdp.portCheckInterval = Integer.parseInt( str );
        	}
        }
        
        if((str = parameters.get( "trustCertOnly" ) ) != null ) {
        	rdp.trustCertOnly = isTrue( str );
        }
        
        if((str = parameters.get( RdpParameter.mapCamera )) != null) {
        	rdp.mapCamera = isTrue( str );
        }
        
        if((str = parameters.get( RdpParameter.mapUSB )) != null) {
        	rdp.mapUSB = isTrue( str );
        }
	}
	

	/**
	 * Builds the client host name from the gateway's client host template.
	 * @param variable
	 * @param gatewayConfig
	 * @return
	 */
	private static Path resolveDiskPath( Path parent, String disk ) {
		// Returns the disk path under parent, or null when the normalized absolute result falls
		// outside parent's absolute path, so ".." segments cannot climb out of it. With no parent,
		// the disk string is only normalized.
		if( parent == null ) {
			return Paths.get( disk ).normalize();
		}
		// The disk string is made relative first, so resolve places it below parent rather than
		// replacing parent.
		Path fullPath = parent.resolve( PathTool.toRelative( disk ) ).normalize();
		Path base = parent.toAbsolutePath().normalize();
		// Both sides are made absolute and normalized before startsWith, which compares whole path
		// elements rather than string prefixes.
		return fullPath.toAbsolutePath().normalize().startsWith( base ) ? fullPath : null;
	}

	/**
	 * Returns null when the gateway has no client host template or it is empty, which sends
	 * toConfig to its clientHost and __ip fallbacks; otherwise the template goes through
	 * variable.replace, built from the parameter map.
	 */
	private static String getClientHostName(Variable variable, Config gatewayConfig) {
		String template  = null;
		if((template = gatewayConfig.getClientHost()) != null && template.length() > 0) {
			return variable.replace( template );
		}
		return null;
	}
}
