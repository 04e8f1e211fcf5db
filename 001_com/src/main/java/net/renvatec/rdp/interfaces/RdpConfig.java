package net.renvatec.rdp.interfaces;

import com.privitra.RtfElement;
import com.privitra.gateway.SessionConfig;
import com.privitra.ChannelHandler;
import com.privitra.ChannelDispatcher;
import com.privitra.PerformanceFlags;
import com.privitra.RemoteAssistance;
import com.privitra.ConnectionFlags;
import com.privitra.ClientCapability;
import com.privitra.RdpEventHandler;
import com.privitra.MessageChannelReceiver;
import com.privitra.RedirectionInfo;
import com.privitra.tools.NumberUtil;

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
import java.util.concurrent.atomic.AtomicBoolean;

import net.renvatec.mcs.AbstractDevice;
import net.renvatec.mcs.DeviceInfo;

public class RdpConfig extends SessionConfig implements Cloneable {

	// this value is used to describe what should happen to remote sounds. the
	// three possibilites are:
	public static final int BRING_SOUND_TO_LOCAL = 0; // This will bring the
														// sound to the local
														// computer
	public static final int DO_NOT_PLAY_SOUND = 1; // This will not play any
													// sounds
	public static final int LEAVE_SOUND = 2; // This will leave sound on the
												// server

	public final static String[] RDP_TLS_V1 = { "SSL_RSA_WITH_RC4_128_SHA" };
	/************* All configuration properties from the rdpfile goes here *****/

	/**
	 * This is the character-set used in .rdp files.
	 */
	private static final String FILE_ENCODING = "UTF-16LE";

	/**
	 * Both layout fields start at 0x0409, and nothing in this class changes either of them.
	 */
	public long keylayout = 0x0409;
	public long _keylayout = 0x0409;
	public int subKeylayout;

	public String password = "";
	public String hostname = "";
	public String hostaddress = "";
	public byte[] hardwareId;

	public String command = "";
	public String directory = "";
	public boolean built_in_licence = false;
	public boolean load_licence = false;
	public boolean save_licence = false;
	public String licence_path = "./";

	public int server_bpp = 16;
	public boolean touchRemoting;

	public boolean randomIP;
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
	public int playSound = RdpConfig.DO_NOT_PLAY_SOUND;
	/**
	 * This value is only the field default. initRdpconfig(InputStream) replaces it with BASE_FLAGS
	 * before reading, so a parsed file ends up with only the extras its own lines enable.
	 */
	public static final int DEFAULT_PERFORMANCE_FLAGS = PerformanceFlags.BASE_FLAGS | PerformanceFlags.CURSOR_SETTINGS
			| PerformanceFlags.FULL_WINDOW_DRAG | PerformanceFlags.MENU_ANIMATIONS | PerformanceFlags.THEMES
			| PerformanceFlags.WALLPAPER | PerformanceFlags.FONT_SMOOTHING;

	/**
	 * The "disable ..." and "allow ..." keys in importKeyValue only OR bits into this field and
	 * never clear them. saveConfigFile writes each bit back out, inverted for the "disable" keys.
	 */
	public int performanceflags = DEFAULT_PERFORMANCE_FLAGS;
	public boolean save_graphics = false;

	public boolean licence = true;

	public ChannelDispatcher rdp = null;

	/** * Keyboard type for Keyboard Info Packet * */
	public int keyboard_type = 4;
	/** * Keyboard sub-type for Keyboard Info Packet * */
	public int keyboard_subtype = 0;
	/** * Function keys for Keyboard Info Packet * */
	public int keyboard_functionkeys = 12;

	public boolean isConnected = false;

	public RtfElement playerFactory;

	public byte[] routingToken;
	
	public int selectedProtocol = -1;
	public boolean compression = true;
	public boolean useMessageAnalyzer = false;
	public String realmKDC;
	public int bufferSize = 6;
	public boolean audioRecord = false;
	public boolean legacyMode = false;
	public boolean decompressingRDP61 = false;
	
	public boolean isRail = false;
	public String remoteProgram;
	public String remoteWorkDir;
	public String remoteArgs;
	public boolean mapPrinter;
	public boolean mapSmartCard;
	public int sessionId = 0;
	public SessionInfo session;

	public AbstractDevice[] devices;
	public String rdpfilename;
	public ChannelHandler fileCallback;
	public RdpEventHandler dataProcessor;
	public int waWidth;
	public int dpWidth;
	public int waHeight;
	public int dpHeight;
	public String timZone;
	public String timeZoneName;
	public long time;
	
	public boolean fips = false;
	public String printer;
	public String printerDriver;
	public int soundPref;
	public String vmid = null;
	public ConnectionFlags serverCapability = new ConnectionFlags();
	public ClientCapability clientCapability = new ClientCapability();
	public RedirectionInfo redirect;
	public RemoteAssistance assistance;
	public boolean audioStream;
	/**
	 * The codec constants are bit flags, so CODEC_ALL is 0x01 | 0x02 = 0x03, and bitmapCodecs = 0
	 * selects neither.
	 */
	public final static int CODEC_NSCODEC = 0x01;
	public final static int CODEC_REMOTEFX = 0x02;
	public final static int CODEC_ALL = CODEC_NSCODEC | CODEC_REMOTEFX;
	public int bitmapCodecs = 0;

	public static final int CONNECTION_TYPE_MODEM = 1;
	public static final int CONNECTION_TYPE_BROADBAND_LOW = 2;
	public static final int CONNECTION_TYPE_SATELLITE = 3;
	public static final int CONNECTION_TYPE_BROADBAND_HIGH = 4;
	public static final int CONNECTION_TYPE_WAN = 5;
	public static final int CONNECTION_TYPE_LAN = 6;
	public static final int CONNECTION_TYPE_AUTODETECT = 7;
	/**
	 * importKeyValue maps a parsed "connection type" of 7 (autodetect) to this WAN default, so
	 * connectType never holds 7 after parsing.
	 */
	public int connectType = CONNECTION_TYPE_WAN;

	public boolean offscreenBitmap = false;
	
	public boolean supportGFX = false;

	public String msGatewayHostName;

	public boolean passwordIsPin;

	public int minWidth;

	public int minHeight;
	
	public boolean copyTextOnly;
	public boolean copyToLocal = true;
	public boolean copyToRemote = true;
	public int diskAction = 7;
	
	public AtomicBoolean autoDetectOn = new AtomicBoolean(false);
	public int autoDetectCounter = 0;
	public boolean mapCamera;
	public boolean mapUSB;
	
	public String[] cipherSuites;

	public MessageChannelReceiver msgChannelReceiver;
	/*****************************************************************************/

	public RdpConfig() {
		// This default applies unless a "server port" or "full address" line overrides it. Both
		// file constructors run this one first.
		this.port = 3389;
	}

	public RdpConfig(String rdpfilename) throws IOException {
		this(new File(rdpfilename));
	}

	public RdpConfig(File rdpfile) throws IOException {
		this();
		// The absolute path is stored before parsing, so it is set even if initRdpconfig throws
		// partway.
		this.rdpfilename = rdpfile.getAbsolutePath();
		initRdpconfig(rdpfile);
	}

	public void initRdpconfig(File rdpfile) throws IOException {
		// The stream opened here is closed by the stream overload once reading completes normally.
		initRdpconfig(new FileInputStream(rdpfile));
	}

	public void initRdpconfig(InputStream fin) throws IOException {
		// The mark of 2 bytes allows re-reading the first two bytes when they are not the UTF-16LE
		// byte order mark FF FE. In that case the bytes are handed back and decoded with the
		// platform default charset. Because of short-circuiting, the second byte is read only when
		// the first is 0xFF.
		BufferedInputStream bin = (fin instanceof BufferedInputStream) ? (BufferedInputStream) fin : new BufferedInputStream(
				fin);
		bin.mark(2);
		boolean is_utf16 = bin.read() == 0xFF && bin.read() == 0xFE;
		if (!is_utf16) {
			bin.reset();
		}

		InputStreamReader filereader = is_utf16 ? new InputStreamReader(bin, FILE_ENCODING) : new InputStreamReader(bin);
		BufferedReader reader = new BufferedReader(filereader);
		// Flags are reset before any line is applied, so the file's "disable"/"allow" keys build
		// them up from BASE_FLAGS alone.
		performanceflags = PerformanceFlags.BASE_FLAGS;
		for (String line; (line = reader.readLine()) != null;) {
			processLine(line);
		}
		reader.close();
		bin.close();
		parseDomain();
	}

	private void processLine(String line) {
		String s = line.trim();
		if (s.length() <= 0)
			return;
		// A key must be non-empty, so a line starting with ':' is skipped. The first colon splits
		// off the key, and the value may itself contain colons.
		int idx = s.indexOf(':');
		if (idx <= 0)
			return;
		// Expected form is "key:type:value"
		if (idx + 2 >= s.length() || s.charAt(idx + 2) != ':')
			return;
		String key = s.substring(0, idx).trim();
		// For "session bpp:i:32", idx is 11 and charAt(13) is ':', which gives key "session bpp"
		// and value "32". The type letter between the colons is never checked, so "i" and "s" are
		// treated alike.
		String value = s.substring(idx + 3).trim(); // Trailing space is
													// trimmed

		if (key.length() <= 0 || value.length() <= 0)
			return;

		importKeyValue(key, value);
	}

	public void initRdpconfig(String rdpfiledescription) {
		// Only CRLF separates lines here. Unlike the stream overload, performanceflags is not
		// reset, so flag bits from the current value stay and lines only add to them.
		String lines[] = rdpfiledescription.split("\r\n");
		for (String line : lines) {
			processLine(line);
		}
		parseDomain();
	}

	/**
	 * Trimmed (key, value) are imported to rdpconfig. If value is "", no nothing. If key is
	 * unknown, do nothing
	 * @param key
	 * @param value
	 */
	private final void importKeyValue(String key, String value) {
		// Only the key is lowercased, so keys match case-insensitively (saveConfigFile's
		// "LoadBalanceInfo" matches "loadbalanceinfo"). Values are compared as written, so a
		// boolean must be exactly "1" to count as true.
		String lowerKey = key.toLowerCase();
		// Integer parse
		if ("server port".equals(lowerKey)) {
			// If NumberUtil.parseInt throws NumberFormatException, it is swallowed here and the
			// port keeps its prior value. With no return, control falls through to the remaining
			// checks, none of which match this key.
			try {
				this.port = NumberUtil.parseInt(value);
			} catch (NumberFormatException e) {
			}
		}
		if (lowerKey.equals("session bpp")) {
			// Unlike the two port parses, this and the other integer keys do not catch a
			// NumberFormatException from NumberUtil.parseInt.
			this.server_bpp = NumberUtil.parseInt(value);
			return;
		}
		if (lowerKey.equals("desktopwidth")) {
			this.width = NumberUtil.parseInt(value);
			return;
		}
		if (lowerKey.equals("desktopheight")) {
			this.height = NumberUtil.parseInt(value);
			return;
		}
		if (lowerKey.equals("redirectclipboard")) {
			this.mapClipboard = "1".equals(value);
			return;
		}
		
		if (lowerKey.equals("remote audio recording")
				|| lowerKey.equals("audiocapturemode")) {
			this.audioRecord = "1".equals(value);
			return;
		}
		// Handle the available address format one by one.
		if (lowerKey.equals("full address")) {
			// "host:3390" gives server "host" and port 3390, while a bare "host" leaves the port
			// unchanged. Whichever of this key and "server port" comes later in the file sets the
			// port.
			String[] tuple = value.split(":");
			this.server = tuple[0];
			if (tuple.length > 1) {
				try {
					this.port = NumberUtil.parseInt(tuple[1]);
				} catch (NumberFormatException e) {
				}
			}
			return;
		}
		if (lowerKey.equals("username")) {
			this.username = value;
			return;
		}
		if (lowerKey.equals("username")) {
			this.username = value;
			return;
		}
		if (lowerKey.equals("pwd")) {
			this.password = value;
			return;
		}
		if (lowerKey.equals("domain")) {
			this.domain = value;
			return;
		}
		if (lowerKey.equals("connect to console")) {
			this.useConsole = "1".equals(value);
			return;
		}
		if (lowerKey.equals("audiomode")) {
			// The number is stored as is, without checking that it is one of the three sound
			// constants.
			this.playSound = NumberUtil.parseInt(value);
			return;
		}
		if (lowerKey.equals("alternate shell")) {
			// Together with the remoteapplicationprogram branch below, a non-empty remote program
			// always leaves command empty, whichever of the two lines comes first.
			if (this.remoteProgram == null || this.remoteProgram.length() == 0)
				this.command = value;
			return;
		}
		if (lowerKey.equals("shell working directory")) {
			this.directory = value;
			this.remoteWorkDir = value;
			return;
		}
		if ("remoteapplicationmode".equals(lowerKey)) {
			this.isRail = "1".equals(value);
			return;
		}
		if ("remoteapplicationprogram".equals(lowerKey)) {
			this.remoteProgram = value;
			if (value != null && value.length() > 0)
				this.command = "";
			return;
		}
		if ("remoteapplicationcmdline".equals(lowerKey)) {
			// With no return, later checks still run, though none of them match this key.
			this.remoteArgs = value;
		}

		if ("disable cursor setting".equals(lowerKey)) {
			// Only "0" turns the feature on. Any other value leaves the bit as it was, which after
			// the stream reset means off.
			if ("0".equals(value))
				this.performanceflags |= PerformanceFlags.CURSOR_SETTINGS;
			return;
		}
		if ("disable full window drag".equals(lowerKey)) {
			if ("0".equals(value))
				this.performanceflags |= PerformanceFlags.FULL_WINDOW_DRAG;
			return;
		}
		if ("disable menu anims".equals(lowerKey)) {
			if ("0".equals(value))
				this.performanceflags |= PerformanceFlags.MENU_ANIMATIONS;
			return;
		}
		if ("disable themes".equals(lowerKey)) {
			if ("0".equals(value))
				this.performanceflags |= PerformanceFlags.THEMES;
			return;
		}
		if ("disable wallpaper".equals(lowerKey)) {
			if ("0".equals(value))
				this.performanceflags |= PerformanceFlags.WALLPAPER;
			return;
		}
		if ("allow font smoothing".equals(lowerKey)) {
			if ("1".equals(value))
				this.performanceflags |= PerformanceFlags.FONT_SMOOTHING;
			return;
		}
		if ("allow desktop composition".equals(lowerKey)) {
			if ("1".equals(value))
				this.performanceflags |= PerformanceFlags.DESKTOP_COMPOSITION;
			return;
		}
		if ("bitmapcachepersistenable".equals(lowerKey)) {
			// Only "1" changes the field, and a "0" never sets it back to false.
			if ("1".equals(value))
				this.precache_bitmaps = true;
			return;
		}
		if ("redirectprinters".equals(lowerKey)) {
			this.mapPrinter = "1".equals(value);
		}
		if ("redirectdrives".equals(lowerKey)) {
			this.mapDisk = "1".equals(value);
		}
		if ("loadbalanceinfo".equals(lowerKey) && value.length() > 0) {
			// The token bytes come from the platform default charset, and saveConfigFile turns
			// them back into text with the same charset.
			this.routingToken = value.getBytes();
		}
		if ("connection type".equals(lowerKey)) {
			this.connectType = NumberUtil.parseInt(value);
			// For example, a file value of 7 ends up as 5.
			if (this.connectType == CONNECTION_TYPE_AUTODETECT)
				this.connectType = CONNECTION_TYPE_WAN;
		}
		if ("gatewayhostname".equals(lowerKey)) {
			this.msGatewayHostName = value;
		}
		if ("redirectsmartcards".equals(lowerKey)) {
			this.mapSmartCard = "1".equals(value);
		}
	}

	/**
	 * Write the configuration file to file. Password is not saved unless savePasswd.
	 * @param file
	 * @param savePasswd
	 * @throws IOException
	 */
	public void saveConfigFile(File file, boolean savePasswd) throws IOException {
		String content = "";
		// The output is UTF-16LE written through OutputStreamWriter, which emits no byte order
		// mark, so one is written first for initRdpconfig to detect the UTF-16 encoding.
		BufferedWriter fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), FILE_ENCODING));
		// The whole file is built in memory and written once. A null username or domain is written
		// empty, other null string fields come out as the text "null", and the password is blank
		// unless savePasswd is set.
		content += "full address:i:" + server + ":" + port + "\r\n";
		content += "username:s:" + (username == null ? "" : username) + "\r\n";
		content += "pwd:s:" + (savePasswd ? password : "") + "\r\n";
		content += "domain:s:" + (domain == null ? "" : domain) + "\r\n";
		content += "connect to console:i:" + (useConsole ? "1" : "0") + "\r\n";

		content += "desktopwidth:i:" + width + "\r\n";
		content += "desktopheight:i:" + height + "\r\n";
		content += "session bpp:i:" + server_bpp + "\r\n";
		content += "audiomode:i:" + playSound + "\r\n";

		content += "alternate shell:s:" + command + "\r\n";
		content += "shell working directory:s:" + directory + "\r\n";
		content += "redirectclipboard:i:" + (mapClipboard ? "1" : "0") + "\r\n";
		content += "remote audio recording:i:" + (audioRecord ? "1" : "0") + "\r\n";
		content += "audiocapturemode:i:" + (audioRecord ? "1" : "0") + "\r\n";

		// A set WALLPAPER bit means wallpaper is allowed, so it is saved as "disable
		// wallpaper:i:0". This inverse mapping matches the "0"-enables rule in importKeyValue.
		content += "disable wallpaper:i:" + ((performanceflags & PerformanceFlags.WALLPAPER) == PerformanceFlags.WALLPAPER ? "0" : "1")
				+ "\r\n";
		content += "allow font smoothing:i:" + ((performanceflags & PerformanceFlags.FONT_SMOOTHING) == PerformanceFlags.FONT_SMOOTHING ? "1" : "0")
				+ "\r\n";
		content += "allow desktop composition:i:"
				+ ((performanceflags & PerformanceFlags.DESKTOP_COMPOSITION) == PerformanceFlags.DESKTOP_COMPOSITION ? "1" : "0") + "\r\n";
		content += "disable full window drag:i:" + ((performanceflags & PerformanceFlags.FULL_WINDOW_DRAG) == PerformanceFlags.FULL_WINDOW_DRAG ? "0" : "1")
				+ "\r\n";
		content += "disable menu anims:i:" + ((performanceflags & PerformanceFlags.MENU_ANIMATIONS) == PerformanceFlags.MENU_ANIMATIONS ? "0" : "1")
				+ "\r\n";
		content += "disable themes:i:" + ((performanceflags & PerformanceFlags.THEMES) == PerformanceFlags.THEMES ? "0" : "1")
				+ "\r\n";
		content += "disable cursor setting:i:" + ((performanceflags & PerformanceFlags.CURSOR_SETTINGS) == PerformanceFlags.CURSOR_SETTINGS ? "0" : "1")
				+ "\r\n";
		content += "bitmapcachepersistenable:i:" + (this.precache_bitmaps ? "1" : "0") + "\r\n";

		// The key's capitalization does not matter on reading, because importKeyValue lowercases
		// keys.
		if (this.routingToken != null && this.routingToken.length > 0)
			content += "LoadBalanceInfo:s:" + new String(this.routingToken) + "\r\n";

		// Device paths are saved to the drivestoredirect setting
		if (devices != null && devices.length > 0) {
			String drivestoredirect = "";
			// Only DeviceInfo entries contribute. Each path is followed by ';', so two drives give
			// "C:\;D:\;", and a list with no DeviceInfo still writes an empty drivestoredirect
			// line.
			for (int i = 0; i < devices.length; i++) {
				if (devices[i] instanceof DeviceInfo) {
					DeviceInfo dev = (DeviceInfo) devices[i];
					drivestoredirect += dev.getDevicePath() + ";";
				}
			}
			content += "drivestoredirect:s:" + drivestoredirect + "\r\n";
		}
		if (msGatewayHostName != null)
			content += "gatewayhostname:s:" + msGatewayHostName + "\r\n";
		content += "redirectsmartcards:i:" + (mapSmartCard ? "1" : "0") + "\r\n";

		fw.write("\uFEFF");
		fw.write(content);

		fw.close();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The copy is whatever super.clone() produces. No field is duplicated here.
		return super.clone();
	}

	/**
	 * Test if rdp connection is for Hyper-V
	 * @return
	 */
	public boolean isHyperV() {
		// Only length is tested, so any vmid longer than 10 characters counts as Hyper-V, whatever
		// its content.
		if (vmid == null)
			return false;
		//Just by length
		if (vmid.length() > 10)
			return true;
		return false;
	}

	public boolean isHyperVEnhacedMode() {
		if (vmid == null)
			return false;
		String cookie = "EnhancedMode=1";
		// The test is > 0, so the cookie must come after at least one character. For example,
		// "abc;EnhancedMode=1" gives index 4 and returns true, but a vmid that begins with the
		// cookie returns false.
		if (vmid.indexOf(cookie) > 0)
			return true;
		return false;
	}

	
	private final boolean _equals(String val1, String val2){
		// The reference check also covers two nulls, which are equal. A null against a non-null
		// value compares as unequal.
		if (val1 == val2)
			return true;
		if (val1 != null)
			return val1.equals(val2);
		if (val2 != null)
			return val2.equals(val1);
		return true;
	}

	/**
	 * Rdpconfig is equal to other if server, port, username, domain are equal
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (!(other instanceof RdpConfig))
			return false;
		RdpConfig config = (RdpConfig) other;
		// Password and all other fields are ignored, so two configs that differ only in password
		// or screen size are equal.
		if (_equals(server, config.server)
				&& port == config.port && _equals(username, config.username)
				&& _equals(domain, config.domain))
			return true;
		return false;
	}

	public int getHashCode() {
		// This is a separate method and does not override hashCode. It also mixes in password,
		// which equals ignores, so configs equal by equals can give different values. A null field
		// is appended as the text "null".
		StringBuilder str = new StringBuilder();
		str.append(server);
		str.append(port);
		str.append(username);
		str.append(password);
		str.append(domain);
		return str.toString().hashCode();
	}
	
	public void parseDomain(){
		// A domain that is already set wins, and the username is then kept unchanged even if it
		// contains a backslash.
		if (domain !=null && domain.length()>0)	//Domain had been set
			return;
		if (this.username != null){
			String name = this.username;
			// The split happens at the first backslash: "CORP\alice" gives domain "CORP" and
			// username "alice". The test k > 0 leaves a name that starts with a backslash, such as
			// "\alice", untouched.
			int k = name.indexOf("\\");
			if (k>0){
				domain  = name.substring(0,k);
				this.username = name.substring(k+1);
			}
		}
	}

	@Override
	public String toString() {
		// The password is left out, so the string can be logged or shown without revealing it.
		return "server: " + server + " user: " + username + " domain: " + domain;
	}
	
	public boolean isRDP8(){
		// The server's negotiation response flags the graphics pipeline of RDP 8.
		return serverCapability.gfxProtocolSupported;
	}
}
