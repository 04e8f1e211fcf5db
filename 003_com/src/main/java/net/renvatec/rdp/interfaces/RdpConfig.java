/*
 * Holds the settings for one remote desktop session and reads and writes them in the text format
 * of lines like "key:type:value". Reading goes from a file or stream (or a CRLF-joined string)
 * through processLine, which splits each line and passes it to importKeyValue to set the matching
 * public fields. parseDomain runs last, so it sees every parsed line. saveConfigFile writes a
 * subset of the same keys back, in a form the reader accepts. The other public fields hold live
 * session objects and values that callers fill in and read directly.
 */
package net.renvatec.rdp.interfaces;

import com.privitra.VideoPlayer;
import com.privitra.Device;
import com.privitra.PlayerFactory;
import com.privitra.DocumentListener;
import com.privitra.RdpSession;
import com.privitra.RDPConnection;
import com.privitra.AssistanceTicket;
import com.privitra.Surface;
import com.privitra.DisplaySettings;
import com.privitra.ClientCapabilities;
import com.privitra.AudioSink;
import com.privitra.Record;
import com.privitra.gateway.SessionConfig;
import com.privitra.BulkCompressor;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import net.renvatec.mcs.DeviceInfo;

public class RdpConfig extends SessionConfig implements Cloneable
{
	public static final int BRING_SOUND_TO_LOCAL = 0;
    public static final int DO_NOT_PLAY_SOUND = 1;
    public static final int LEAVE_SOUND = 2;
    
    private static final String FILE_ENCODING = "UTF-16LE";
    
	public long keylayout = 0x0409;
    public int subKeylayout;
	public String username = "";
	public String domain = "";
	public String password = "";
	public String hostname = "";
	public String hostaddress = "";
	public byte[] hardwareId;
	public String command = "";
	public String directory = "";
	public int width = 800;
	public int height = 600;
	public boolean built_in_licence = false;
	public boolean load_licence = false;
	public boolean save_licence = false;
	public String licence_path = "./";
	public int server_bpp = 16;
	/**
	 * Bytes per pixel, rounded up from the bit depth: the default 16 bits gives (16 + 7) / 8 = 2.
	 * It is computed once here, so any later change to server_bpp must go through setBPP to keep
	 * the two in step.
	 */
	public int Bpp = (server_bpp + 7) / 8;
	
	public int bpp_mask = 0xffffff;
	public boolean touchRemoting;
	public int serverVersion;
	
	/**
	 * Sets the bit depth and recomputes the byte count, for example 24 gives 3 and 15 gives (15 +
	 * 7) / 8 = 2.
	 */
	public void setBPP(int bpp){
	    this.server_bpp = bpp;
	    Bpp = (server_bpp + 7) / 8;
	}

	public boolean persistentBitmap = false;
	public boolean bitmap_caching = true;
	
	public boolean precache_bitmaps = false;
	public boolean polygon_ellipse_orders = false;
	public boolean useConsole = false;
	
	public boolean use_ssl = false;
	public boolean mapClipboard = false;
	public String shareClipboardId;
	public boolean mapDisk = false;
	public String diskName;
	public int playSound = DO_NOT_PLAY_SOUND;
	/**
	 * The bitwise OR of six disable flags, used as the starting value of performanceflags for a
	 * config built without a file.
	 */
	public static final int DEFAULT_PERFORMANCE_FLAGS = RDPConnection.PERF_DISABLE_CURSOR_SHADOW|
															RDPConnection.PERF_DISABLE_CURSORSETTINGS|
															RDPConnection.PERF_DISABLE_FULLWINDOWDRAG|
															RDPConnection.PERF_DISABLE_MENUANIMATIONS|
															RDPConnection.PERF_DISABLE_THEMING|
															RDPConnection.PERF_DISABLE_WALLPAPER;
															
	
	public int performanceflags = DEFAULT_PERFORMANCE_FLAGS;
	public boolean save_graphics = false;
	public boolean licence = true;
	public int mcsUserId = 0;
	
	public RdpSession rdp = null;
	public Surface fileCacheHandler = null;
	public Surface surface = null;
	
	public int keyboard_type  = 0x4;
	public int keyboard_subtype  =  0x0;
	public int keyboard_functionkeys = 0xc;
	
	public boolean isConnected = false;
	public PlayerFactory playerFactory;
	
	public byte[] routingToken;
	public int selectedProtocol = -1;
	
	public boolean compression = true;
	
	public int bufferSize = 6;
	public boolean audioRecord = false;
	public boolean legacyMode = false;
	
	public boolean isRail = false;
	public String remoteProgram;
	public String remoteWorkDir;
	public String remoteArgs;
	
	public static final int CREDSSP_FALSE = 0;
	public static final int CREDSSP_TRUE = 1;
	public static final int CREDSSP_AUTO = 2;
	
	public int useCredSSP = CREDSSP_FALSE;
	
	public boolean mapPrinter;
	public boolean mapSmartCard;
	
	public VideoPlayer videoPlayer;
	
	public int sessionId = 0;
	
	
	public SessionInfo session;
	
	public Device[] devices;
    public String rdpfilename;
    public DocumentListener fileCallback;
    public BulkCompressor mppc;
    public AudioSink dataProcessor;
    public int waWidth;
    public int waHeight;
    public String timZone;
    public String timeZoneName;
    public long time;
    public int sessionRecord;
	public boolean fips = false;
	public String printer;
	public int soundPref;
	public String vmid = null;
	public DisplaySettings serverCapability = new DisplaySettings();
	public ClientCapabilities clientCapability = new ClientCapabilities();
	
	public com.privitra.Record redirect;
	public AssistanceTicket assistance;
	
	public static final int CODEC_NSCODEC = 1;
	public static final int CODEC_REMOTEFX = 2;
	public static final int CODEC_ALL = CODEC_NSCODEC|CODEC_REMOTEFX;
	
	public int bitmapCodecs = 0;
	
	public static final int CONNECTION_TYPE_MODEM	      =   1;
	public static final int CONNECTION_TYPE_BROADBAND_LOW =   2;
	public static final int CONNECTION_TYPE_SATELLITE     =   3;
	public static final int CONNECTION_TYPE_BROADBAND_HIGH =  4;
	public static final int CONNECTION_TYPE_WAN	        = 5;
	public static final int CONNECTION_TYPE_LAN		    =6; 
	public static final int CONNECTION_TYPE_AUTODETECT	=7;

    public int connectType = CONNECTION_TYPE_WAN;
	
	/**
	 * Decides whether we use offscreen bitmaps or not.
	 */  
	public boolean offscreenBitmap = false;
	public boolean supportGFX = false;
	public String msGatewayHostName;
	
    /**
     * Sets the inherited port to its default before any file can override it.
     */
    public RdpConfig()
    {
        port = 3389;
    }

    public RdpConfig(String filePath) throws IOException
    {
        this(new File(filePath));
    }

    /**
     * Stores the absolute path in rdpfilename before parsing, so it is set even if the parse then
     * throws.
     */
    public RdpConfig(File configFile) throws IOException
    {
        this();

        this.rdpfilename = configFile.getAbsolutePath();
        initRdpconfig(configFile);
    }

    public void initRdpconfig(File configFile) throws IOException
    {
        // The stream opened here is closed by the InputStream overload once all lines are read.
        InputStream in = new FileInputStream(configFile);
        initRdpconfig(in);
    }
    
    public void initRdpconfig(InputStream stream) throws IOException
    {
    	BufferedInputStream buffered;
    	if (stream instanceof BufferedInputStream) {
			buffered = (BufferedInputStream) stream;
		}else{
			buffered = new BufferedInputStream(stream);
		}
		// Marking two bytes lets reset rewind if the stream does not start with the FF FE byte
		// order mark. Because && short-circuits, a first byte other than 0xFF stops the check
		// after one read, and reset still rewinds it.
		buffered.mark(2);
		boolean isUnicode = buffered.read() == 0xFF && buffered.read() == 0xFE;
		if (!isUnicode) {
			buffered.reset();
		}
		
        // With the mark, the two mark bytes stay consumed and the rest is decoded as UTF-16LE;
        // without it, the platform default charset is used from the first byte.
        InputStreamReader fileReader = isUnicode ? new InputStreamReader(buffered, FILE_ENCODING) : new InputStreamReader(buffered);
        BufferedReader reader = new BufferedReader(fileReader);
        String line = null;
        // Resets the flags to cursor shadow only, so the only disable flags added are those the
        // file lists with value "0".
        this.performanceflags = RDPConnection.PERF_DISABLE_CURSOR_SHADOW;
        while ((line = reader.readLine()) != null)
        {
        	processLine(line);
        }
        reader.close();
        buffered.close();
        parseDomain();
    }

	// lines have the form "key:type:value"
	private void processLine(String line)
	{
		// Parses one line, for example "desktopwidth:i:1024": separator is 12, the character at 14
		// is ':', the key is "desktopwidth" and the value is "1024". The one-character type
		// between the colons is skipped.
		line = line.trim();
		if (line.length() <= 0)
			return;

		int separator = line.indexOf(':');
		// A line with no colon, or one that starts with a colon, has no key and is ignored.
		if (separator <= 0)
			return;

		if (line.charAt(separator + 2) != ':')
			return;

		String key = line.substring(0, separator).trim();
		String value = line.substring(separator + 3).trim();

		// An empty value is dropped, so "pwd:s:" leaves the current password unchanged.
		if (key.length() > 0 && value.length() > 0) {
			importKeyValue(key, value);
		}
	}
    
    /**
     * Unlike the stream overload, this one keeps the current performanceflags and only adds to
     * them. It splits on CRLF only.
     */
    public void initRdpconfig(String settings)
    {
    	String[] lines = settings.split("\r\n");
    	for (String line : lines) {
    		processLine(line);
		}
    	parseDomain();
    }

    private final void importKeyValue(String key, String value)
    {
    	// Only the key is lowercased, so "LoadBalanceInfo" as written by saveConfigFile still
    	// matches "loadbalanceinfo". Values keep their case.
    	key = key.toLowerCase();
        // A port that is not a number is ignored here. The other numeric keys (session bpp,
        // desktopwidth, desktopheight, audiomode, connection type) call Integer.parseInt without a
        // catch, so a bad value throws NumberFormatException and stops the whole parse.
        if ("server port".equals(key)){
			try {
				super.port = Integer.parseInt(value);
			} catch (NumberFormatException e) {
			}
        }
        if (key.equals("session bpp")){
            server_bpp = Integer.parseInt(value);
        }else if (key.equals("desktopwidth")){
            width = Integer.parseInt(value);
        }else if (key.equals("desktopheight")){
            height = Integer.parseInt(value);
        }else if (key.equals("redirectclipboard")){
            mapClipboard = "1".equals(value);
        }else if (key.equals("remote audio recording")){
			audioRecord = "1".equals(value);
		}else if (key.equals("full address")){
            // "host:3390" gives server "host" and port 3390. A value with no colon leaves the port
            // as it was.
            String[] parts = value.split(":");
            super.server = parts[0];
            if (parts.length > 1){
				try {
					super.port = Integer.parseInt(parts[1]);
				} catch (NumberFormatException e) {
				}
            }
        }else if (key.equals("username")){
            this.username = value;
        }else if (key.equals("username")){
            this.username = value;
        }else if (key.equals("pwd")){
            this.password = value;
        }else if (key.equals("domain")){
            this.domain = value;
        }else if (key.equals("connect to console")){
            this.useConsole = "1".equals(value);
        }else if (key.equals("audiomode")){
            this.playSound = Integer.parseInt(value);
        }else if (key.equals("alternate shell")){
            this.command = value;
        }else if (key.equals("shell working directory")){
        	this.directory = value;
        	remoteWorkDir = value;
        }else if (key.equals("shell working directory")){
        	this.directory = value;
        }else if ("remoteapplicationmode".equals(key)){
			isRail = "1".equals(value);
		}else if ("remoteapplicationprogram".equals(key)){
			remoteProgram = value;
		}else if ("remoteapplicationcmdline".equals(key)){
			remoteArgs = value;
        }else if (key.equals("drivestoredirect")){
            // A value like "Data(/srv/x);/tmp" gives two devices, with paths "/srv/x" and "/tmp".
            // Java's split drops trailing empty strings, so the trailing ';' that saveConfigFile
            // writes adds no entry. Each device takes its list index as its id and a serial offset
            // by that index, and the new array replaces any earlier devices.
            String[] drives = value.split(";");
            if (drives.length > 0){
                devices = new Device[drives.length];
                for (int i = 0; i < drives.length; i++){
                	String path = drives[i];
                	int begin = path.indexOf('(');
                	// The text inside the parentheses is used only when the '(' is not the first
                	// character and the entry ends with ')'.
                	if (begin > 0 && path.endsWith(")")){
                		path = path.substring(begin + 1, path.length() - 1);
                	}
                	String name = new File(path).getName();
					DeviceInfo device = new DeviceInfo(path);
                	device.setDeviceId(i);
                	device.dosName = name;
                	device.setLongName(path);
                	device.setSerial(1233 + i);
                	this.devices[i] = device;
                }
            }
        }else if ("disable cursor setting".equals(key)){
			// The meaning is inverted: value "0" sets the disable flag. saveConfigFile writes "0"
			// when the flag is set, so the flag survives a save and reload.
			if ("0".equals(value)) {
				performanceflags |= RDPConnection.PERF_DISABLE_CURSORSETTINGS;
			}
		}else if ("disable full window drag".equals(key)){
			if ("0".equals(value)) {
				performanceflags |= RDPConnection.PERF_DISABLE_FULLWINDOWDRAG;
			}
		}else if ("disable menu anims".equals(key)){
			if ("0".equals(value)) {
				performanceflags |= RDPConnection.PERF_DISABLE_MENUANIMATIONS;
			}
		}else if ("disable themes".equals(key)){
			if ("0".equals(value)) {
				performanceflags |= RDPConnection.PERF_DISABLE_THEMING;
			}
		}else if ("disable wallpaper".equals(key)){
			if ("0".equals(value)) {
				performanceflags |= RDPConnection.PERF_DISABLE_WALLPAPER;
			}
		}else if ("allow font smoothing".equals(key)){
			// These two enable flags follow the direct sense: value "1" sets the flag.
			if ("1".equals(value)) {
				performanceflags |= RDPConnection.PERF_ENABLE_FONT_SMOOTHING;
			}
		}else if ("allow desktop composition".equals(key)){
			if ("1".equals(value)) {
				performanceflags |=RDPConnection.PERF_ENABLE_DESKTOP_COMPOSITION;
			}
		}else if ("bitmapcachepersistenable".equals(key)){
			if ("1".equals(value)) {
				precache_bitmaps = true;
			}
		}else if ("redirectprinters".equals(key)){
			mapPrinter = "1".equals(value);
		}
		
		// These checks sit outside the else-if chain, so they are tested for every key, including
		// keys the chain already matched.
		if ("redirectdrives".equals(key)) {
			mapDisk = "1".equals(value);
		}
		
		if("loadbalanceinfo".equals(key) && value.length() > 0) {
			// Stores the value's bytes in the platform default charset. saveConfigFile turns them
			// back into a string with the same charset.
			routingToken = value.getBytes();
		}
		
		if("connection type".equals(key)) {
			connectType = Integer.parseInt(value);
			// Autodetect is stored as WAN, so a value of 7 becomes 5. Any other number is kept as
			// given.
			if(connectType == CONNECTION_TYPE_AUTODETECT) {
				connectType = CONNECTION_TYPE_WAN;
			}
		}
		
		if ("gatewayhostname".equals(key)) {
			msGatewayHostName = value;
		}
		if("redirectsmartcards".equals(key)) {
			mapSmartCard = "1".equals(value);
		}
    }
    
    public void saveConfigFile(File file, boolean savePasswd) throws IOException {
		
    	// The whole file is built as one string and written once, as UTF-16LE with CRLF line ends
    	// after a byte order mark, matching what initRdpconfig reads.
    	String content = "";
    	BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), FILE_ENCODING));
    	// The port is always written, even when it is the default.
    	content += "full address:i:"+this.server+":"+this.port+"\r\n";
    	content += "username:s:"+(this.username == null ? "" : this.username)+"\r\n";
    	// Without savePasswd an empty value is written, and processLine skips empty values when
    	// reading.
    	content += "pwd:s:"+((savePasswd ? this.password : ""))+"\r\n";
    	content +="domain:s:"+(this.domain == null ? "" : this.domain)+"\r\n";
    	content +="connect to console:i:"+((this.useConsole ? "1" : "0"))+"\r\n";
    	content +="desktopwidth:i:"+this.width+"\r\n";
    	content +="desktopheight:i:"+this.height+"\r\n";
    	content +="session bpp:i:"+this.server_bpp+"\r\n";
    	content +="audiomode:i:"+this.playSound+"\r\n";
    	content +="alternate shell:s:"+this.command+"\r\n";
    	content +="shell working directory:s:"+this.directory+"\r\n";
    	content +="redirectclipboard:i:"+((this.mapClipboard ? "1" : "0"))+"\r\n";
    	content +="remote audio recording:i:"+((this.audioRecord ? "1" : "0"))+"\r\n";
    	// This and the other "disable" lines invert the flag, writing "0" when the disable bit is
    	// set, which mirrors importKeyValue.
    	content +="disable wallpaper:i:"+(((performanceflags & RDPConnection.PERF_DISABLE_WALLPAPER) == RDPConnection.PERF_DISABLE_WALLPAPER) ? "0" : "1")+"\r\n";
    	content +="allow font smoothing:i:"+(((performanceflags & RDPConnection.PERF_ENABLE_FONT_SMOOTHING) == RDPConnection.PERF_ENABLE_FONT_SMOOTHING) ? "1" : "0")+"\r\n";
    	content +="allow desktop composition:i:"+(((performanceflags & RDPConnection.PERF_ENABLE_DESKTOP_COMPOSITION) == RDPConnection.PERF_ENABLE_DESKTOP_COMPOSITION) ? "1" : "0")+"\r\n";
    	content +="disable full window drag:i:"+(((performanceflags & RDPConnection.PERF_DISABLE_FULLWINDOWDRAG) == RDPConnection.PERF_DISABLE_FULLWINDOWDRAG) ? "0" : "1")+"\r\n";
    	content +="disable menu anims:i:"+(((performanceflags & RDPConnection.PERF_DISABLE_MENUANIMATIONS) == RDPConnection.PERF_DISABLE_MENUANIMATIONS) ? "0" : "1")+"\r\n";
    	content +="disable themes:i:"+(((performanceflags & RDPConnection.PERF_DISABLE_THEMING) == RDPConnection.PERF_DISABLE_THEMING) ? "0" : "1")+"\r\n";
    	content +="disable cursor setting:i:"+(((performanceflags & RDPConnection.PERF_DISABLE_CURSORSETTINGS) == RDPConnection.PERF_DISABLE_CURSORSETTINGS) ? "0" : "1")+"\r\n";
    	content +="bitmapcachepersistenable:i:"+((this.precache_bitmaps ? "1" : "0"))+"\r\n";
    	
    	if (routingToken != null && routingToken.length > 0) {
    		// Written in mixed case. The reader lowercases keys, so it still matches.
    		content += "LoadBalanceInfo:s:"+new String(routingToken)+"\r\n";
		}
    	
    	if (devices != null && devices.length > 0) {
    		String rpath= "";
    		for (int i = 0; i < devices.length; i++) {
    			// Only DeviceInfo entries have a path to write. Each path is followed by ';', and
    			// the drivestoredirect line is written even if no entry qualified.
    			if (devices[i] instanceof DeviceInfo) {
    				DeviceInfo dinfo = (DeviceInfo) devices[i];
    				rpath += dinfo.getDevicePath() + ";";
				}
			}
    		content += "drivestoredirect:s:"+rpath+"\r\n";
		}
    	
    	
    	if (msGatewayHostName != null) {
			content += "gatewayhostname:s:"+msGatewayHostName+"\r\n";
		}
    	
    	content += "redirectsmartcards:i:"+(mapSmartCard ? "1" : "0")+"\r\n";
    	// Encoded as UTF-16LE, this character becomes the bytes FF FE that initRdpconfig looks
    	// for.
    	writer.write("\uFEFF");
    	writer.write(content);
    	writer.close();
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
    
    public boolean isHyperV() {
    	// Any vmid longer than 10 characters counts.
    	if (this.vmid != null && this.vmid.length()> 10) {
    		return true;
		}
    	return false;
    }
    
    public boolean isHyperVEnhacedMode() {
    	// The marker must appear after position 0. A vmid that starts with it returns false.
    	if (this.vmid != null && this.vmid.indexOf("EnhancedMode=1") > 0) {
    		return true;
		}
    	return false;
    }
    
   /**
    * Compares two strings where either may be null. When both are null, the identity check returns
    * true.
    */
   private final boolean _equals(String src, String dest) {
	   if (src == dest) {
		return true;
	   }
	   if (src != null) {
		   return src.equals(dest);
	   }else if (dest != null) {
		return dest.equals(src);
	   }
	   return true;
   }
   
   @Override
   public boolean equals(Object obj) {
	   if (this == obj) {
		return true;
	   }
	   if (!(obj instanceof RdpConfig))
		return false;
	   
	   RdpConfig destConfig = (RdpConfig) obj;
	   // Two configs match on server, port, username and domain, so configs that differ only in
	   // password or other settings are equal.
	   if (_equals(server, destConfig.server) && port == destConfig.port && _equals(username, destConfig.username) && _equals(domain, destConfig.domain)) {
		return true;
	   }
	   return false;
   }
   
   /**
    * Hashes the joined text of server, port, username, password and domain. StringBuilder adds a
    * null field as the text "null".
    */
   public int getHashCode() {
	   StringBuilder buf = new StringBuilder();
	   buf.append(server);
	   buf.append(port);
	   buf.append(username);
	   buf.append(password);
	   buf.append(domain);
	   return buf.toString().hashCode();
   }
   
   /**
    * A null value counts as true. Text other than true, auto or false is read as an int, so "2"
    * gives 2, and non-numeric text throws NumberFormatException.
    */
   public static int parseCredSSPValue(String value) {
	   if (value == null)
		return CREDSSP_TRUE;
	   if ("true".equals(value))
		return CREDSSP_TRUE;
	   else if ("auto".equals(value)) 
		return CREDSSP_AUTO;
	   else if ("false".equals(value))
		return CREDSSP_FALSE;
	   else
		return Integer.parseInt(value);
   }
   
   public void parseDomain(){
	    // Runs only when no domain is set. "CORP\alice" becomes domain "CORP" and username
	    // "alice". A name that starts with the backslash (index 0) is left unchanged.
	    if ((domain == null || domain.length() == 0) && username != null) {
	    	String userName = username;
	    	int sepIndex = userName.indexOf("\\");
	    	if (sepIndex > 0) {
	    		domain = userName.substring(0, sepIndex);
	    		this.username = userName.substring(sepIndex + 1);
	    	}
	    }
   }
   
   @Override
   public String toString() {
	   // Only server, user and domain are shown. The password is not included.
	   return "server: "+server+" user: "+username+" domain: "+domain;
   }
}
