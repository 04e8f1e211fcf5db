/*
 * Builds HTTP/1.1 responses and writes them onto an HttpOutStream, either for a file on disk or
 * for a byte array held in memory. A file path that is a directory is first replaced by a default
 * page. Each response follows the same order: the status line, fixed headers (Date, Server,
 * policy, Connection: close), then headers for the content, echoed and authentication cookies, any
 * configured extra headers, a blank line, and finally the body unless the request is HEAD. Static
 * state is shared by every call: the extension-to-MIME map (filled at class load and by
 * addMimeTypes), the extra header bytes and the origin header line (both set by setExtraHeaders),
 * and the defaultPages array. Changes to that state take effect for every response written
 * afterwards. Conditional requests can get a 304 with no body, and missing content gets a 404 with
 * a short plain-text body.
 */
package com.privitra.http;

import com.privitra.AbstractProtocol;
import com.privitra.http.handler.HttpResponse;
import com.privitra.protocol.HttpHeader;
import com.privitra.tools.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.MappedByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Writes HTTP responses for files and byte arrays: status line, Date, Server, Last-Modified, Content-Length,
 * Content-Type, Set-Cookie, Access-Control-Allow-Origin and Connection headers, followed by the content.
 */
public class Response {

	/**
	 * Logs If-Modified-Since dates that fail to parse (WARNING) and failures while building the
	 * authentication cookie (SEVERE); neither failure stops the response.
	 */
	private final static Logger logger = Logger.getLogger(Response.class.getName());

	/**
	 * Body of every 404 written here; its length, 9, is also what the 404 branches write as
	 * Content-Length, so the two must change together.
	 */
	public static final byte[] NOT_FOUND = new byte[]{'N', 'o', 't', ' ', 'F', 'o', 'u', 'n', 'd'};
	/**
	 * Maps a status code to its reason phrase. In this class only 200, 304 and 404 are read, and
	 * only to build the prebuilt status lines below.
	 */
	public static final Hashtable<Integer, String> STATUS_TBL = new Hashtable<>();
	static {
		// This block must stay above the fields that read STATUS_TBL, because Java runs static
		// initializers in textual order; if it ran later, get(404) would return null and the
		// status line would read "404 null".
		STATUS_TBL.put(Integer.valueOf(100), "Continue");
		STATUS_TBL.put(Integer.valueOf(101), "Switching Protocols");
		STATUS_TBL.put(Integer.valueOf(200), "OK");
		STATUS_TBL.put(Integer.valueOf(201), "Created");
		STATUS_TBL.put(Integer.valueOf(202), "Accepted");
		STATUS_TBL.put(Integer.valueOf(203), "Non-Authoritative Information");
		STATUS_TBL.put(Integer.valueOf(204), "No Content");
		STATUS_TBL.put(Integer.valueOf(205), "Reset Content");
		STATUS_TBL.put(Integer.valueOf(206), "Partial Content");
		STATUS_TBL.put(Integer.valueOf(300), "Multiple Choices");
		STATUS_TBL.put(Integer.valueOf(301), "Moved Permanently");
		STATUS_TBL.put(Integer.valueOf(302), "Found");
		STATUS_TBL.put(Integer.valueOf(303), "See Other");
		STATUS_TBL.put(Integer.valueOf(304), "Not Modified");
		STATUS_TBL.put(Integer.valueOf(305), "Use Proxy");
		STATUS_TBL.put(Integer.valueOf(307), "Temporary Redirect");
		STATUS_TBL.put(Integer.valueOf(400), "Bad Request");
		STATUS_TBL.put(Integer.valueOf(401), "Unauthorized");
		STATUS_TBL.put(Integer.valueOf(402), "Payment Required");
		STATUS_TBL.put(Integer.valueOf(403), "Forbidden");
		STATUS_TBL.put(Integer.valueOf(404), "Not Found");
		STATUS_TBL.put(Integer.valueOf(405), "Method Not Allowed");
		STATUS_TBL.put(Integer.valueOf(406), "Not Acceptable");
		STATUS_TBL.put(Integer.valueOf(407), "Proxy Authentication Required");
		STATUS_TBL.put(Integer.valueOf(408), "Request Time-out");
		STATUS_TBL.put(Integer.valueOf(409), "Conflict");
		STATUS_TBL.put(Integer.valueOf(410), "Gone");
		STATUS_TBL.put(Integer.valueOf(411), "Length Required");
		STATUS_TBL.put(Integer.valueOf(412), "Precondition Failed");
		STATUS_TBL.put(Integer.valueOf(413), "Request Entity Too Large");
		STATUS_TBL.put(Integer.valueOf(414), "Request-URI Too Large");
		STATUS_TBL.put(Integer.valueOf(415), "Unsupported Media Type");
		STATUS_TBL.put(Integer.valueOf(416), "Requested range not satisfiable");
		STATUS_TBL.put(Integer.valueOf(417), "Expectation Failed");
		STATUS_TBL.put(Integer.valueOf(500), "Internal Server Error");
		STATUS_TBL.put(Integer.valueOf(501), "Not Implemented");
		STATUS_TBL.put(Integer.valueOf(502), "Bad Gateway");
		STATUS_TBL.put(Integer.valueOf(503), "Service Unavailable");
		STATUS_TBL.put(Integer.valueOf(504), "Gateway Time-out");
		STATUS_TBL.put(Integer.valueOf(505), "HTTP Version not supported");
	}

	/**
	 * The default pages to use when the path is a directory.
	 */
	public static String[] defaultPages;
	/**
	 * Null means no extra headers. When set, the bytes always end in CRLF and are written just
	 * before the blank line that ends each header block, including in 304 replies.
	 */
	private static byte[] extraHeaders;
	/**
	 * Keys are extensions without the dot and values are MIME types; a later put for the same key
	 * replaces the earlier value. getContentType looks keys up by the lowercased extension.
	 */
	private static Map<String, String> map = new HashMap<>();
	/**
	 * Fallback for unknown or missing extensions; in the file path of toStream this type also
	 * triggers a Content-Disposition attachment header.
	 */
	private static final String CONTENT_APP_STREAM = "application/octet-stream";
	/**
	 * Status line prefix with its trailing space; one of the prebuilt code lines (200, 304 or 404)
	 * always follows it to complete the line.
	 */
	public static final byte[] HTTP1_1 = StringUtil.toAsciiBytes("HTTP/1.1 ");
	/**
	 * Resolves to "404 Not Found\r\n" because the status table is filled above; the 304 and 200
	 * lines are built the same way.
	 */
	private static final byte[] HTTP_NOT_FOUND_LN = StringUtil.toAsciiBytes(new StringBuilder("404 ").append(STATUS_TBL.get(Integer.valueOf(404))).append("\r\n").toString());
	private static final byte[] HTTP_NOT_MODIFIED_LN = StringUtil.toAsciiBytes(new StringBuilder("304 ").append(STATUS_TBL.get(Integer.valueOf(304))).append("\r\n").toString());

	/**
	 * Written into every response this class sends, so the client expects the connection to end
	 * after each body.
	 */
	public static final byte[] CONNECTION_COLSE_LN = StringUtil.toAsciiBytes("Connection: close\r\n");
	/**
	 * Carries no line ending; each use is followed by writeln of the formatted current time, which
	 * finishes the line.
	 */
	private static final byte[] DATE = StringUtil.toAsciiBytes("Date: ");
	public static final byte[] HTTP_OK_LN = StringUtil.toAsciiBytes(new StringBuilder("200 ").append(STATUS_TBL.get(Integer.valueOf(200))).append("\r\n").toString());
	private static final byte[] LAST_MODIFIED = StringUtil.toAsciiBytes("Last-Modified: ");
	/**
	 * Each response sends the whole body, so range requests are declined outright.
	 */
	public static final byte[] ACCEPT_RANGE_LN = StringUtil.toAsciiBytes("Accept-Ranges: none\r\n");
	public static final byte[] CONTENT_LENGTH = StringUtil.toAsciiBytes("Content-Length: ");
	public static final byte[] CONTENT_TYPE = StringUtil.toAsciiBytes("Content-Type: ");
	/**
	 * Finishes a Content-Type line for text types, e.g. "Content-Type: text/html" plus this gives
	 * "text/html; charset=UTF-8".
	 */
	public static final byte[] CHARSET_UTF8_LN = StringUtil.toAsciiBytes("; charset=UTF-8\r\n");
	/**
	 * Opens the quoted filename; QUOTE_LN below closes the quote and ends the line, and the file
	 * name is written between the two.
	 */
	public static final byte[] CONTENT_DISPOS = StringUtil.toAsciiBytes("Content-Disposition: attachment; filename=\"");
	public static final byte[] QUOTE_LN = StringUtil.toAsciiBytes("\"\r\n");
	/**
	 * Not final: setExtraHeaders replaces it with an empty array when the configured extra headers
	 * carry their own Access-Control-Allow-Origin, so a response never carries both origin
	 * headers.
	 */
	public static byte[] ACCESS_ORIGINON_LN = StringUtil.toAsciiBytes("Access-Control-Allow-Origin: *\r\nAccess-Control-Allow-Credentials: true\r\n");
	
	/**
	 * Includes the colon, so only a real header line counts as a match inside the extra headers,
	 * not just the header name appearing in some value.
	 */
	public static final String ACCESS_ORIGINON = "Access-Control-Allow-Origin:";
	public static final byte[] CACHE_CONTROL_LN = StringUtil.toAsciiBytes("Cache-Control: no-cache\r\n");
	/**
	 * Prefix used to copy the request's Cookie value back out as a header of the response.
	 */
	public static final byte[] COOKIE = StringUtil.toAsciiBytes("Cookie: ");
	public static final byte[] SERVER_LN = StringUtil.toAsciiBytes("Server: Spark\r\n");
	public static final byte[] FEATURE_POLICY_LN = StringUtil.toAsciiBytes("Feature-Policy: usb *\r\n");
	public static final byte[] PERMISSIONS_POLICY_LN = StringUtil.toAsciiBytes("Permissions-Policy: usb *\r\n");
	
	/**
	 * Both cache lines are written only for byte-array content that was found; file responses
	 * never get them.
	 */
	private static final byte[] MAX_AGE = StringUtil.toAsciiBytes("max-age: 2629000\r\n");
	private static final byte[] CACHE_CONTROL = StringUtil.toAsciiBytes("Cache-control: public\r\n");
	public static final byte[] TRANSFER_ENCODING_CHUNKED = StringUtil.toAsciiBytes("Transfer-Encoding: chunked\r\n");

	/**
	 * 0x10000 = 65536 bytes, the upper bound of the read buffer used when streaming a file without
	 * memory mapping.
	 */
	private static final int READ_BUFFER_SIZE = 0x10000;
	/**
	 * Captured once at class load; every byte-array response reports this as Last-Modified, so
	 * they all share one date for the life of the process.
	 */
	public static final long LAST_MODIFIED_TIME = System.currentTimeMillis();

	static {
		// Parsed at class init by addMimeTypes using the "ext:type;" format. The map field is
		// initialized earlier in textual order, so it already exists when this block runs.
		addMimeTypes("123:application/vnd.lotus-1-2-3;" + "3dml:text/vnd.in3d.3dml;" + "3g2:video/3gpp2;" + "3gp:video/3gpp;"
				+ "7z:application/x-7z-compressed;" + "aab:application/x-authorware-bin;" + "aac:audio/x-aac;"
				+ "aam:application/x-authorware-map;" + "aas:application/x-authorware-seg;" + "abs:audio/x-mpeg;"
				+ "abw:application/x-abiword;" + "ac:application/pkix-attr-cert;" + "acc:application/vnd.americandynamics.acc;"
				+ "ace:application/x-ace-compressed;" + "acu:application/vnd.acucobol;" + "acutc:application/vnd.acucorp;"
				+ "adp:audio/adpcm;" + "aep:application/vnd.audiograph;" + "afm:application/x-font-type1;"
				+ "afp:application/vnd.ibm.modcap;" + "ahead:application/vnd.ahead.space;" + "ai:application/postscript;"
				+ "aif:audio/x-aiff;" + "aifc:audio/x-aiff;" + "aiff:audio/x-aiff;" + "aim:application/x-aim;"
				+ "air:application/vnd.adobe.air-application-installer-package+zip;" + "ait:application/vnd.dvb.ait;"
				+ "ami:application/vnd.amiga.ami;" + "anx:application/annodex;"
				+ "apk:application/vnd.android.package-archive;" + "appcache:text/cache-manifest;"
				+ "application:application/x-ms-application;" + "apr:application/vnd.lotus-approach;" + "art:image/x-jg;"
				+ "asc:application/pgp-signature;" + "asf:video/x-ms-asf;" + "asm:text/x-asm;"
				+ "aso:application/vnd.accpac.simply.aso;" + "asx:video/x-ms-asf;" + "atc:application/vnd.acucorp;"
				+ "atom:application/atom+xml;" + "atomcat:application/atomcat+xml;" + "atomsvc:application/atomsvc+xml;"
				+ "atx:application/vnd.antix.game-component;" + "au:audio/basic;" + "avi:video/x-msvideo;"
				+ "avx:video/x-rad-screenplay;" + "aw:application/applixware;" + "axa:audio/annodex;" + "axv:video/annodex;"
				+ "azf:application/vnd.airzip.filesecure.azf;" + "azs:application/vnd.airzip.filesecure.azs;"
				+ "azw:application/vnd.amazon.ebook;" + "bat:application/x-msdownload;" + "bcpio:application/x-bcpio;"
				+ "bdf:application/x-font-bdf;" + "bdm:application/vnd.syncml.dm+wbxml;" + "bed:application/vnd.realvnc.bed;"
				+ "bh2:application/vnd.fujitsu.oasysprs;" + "bin:application/octet-stream;" + "bmi:application/vnd.bmi;"
				+ "bmp:image/bmp;" + "body:text/html;" + "book:application/vnd.framemaker;" 
				+ "box:application/vnd.previewsystems.box;" + "boz:application/x-bzip2;" + "bpk:application/octet-stream;"
				+ "btif:image/prs.btif;" + "bz:application/x-bzip;" + "bz2:application/x-bzip2;" + "c:text/x-c;"
				+ "c11amc:application/vnd.cluetrust.cartomobile-config;" + "c11amz:application/vnd.cluetrust.cartomobile-config-pkg;"
				+ "c4d:application/vnd.clonk.c4group;" + "c4f:application/vnd.clonk.c4group;" + "c4g:application/vnd.clonk.c4group;"
				+ "c4p:application/vnd.clonk.c4group;" + "c4u:application/vnd.clonk.c4group;"
				+ "cab:application/vnd.ms-cab-compressed;" + "car:application/vnd.curl.car;" + "cat:application/vnd.ms-pki.seccat;"
				+ "cc:text/x-c;" + "cct:application/x-director;" + "ccxml:application/ccxml+xml;"
				+ "cdbcmsg:application/vnd.contact.cmsg;" + "cdf:application/x-cdf;"
				+ "cdkey:application/vnd.mediastation.cdkey;" + "cdmia:application/cdmi-capability;"
				+ "cdmic:application/cdmi-container;" + "cdmid:application/cdmi-domain;" + "cdmio:application/cdmi-object;"
				+ "cdmiq:application/cdmi-queue;" + "cdx:chemical/x-cdx;" + "cdxml:application/vnd.chemdraw+xml;"
				+ "cdy:application/vnd.cinderella;" + "cer:application/pkix-cert;" + "cgm:image/cgm;"
				+ "chat:application/x-chat;" + "chm:application/vnd.ms-htmlhelp;" + "chrt:application/vnd.kde.kchart;"
				+ "cif:chemical/x-cif;" + "cii:application/vnd.anser-web-certificate-issue-initiation;"
				+ "cil:application/vnd.ms-artgalry;" + "cla:application/vnd.claymore;" + "class:application/java;"
				+ "clkk:application/vnd.crick.clicker.keyboard;" + "clkp:application/vnd.crick.clicker.palette;"
				+ "clkt:application/vnd.crick.clicker.template;" + "clkw:application/vnd.crick.clicker.wordbank;"
				+ "clkx:application/vnd.crick.clicker;" + "clp:application/x-msclip;"
				+ "cmc:application/vnd.cosmocaller;" + "cmdf:chemical/x-cmdf;" + "cml:chemical/x-cml;"
				+ "cmp:application/vnd.yellowriver-custom-menu;" + "cmx:image/x-cmx;" + "cod:application/vnd.rim.cod;"
				+ "com:application/x-msdownload;" + "conf:text/plain;" + "cpio:application/x-cpio;" + "cpp:text/x-c;"
				+ "cpt:application/mac-compactpro;" + "crd:application/x-mscardfile;" + "crl:application/pkix-crl;"
				+ "crt:application/x-x509-ca-cert;" + "cryptonote:application/vnd.rig.cryptonote;" + "csh:application/x-csh;"
				+ "csml:chemical/x-csml;" + "csp:application/vnd.commonspace;" + "css:text/css;"
				+ "cst:application/x-director;" + "csv:text/csv;" + "cu:application/cu-seeme;" + "curl:text/vnd.curl;"
				+ "cww:application/prs.cww;" + "cxt:application/x-director;" + "cxx:text/x-c;"
				+ "dae:model/vnd.collada+xml;" + "daf:application/vnd.mobius.daf;"
				+ "dataless:application/vnd.fdsn.seed;" + "davmount:application/davmount+xml;"
				+ "dcr:application/x-director;" + "dcurl:text/vnd.curl.dcurl;" + "dd2:application/vnd.oma.dd2+xml;"
				+ "ddd:application/vnd.fujixerox.ddd;" + "deb:application/x-debian-package;" + "def:text/plain;"
				+ "deploy:application/octet-stream;" + "der:application/x-x509-ca-cert;" + "dfac:application/vnd.dreamfactory;"
				+ "dib:image/bmp;" + "dic:text/x-c;" + "dir:application/x-director;" + "dis:application/vnd.mobius.dis;"
				+ "dist:application/octet-stream;" + "distz:application/octet-stream;" + "djv:image/vnd.djvu;"
				+ "djvu:image/vnd.djvu;" + "dll:application/x-msdownload;" + "dmg:application/octet-stream;"
				+ "dms:application/octet-stream;" + "dna:application/vnd.dna;" + "doc:application/msword;"
				+ "docm:application/vnd.ms-word.document.macroenabled.12;"
				+ "docx:application/vnd.openxmlformats-officedocument.wordprocessingml.document;" + "dot:application/msword;"
				+ "dotm:application/vnd.ms-word.template.macroenabled.12;"
				+ "dotx:application/vnd.openxmlformats-officedocument.wordprocessingml.template;"
				+ "dp:application/vnd.osgi.dp;" + "dpg:application/vnd.dpgraph;" + "dra:audio/vnd.dra;"
				+ "dsc:text/prs.lines.tag;" + "dssc:application/dssc+der;" + "dtb:application/x-dtbook+xml;"
				+ "dtd:application/xml-dtd;" + "dts:audio/vnd.dts;" + "dtshd:audio/vnd.dts.hd;"
				+ "dump:application/octet-stream;" + "dv:video/x-dv;" + "dvi:application/x-dvi;" + "dwf:model/vnd.dwf;"
				+ "dwg:image/vnd.dwg;" + "dxf:image/vnd.dxf;" + "dxp:application/vnd.spotfire.dxp;" + "dxr:application/x-director;"
				+ "ecelp4800:audio/vnd.nuera.ecelp4800;" + "ecelp7470:audio/vnd.nuera.ecelp7470;"
				+ "ecelp9600:audio/vnd.nuera.ecelp9600;" + "ecma:application/ecmascript;" + "edm:application/vnd.novadigm.edm;"
				+ "edx:application/vnd.novadigm.edx;" + "efif:application/vnd.picsel;" + "ei6:application/vnd.pg.osasli;"
				+ "elc:application/octet-stream;" + "eml:message/rfc822;" + "emma:application/emma+xml;"
				+ "eol:audio/vnd.digital-winds;" + "eot:application/vnd.ms-fontobject;" + "eps:application/postscript;"
				+ "epub:application/epub+zip;" + "es3:application/vnd.eszigno3+xml;" + "esf:application/vnd.epson.esf;"
				+ "et3:application/vnd.eszigno3+xml;" + "etx:text/x-setext;" + "exe:application/octet-stream;"
				+ "exi:application/exi;" + "ext:application/vnd.novadigm.ext;" + "ez:application/andrew-inset;"
				+ "ez2:application/vnd.ezpix-album;" + "ez3:application/vnd.ezpix-package;" + "f:text/x-fortran;"
				+ "f4v:video/x-f4v;" + "f77:text/x-fortran;" + "f90:text/x-fortran;" + "fbs:image/vnd.fastbidsheet;"
				+ "fcs:application/vnd.isac.fcs;" + "fdf:application/vnd.fdf;"
				+ "fe_launch:application/vnd.denovo.fcselayout-link;" + "fg5:application/vnd.fujitsu.oasysgp;"
				+ "fgd:application/x-director;" + "fh:image/x-freehand;" + "fh4:image/x-freehand;" + "fh5:image/x-freehand;"
				+ "fh7:image/x-freehand;" + "fhc:image/x-freehand;" + "fig:application/x-xfig;" + "flac:audio/flac;"
				+ "fli:video/x-fli;" + "flo:application/vnd.micrografx.flo;" + "flv:video/x-flv;"
				+ "flw:application/vnd.kde.kivio;" + "flx:text/vnd.fmi.flexstor;" + "fly:text/vnd.fly;"
				+ "fm:application/vnd.framemaker;" + "fnc:application/vnd.frogans.fnc;" + "for:text/x-fortran;"
				+ "fpx:image/vnd.fpx;" + "frame:application/vnd.framemaker;" + "fsc:application/vnd.fsc.weblaunch;"
				+ "fst:image/vnd.fst;" + "ftc:application/vnd.fluxtime.clip;"
				+ "fti:application/vnd.anser-web-funds-transfer-initiation;" + "fvt:video/vnd.fvt;"
				+ "fxp:application/vnd.adobe.fxp;" + "fxpl:application/vnd.adobe.fxp;" + "fzs:application/vnd.fuzzysheet;"
				+ "g2w:application/vnd.geoplan;" + "g3:image/g3fax;" + "g3w:application/vnd.geospace;"
				+ "gac:application/vnd.groove-account;" + "gdl:model/vnd.gdl;" + "geo:application/vnd.dynageo;"
				+ "gex:application/vnd.geometry-explorer;" + "ggb:application/vnd.geogebra.file;"
				+ "ggt:application/vnd.geogebra.tool;" + "ghf:application/vnd.groove-help;" + "gif:image/gif;"
				+ "gim:application/vnd.groove-identity-message;" + "gmx:application/vnd.gmx;"
				+ "gnumeric:application/x-gnumeric;" + "gph:application/vnd.flographit;" + "gqf:application/vnd.grafeq;"
				+ "gqs:application/vnd.grafeq;" + "gram:application/srgs;" + "gre:application/vnd.geometry-explorer;"
				+ "grv:application/vnd.groove-injector;" + "grxml:application/srgs+xml;"
				+ "gsf:application/x-font-ghostscript;" + "gtar:application/x-gtar;"
				+ "gtm:application/vnd.groove-tool-message;" + "gtw:model/vnd.gtw;" + "gv:text/vnd.graphviz;"
				+ "gxt:application/vnd.geonext;" + "gz:application/x-gzip;" + "h:text/x-c;" + "h261:video/h261;"
				+ "h263:video/h263;" + "h264:video/h264;" + "hal:application/vnd.hal+xml;" + "hbci:application/vnd.hbci;"
				+ "hdf:application/x-hdf;" + "hh:text/x-c;" + "hlp:application/winhlp;" + "hpgl:application/vnd.hp-hpgl;"
				+ "hpid:application/vnd.hp-hpid;" + "hps:application/vnd.hp-hps;" + "hqx:application/mac-binhex40;"
				+ "htc:text/x-component;" + "htke:application/vnd.kenameaapp;" + "htm:text/html;" + "html:text/html;"
				+ "hvd:application/vnd.yamaha.hv-dic;" + "hvp:application/vnd.yamaha.hv-voice;"
				+ "hvs:application/vnd.yamaha.hv-script;" + "i2g:application/vnd.intergeo;"
				+ "icc:application/vnd.iccprofile;" + "ice:x-conference/x-cooltalk;" + "icm:application/vnd.iccprofile;"
				+ "ico:image/x-icon;" + "ics:text/calendar;" + "ief:image/ief;" + "ifb:text/calendar;"
				+ "ifm:application/vnd.shana.informed.formdata;" + "iges:model/iges;" + "igl:application/vnd.igloader;"
				+ "igm:application/vnd.insors.igm;" + "igs:model/iges;" + "igx:application/vnd.micrografx.igx;"
				+ "iif:application/vnd.shana.informed.interchange;" + "imp:application/vnd.accpac.simply.imp;"
				+ "ims:application/vnd.ms-ims;" + "in:text/plain;" + "ipfix:application/ipfix;"
				+ "ipk:application/vnd.shana.informed.package;" + "irm:application/vnd.ibm.rights-management;"
				+ "irp:application/vnd.irepository.package+xml;" + "iso:application/octet-stream;"
				+ "itp:application/vnd.shana.informed.formtemplate;" + "ivp:application/vnd.immervision-ivp;"
				+ "ivu:application/vnd.immervision-ivu;" + "jad:text/vnd.sun.j2me.app-descriptor;"
				+ "jam:application/vnd.jam;" + "jar:application/java-archive;" + "java:text/x-java-source;"
				+ "jisp:application/vnd.jisp;" + "jlt:application/vnd.hp-jlyt;" + "jnlp:application/x-java-jnlp-file;"
				+ "joda:application/vnd.joost.joda-archive;" + "jpe:image/jpeg;" + "jpeg:image/jpeg;" + "jpg:image/jpeg;"
				+ "jpgm:video/jpm;" + "jpgv:video/jpeg;" + "jpm:video/jpm;" + "js:application/javascript;"
				+ "jsf:text/plain;" + "json:application/json;" + "jspf:text/plain;" + "kar:audio/midi;"
				+ "karbon:application/vnd.kde.karbon;" + "kfo:application/vnd.kde.kformula;"
				+ "kia:application/vnd.kidspiration;" + "kml:application/vnd.google-earth.kml+xml;"
				+ "kmz:application/vnd.google-earth.kmz;" + "kne:application/vnd.kinar;" + "knp:application/vnd.kinar;"
				+ "kon:application/vnd.kde.kontour;" + "kpr:application/vnd.kde.kpresenter;"
				+ "kpt:application/vnd.kde.kpresenter;" + "ksp:application/vnd.kde.kspread;"
				+ "ktr:application/vnd.kahootz;" + "ktx:image/ktx;" + "ktz:application/vnd.kahootz;"
				+ "kwd:application/vnd.kde.kword;" + "kwt:application/vnd.kde.kword;" + "lasxml:application/vnd.las.las+xml;"
				+ "latex:application/x-latex;" + "lbd:application/vnd.llamagraphics.life-balance.desktop;"
				+ "lbe:application/vnd.llamagraphics.life-balance.exchange+xml;"
				+ "les:application/vnd.hhe.lesson-player;" + "lha:application/octet-stream;"
				+ "link66:application/vnd.route66.link66+xml;" + "list:text/plain;" + "list3820:application/vnd.ibm.modcap;"
				+ "listafp:application/vnd.ibm.modcap;" + "log:text/plain;" + "lostxml:application/lost+xml;"
				+ "lrf:application/octet-stream;" + "lrm:application/vnd.ms-lrm;"
				+ "ltf:application/vnd.frogans.ltf;" + "lvp:audio/vnd.lucent.voice;"
				+ "lwp:application/vnd.lotus-wordpro;" + "lzh:application/octet-stream;"
				+ "m13:application/x-msmediaview;" + "m14:application/x-msmediaview;" + "m1v:video/mpeg;"
				+ "m21:application/mp21;" + "m2a:audio/mpeg;" + "m2v:video/mpeg;" + "m3a:audio/mpeg;"
				+ "m3u:audio/x-mpegurl;" + "m3u8:application/vnd.apple.mpegurl;" + "m4a:audio/mp4;" + "m4b:audio/mp4;"
				+ "m4r:audio/mp4;" + "m4u:video/vnd.mpegurl;" + "m4v:video/mp4;" + "ma:application/mathematica;"
				+ "mac:image/x-macpaint;" + "mads:application/mads+xml;" + "mag:application/vnd.ecowin.chart;"
				+ "maker:application/vnd.framemaker;" + "man:text/troff;" + "mathml:application/mathml+xml;"
				+ "mb:application/mathematica;" + "mbk:application/vnd.mobius.mbk;" + "mbox:application/mbox;"
				+ "mc1:application/vnd.medcalcdata;" + "mcd:application/vnd.mcd;" + "mcurl:text/vnd.curl.mcurl;"
				+ "mdb:application/x-msaccess;" + "mdi:image/vnd.ms-modi;" + "me:text/troff;" + "mesh:model/mesh;"
				+ "meta4:application/metalink4+xml;" + "mets:application/mets+xml;"
				+ "mfm:application/vnd.mfmp;" + "mgp:application/vnd.osgeo.mapguide.package;"
				+ "mgz:application/vnd.proteus.magazine;" + "mid:audio/midi;" + "midi:audio/midi;" + "mif:application/x-mif;"
				+ "mime:message/rfc822;" + "mj2:video/mj2;" + "mjp2:video/mj2;" + "mlp:application/vnd.dolby.mlp;"
				+ "mmd:application/vnd.chipnuts.karaoke-mmd;" + "mmf:application/vnd.smaf;"
				+ "mmr:image/vnd.fujixerox.edmics-mmr;" + "mny:application/x-msmoney;"
				+ "mobi:application/x-mobipocket-ebook;" + "mods:application/mods+xml;" + "mov:video/quicktime;"
				+ "movie:video/x-sgi-movie;" + "mp1:audio/mpeg;" + "mp2:audio/mpeg;" + "mp21:application/mp21;"
				+ "mp2a:audio/mpeg;" + "mp3:audio/mpeg;" + "mp4:video/mp4;" + "mp4a:audio/mp4;" + "mp4s:application/mp4;"
				+ "mp4v:video/mp4;" + "mpa:audio/mpeg;" + "mpc:application/vnd.mophun.certificate;" + "mpe:video/mpeg;"
				+ "mpeg:video/mpeg;" + "mpega:audio/x-mpeg;" + "mpg:video/mpeg;" + "mpg4:video/mp4;"
				+ "mpga:audio/mpeg;" + "mpkg:application/vnd.apple.installer+xml;" + "mpm:application/vnd.blueice.multipass;"
				+ "mpn:application/vnd.mophun.application;" + "mpp:application/vnd.ms-project;"
				+ "mpt:application/vnd.ms-project;" + "mpv2:video/mpeg2;" + "mpy:application/vnd.ibm.minipay;"
				+ "mqy:application/vnd.mobius.mqy;" + "mrc:application/marc;" + "mrcx:application/marcxml+xml;"
				+ "ms:text/troff;" + "mscml:application/mediaservercontrol+xml;" + "mseed:application/vnd.fdsn.mseed;"
				+ "mseq:application/vnd.mseq;" + "msf:application/vnd.epson.msf;" + "msh:model/mesh;"
				+ "msi:application/x-msdownload;" + "msl:application/vnd.mobius.msl;" + "msty:application/vnd.muvee.style;"
				+ "mts:model/vnd.mts;" + "mus:application/vnd.musician;"
				+ "musicxml:application/vnd.recordare.musicxml+xml;" + "mvb:application/x-msmediaview;"
				+ "mwf:application/vnd.mfer;" + "mxf:application/mxf;" + "mxl:application/vnd.recordare.musicxml;"
				+ "mxml:application/xv+xml;" + "mxs:application/vnd.triscape.mxs;" + "mxu:video/vnd.mpegurl;"
				+ "n-gage:application/vnd.nokia.n-gage.symbian.install;" + "n3:text/n3;" + "nb:application/mathematica;"
				+ "nbp:application/vnd.wolfram.player;" + "nc:application/x-netcdf;"
				+ "ncx:application/x-dtbncx+xml;" + "ngdat:application/vnd.nokia.n-gage.data;"
				+ "nlu:application/vnd.neurolanguage.nlu;" + "nml:application/vnd.enliven;"
				+ "nnd:application/vnd.noblenet-directory;" + "nns:application/vnd.noblenet-sealer;"
				+ "nnw:application/vnd.noblenet-web;" + "npx:image/vnd.net-fpx;" + "nsf:application/vnd.lotus-notes;"
				+ "oa2:application/vnd.fujitsu.oasys2;" + "oa3:application/vnd.fujitsu.oasys3;"
				+ "oas:application/vnd.fujitsu.oasys;" + "obd:application/x-msbinder;" + "oda:application/oda;"
				+ "odb:application/vnd.oasis.opendocument.database;" + "odc:application/vnd.oasis.opendocument.chart;"
				+ "odf:application/vnd.oasis.opendocument.formula;" + "odft:application/vnd.oasis.opendocument.formula-template;"
				+ "odg:application/vnd.oasis.opendocument.graphics;" + "odi:application/vnd.oasis.opendocument.image;"
				+ "odm:application/vnd.oasis.opendocument.text-master;"
				+ "odp:application/vnd.oasis.opendocument.presentation;"
				+ "ods:application/vnd.oasis.opendocument.spreadsheet;" + "odt:application/vnd.oasis.opendocument.text;"
				+ "oga:audio/ogg;" + "ogg:audio/ogg;" + "ogv:video/ogg;" + "ogx:application/ogg;"
				+ "onepkg:application/onenote;" + "onetmp:application/onenote;" + "onetoc:application/onenote;"
				+ "onetoc2:application/onenote;" + "opf:application/oebps-package+xml;" + "oprc:application/vnd.palm;"
				+ "org:application/vnd.lotus-organizer;"
				+ "osf:application/vnd.yamaha.openscoreformat;"
				+ "osfpvg:application/vnd.yamaha.openscoreformat.osfpvg+xml;"
				+ "otc:application/vnd.oasis.opendocument.chart-template;" + "otf:application/x-font-otf;"
				+ "otg:application/vnd.oasis.opendocument.graphics-template;"
				+ "oth:application/vnd.oasis.opendocument.text-web;"
				+ "oti:application/vnd.oasis.opendocument.image-template;"
				+ "otp:application/vnd.oasis.opendocument.presentation-template;"
				+ "ots:application/vnd.oasis.opendocument.spreadsheet-template;"
				+ "ott:application/vnd.oasis.opendocument.text-template;" + "oxt:application/vnd.openofficeorg.extension;"
				+ "p:text/x-pascal;" + "p10:application/pkcs10;" + "p12:application/x-pkcs12;"
				+ "p7b:application/x-pkcs7-certificates;" + "p7c:application/pkcs7-mime;" + "p7m:application/pkcs7-mime;"
				+ "p7r:application/x-pkcs7-certreqresp;" + "p7s:application/pkcs7-signature;" + "p8:application/pkcs8;"
				+ "pac:application/x-ns-proxy-autoconfig;" + "pas:text/x-pascal;"
				+ "paw:application/vnd.pawaafile;" + "pbd:application/vnd.powerbuilder6;" + "pbm:image/x-portable-bitmap;"
				+ "pcf:application/x-font-pcf;" + "pcl:application/vnd.hp-pcl;" + "pclxl:application/vnd.hp-pclxl;"
				+ "pct:image/pict;" + "pcurl:application/vnd.curl.pcurl;" + "pcx:image/x-pcx;"
				+ "pdb:application/vnd.palm;" + "pdf:application/pdf;" + "pfa:application/x-font-type1;"
				+ "pfb:application/x-font-type1;" + "pfm:application/x-font-type1;" + "pfr:application/font-tdpfr;"
				+ "pfx:application/x-pkcs12;" + "pgm:image/x-portable-graymap;" + "pgn:application/x-chess-pgn;"
				+ "pgp:application/pgp-encrypted;" + "pic:image/pict;" + "pict:image/pict;" + "pkg:application/octet-stream;"
				+ "pki:application/pkixcmp;" + "pkipath:application/pkix-pkipath;"
				+ "plb:application/vnd.3gpp.pic-bw-large;" + "plc:application/vnd.mobius.plc;"
				+ "plf:application/vnd.pocketlearn;" + "pls:audio/x-scpls;" + "pml:application/vnd.ctc-posml;"
				+ "png:image/png;" + "pnm:image/x-portable-anymap;" + "pnt:image/x-macpaint;"
				+ "portpkg:application/vnd.macports.portpkg;" + "pot:application/vnd.ms-powerpoint;"
				+ "potm:application/vnd.ms-powerpoint.template.macroenabled.12;"
				+ "potx:application/vnd.openxmlformats-officedocument.presentationml.template;"
				+ "ppam:application/vnd.ms-powerpoint.addin.macroenabled.12;" + "ppd:application/vnd.cups-ppd;"
				+ "ppm:image/x-portable-pixmap;" + "pps:application/vnd.ms-powerpoint;"
				+ "ppsm:application/vnd.ms-powerpoint.slideshow.macroenabled.12;"
				+ "ppsx:application/vnd.openxmlformats-officedocument.presentationml.slideshow;"
				+ "ppt:application/vnd.ms-powerpoint;" + "pptm:application/vnd.ms-powerpoint.presentation.macroenabled.12;"
				+ "pptx:application/vnd.openxmlformats-officedocument.presentationml.presentation;"
				+ "pqa:application/vnd.palm;" + "prc:application/x-mobipocket-ebook;" + "pre:application/vnd.lotus-freelance;"
				+ "prf:application/pics-rules;" + "ps:application/postscript;"
				+ "psb:application/vnd.3gpp.pic-bw-small;" + "psd:image/vnd.adobe.photoshop;"
				+ "psf:application/x-font-linux-psf;" + "pskcxml:application/pskc+xml;" + "ptid:application/vnd.pvi.ptid1;"
				+ "pub:application/x-mspublisher;" + "pvb:application/vnd.3gpp.pic-bw-var;"
				+ "pwn:application/vnd.3m.post-it-notes;" + "pya:audio/vnd.ms-playready.media.pya;"
				+ "pyv:video/vnd.ms-playready.media.pyv;" + "qam:application/vnd.epson.quickanime;"
				+ "qbo:application/vnd.intu.qbo;" + "qfx:application/vnd.intu.qfx;"
				+ "qps:application/vnd.publishare-delta-tree;" + "qt:video/quicktime;" + "qti:image/x-quicktime;"
				+ "qtif:image/x-quicktime;" + "qwd:application/vnd.quark.quarkxpress;"
				+ "qwt:application/vnd.quark.quarkxpress;" + "qxb:application/vnd.quark.quarkxpress;"
				+ "qxd:application/vnd.quark.quarkxpress;" + "qxl:application/vnd.quark.quarkxpress;"
				+ "qxt:application/vnd.quark.quarkxpress;" + "ra:audio/x-pn-realaudio;" + "ram:audio/x-pn-realaudio;"
				+ "rar:application/x-rar-compressed;" + "ras:image/x-cmu-raster;"
				+ "rcprofile:application/vnd.ipunplugged.rcprofile;" + "rdf:application/rdf+xml;"
				+ "rdz:application/vnd.data-vision.rdz;" + "rep:application/vnd.businessobjects;"
				+ "res:application/x-dtbresource+xml;" + "rgb:image/x-rgb;" + "rif:application/reginfo+xml;"
				+ "rip:audio/vnd.rip;" + "rl:application/resource-lists+xml;"
				+ "rlc:image/vnd.fujixerox.edmics-rlc;" + "rld:application/resource-lists-diff+xml;"
				+ "rm:application/vnd.rn-realmedia;" + "rmi:audio/midi;" + "rmp:audio/x-pn-realaudio-plugin;"
				+ "rms:application/vnd.jcp.javame.midlet-rms;" + "rnc:application/relax-ng-compact-syntax;"
				+ "roff:text/troff;" + "rp9:application/vnd.cloanto.rp9;" + "rpss:application/vnd.nokia.radio-presets;"
				+ "rpst:application/vnd.nokia.radio-preset;" + "rq:application/sparql-query;"
				+ "rs:application/rls-services+xml;" + "rsd:application/rsd+xml;" + "rss:application/rss+xml;"
				+ "rtf:application/rtf;" + "rtx:text/richtext;" + "s:text/x-asm;" + "saf:application/vnd.yamaha.smaf-audio;"
				+ "sbml:application/sbml+xml;" + "sc:application/vnd.ibm.secure-container;"
				+ "scd:application/x-msschedule;" + "scm:application/vnd.lotus-screencam;"
				+ "scq:application/scvp-cv-request;" + "scs:application/scvp-cv-response;"
				+ "scurl:text/vnd.curl.scurl;" + "sda:application/vnd.stardivision.draw;"
				+ "sdc:application/vnd.stardivision.calc;" + "sdd:application/vnd.stardivision.impress;"
				+ "sdkd:application/vnd.solent.sdkm+xml;" + "sdkm:application/vnd.solent.sdkm+xml;"
				+ "sdp:application/sdp;" + "sdw:application/vnd.stardivision.writer;" + "see:application/vnd.seemail;"
				+ "seed:application/vnd.fdsn.seed;" + "sema:application/vnd.sema;" + "semd:application/vnd.semd;"
				+ "semf:application/vnd.semf;" + "ser:application/java-serialized-object;"
				+ "setpay:application/set-payment-initiation;" + "setreg:application/set-registration-initiation;"
				+ "sfd-hdstx:application/vnd.hydrostatix.sof-data;" + "sfs:application/vnd.spotfire.sfs;"
				+ "sgl:application/vnd.stardivision.writer-global;" + "sgm:text/sgml;" + "sgml:text/sgml;"
				+ "sh:application/x-sh;" + "shar:application/x-shar;" + "shf:application/shf+xml;"
				+ "sig:application/pgp-signature;" + "silo:model/mesh;" + "sis:application/vnd.symbian.install;"
				+ "sisx:application/vnd.symbian.install;" + "sit:application/x-stuffit;"
				+ "sitx:application/x-stuffitx;" + "skd:application/vnd.koan;" + "skm:application/vnd.koan;"
				+ "skp:application/vnd.koan;" + "skt:application/vnd.koan;"
				+ "sldm:application/vnd.ms-powerpoint.slide.macroenabled.12;"
				+ "sldx:application/vnd.openxmlformats-officedocument.presentationml.slide;" + "slt:application/vnd.epson.salt;"
				+ "sm:application/vnd.stepmania.stepchart;" + "smf:application/vnd.stardivision.math;"
				+ "smi:application/smil+xml;" + "smil:application/smil+xml;" + "snd:audio/basic;"
				+ "snf:application/x-font-snf;" + "so:application/octet-stream;"
				+ "spc:application/x-pkcs7-certificates;" + "spf:application/vnd.yamaha.smaf-phrase;"
				+ "spl:application/x-futuresplash;" + "spot:text/vnd.in3d.spot;" + "spp:application/scvp-vp-response;"
				+ "spq:application/scvp-vp-request;" + "spx:audio/ogg;" + "src:application/x-wais-source;"
				+ "sru:application/sru+xml;" + "srx:application/sparql-results+xml;"
				+ "sse:application/vnd.kodak-descriptor;" + "ssf:application/vnd.epson.ssf;" + "ssml:application/ssml+xml;"
				+ "st:application/vnd.sailingtracker.track;" + "stc:application/vnd.sun.xml.calc.template;"
				+ "std:application/vnd.sun.xml.draw.template;" + "stf:application/vnd.wt.stf;"
				+ "sti:application/vnd.sun.xml.impress.template;" + "stk:application/hyperstudio;"
				+ "stl:application/vnd.ms-pki.stl;" + "str:application/vnd.pg.format;"
				+ "stw:application/vnd.sun.xml.writer.template;" + "sub:image/vnd.dvb.subtitle;"
				+ "sus:application/vnd.sus-calendar;" + "susp:application/vnd.sus-calendar;"
				+ "sv4cpio:application/x-sv4cpio;" + "sv4crc:application/x-sv4crc;"
				+ "svc:application/vnd.dvb.service;" + "svd:application/vnd.svd;" + "svg:image/svg+xml;"
				+ "svgz:image/svg+xml;" + "swa:application/x-director;" + "swf:application/x-shockwave-flash;"
				+ "swi:application/vnd.aristanetworks.swi;" + "sxc:application/vnd.sun.xml.calc;"
				+ "sxd:application/vnd.sun.xml.draw;" + "sxg:application/vnd.sun.xml.writer.global;"
				+ "sxi:application/vnd.sun.xml.impress;" + "sxm:application/vnd.sun.xml.math;"
				+ "sxw:application/vnd.sun.xml.writer;" + "t:text/troff;" + "tao:application/vnd.tao.intent-module-archive;"
				+ "tar:application/x-tar;" + "tcap:application/vnd.3gpp2.tcap;" + "tcl:application/x-tcl;"
				+ "teacher:application/vnd.smart.teacher;" + "tei:application/tei+xml;"
				+ "teicorpus:application/tei+xml;" + "tex:application/x-tex;" + "texi:application/x-texinfo;"
				+ "texinfo:application/x-texinfo;" + "text:text/plain;" + "tfi:application/thraud+xml;"
				+ "tfm:application/x-tex-tfm;" + "thmx:application/vnd.ms-officetheme;" + "tif:image/tiff;"
				+ "tiff:image/tiff;" + "tmo:application/vnd.tmobile-livetv;" + "torrent:application/x-bittorrent;"
				+ "tpl:application/vnd.groove-tool-template;" + "tpt:application/vnd.trid.tpt;" + "tr:text/troff;"
				+ "tra:application/vnd.trueapp;" + "trm:application/x-msterminal;" + "tsd:application/timestamped-data;"
				+ "tsv:text/tab-separated-values;" + "ttc:application/x-font-ttf;" + "ttf:application/x-font-ttf;"
				+ "ttl:text/turtle;" + "twd:application/vnd.simtech-mindmapper;"
				+ "twds:application/vnd.simtech-mindmapper;" + "txd:application/vnd.genomatix.tuxedo;"
				+ "txf:application/vnd.mobius.txf;" + "txt:text/plain;" + "u32:application/x-authorware-bin;"
				+ "udeb:application/x-debian-package;" + "ufd:application/vnd.ufdl;" + "ufdl:application/vnd.ufdl;"
				+ "ulw:audio/basic;" + "umj:application/vnd.umajin;" + "unityweb:application/vnd.unity;"
				+ "uoml:application/vnd.uoml+xml;" + "uri:text/uri-list;" + "uris:text/uri-list;"
				+ "urls:text/uri-list;" + "ustar:application/x-ustar;" + "utz:application/vnd.uiq.theme;"
				+ "uu:text/x-uuencode;" + "uva:audio/vnd.dece.audio;" + "uvd:application/vnd.dece.data;"
				+ "uvf:application/vnd.dece.data;" + "uvg:image/vnd.dece.graphic;" + "uvh:video/vnd.dece.hd;"
				+ "uvi:image/vnd.dece.graphic;" + "uvm:video/vnd.dece.mobile;" + "uvp:video/vnd.dece.pd;"
				+ "uvs:video/vnd.dece.sd;" + "uvt:application/vnd.dece.ttml+xml;" + "uvu:video/vnd.uvvu.mp4;"
				+ "uvv:video/vnd.dece.video;" + "uvva:audio/vnd.dece.audio;" + "uvvd:application/vnd.dece.data;"
				+ "uvvf:application/vnd.dece.data;" + "uvvg:image/vnd.dece.graphic;" + "uvvh:video/vnd.dece.hd;"
				+ "uvvi:image/vnd.dece.graphic;" + "uvvm:video/vnd.dece.mobile;" + "uvvp:video/vnd.dece.pd;"
				+ "uvvs:video/vnd.dece.sd;" + "uvvt:application/vnd.dece.ttml+xml;" + "uvvu:video/vnd.uvvu.mp4;"
				+ "uvvv:video/vnd.dece.video;" + "uvvx:application/vnd.dece.unspecified;" + "uvx:application/vnd.dece.unspecified;"
				+ "vcd:application/x-cdlink;" + "vcf:text/x-vcard;" + "vcg:application/vnd.groove-vcard;"
				+ "vcs:text/x-vcalendar;" + "vcx:application/vnd.vcx;" + "vis:application/vnd.visionary;"
				+ "viv:video/vnd.vivo;" + "vor:application/vnd.stardivision.writer;"
				+ "vox:application/x-authorware-bin;" + "vrml:model/vrml;" + "vsd:application/vnd.visio;"
				+ "vsf:application/vnd.vsf;" + "vss:application/vnd.visio;" + "vst:application/vnd.visio;"
				+ "vsw:application/vnd.visio;" + "vtu:model/vnd.vtu;" + "vxml:application/voicexml+xml;"
				+ "w3d:application/x-director;" + "wad:application/x-doom;" + "wasm:application/wasm;"
				+ "wav:audio/x-wav;" + "wax:audio/x-ms-wax;" + "wbmp:image/vnd.wap.wbmp;"
				+ "wbs:application/vnd.criticaltools.wbs+xml;" + "wbxml:application/vnd.wap.wbxml;"
				+ "wcm:application/vnd.ms-works;" + "wdb:application/vnd.ms-works;" + "weba:audio/webm;"
				+ "webapp:application/x-web-app-manifest+json;"+"cur:image/vnd.microsoft.icon;"+"webm:video/webm;" + "webp:image/webp;"
				+ "wg:application/vnd.pmi.widget;" + "wgt:application/widget;" + "wks:application/vnd.ms-works;"
				+ "wm:video/x-ms-wm;" + "wma:audio/x-ms-wma;" + "wmd:application/x-ms-wmd;" + "wmf:application/x-msmetafile;"
				+ "wml:text/vnd.wap.wml;" + "wmlc:application/vnd.wap.wmlc;" + "wmls:text/vnd.wap.wmlscript;"
				+ "wmlsc:application/vnd.wap.wmlscriptc;" + "wmv:video/x-ms-wmv;" + "wmx:video/x-ms-wmx;"
				+ "wmz:application/x-ms-wmz;" + "woff:application/x-font-woff;" + "wpd:application/vnd.wordperfect;"
				+ "wpl:application/vnd.ms-wpl;" + "wps:application/vnd.ms-works;" + "wqd:application/vnd.wqd;"
				+ "wri:application/x-mswrite;" + "wrl:model/vrml;" + "wsdl:application/wsdl+xml;"
				+ "wspolicy:application/wspolicy+xml;" + "wtb:application/vnd.webturbo;" + "wvx:video/x-ms-wvx;"
				+ "x32:application/x-authorware-bin;" + "x3d:application/vnd.hzn-3d-crossword;"
				+ "xap:application/x-silverlight-app;" + "xar:application/vnd.xara;" + "xbap:application/x-ms-xbap;"
				+ "xbd:application/vnd.fujixerox.docuworks.binder;" + "xbm:image/x-xbitmap;"
				+ "xdf:application/xcap-diff+xml;" + "xdm:application/vnd.syncml.dm+xml;"
				+ "xdp:application/vnd.adobe.xdp+xml;" + "xdssc:application/dssc+xml;"
				+ "xdw:application/vnd.fujixerox.docuworks;" + "xenc:application/xenc+xml;"
				+ "xer:application/patch-ops-error+xml;" + "xfdf:application/vnd.adobe.xfdf;"
				+ "xfdl:application/vnd.xfdl;" + "xht:application/xhtml+xml;" + "xhtml:application/xhtml+xml;"
				+ "xhvml:application/xv+xml;" + "xif:image/vnd.xiff;" + "xla:application/vnd.ms-excel;"
				+ "xlam:application/vnd.ms-excel.addin.macroenabled.12;" + "xlc:application/vnd.ms-excel;"
				+ "xlm:application/vnd.ms-excel;" + "xls:application/vnd.ms-excel;"
				+ "xlsb:application/vnd.ms-excel.sheet.binary.macroenabled.12;"
				+ "xlsm:application/vnd.ms-excel.sheet.macroenabled.12;"
				+ "xlsx:application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;" + "xlt:application/vnd.ms-excel;"
				+ "xltm:application/vnd.ms-excel.template.macroenabled.12;"
				+ "xltx:application/vnd.openxmlformats-officedocument.spreadsheetml.template;" + "xlw:application/vnd.ms-excel;"
				+ "xml:application/xml;" + "xo:application/vnd.olpc-sugar;" + "xop:application/xop+xml;"
				+ "xpi:application/x-xpinstall;" + "xpm:image/x-xpixmap;" + "xpr:application/vnd.is-xpr;"
				+ "xps:application/vnd.ms-xpsdocument;" + "xpw:application/vnd.intercon.formnet;"
				+ "xpx:application/vnd.intercon.formnet;" + "xsl:application/xml;" + "xslt:application/xslt+xml;"
				+ "xsm:application/vnd.syncml+xml;" + "xspf:application/xspf+xml;" + "xul:application/vnd.mozilla.xul+xml;"
				+ "xvm:application/xv+xml;" + "xvml:application/xv+xml;" + "xwd:image/x-xwindowdump;"
				+ "xyz:chemical/x-xyz;" + "yang:application/yang;" + "yin:application/yin+xml;"
				+ "z:application/x-compress;" + "Z:application/x-compress;" + "zaz:application/vnd.zzazz.deck+xml;"
				+ "zip:application/zip;" + "zir:application/vnd.zul;" + "zirz:application/vnd.zul;"
				+ "zmm:application/vnd.handheld-entertainment+xml");
	}

	/**
	 * Sets the headers that must be displayed in every Response sent.
	 *
	 * @param httpHeaders the headers that must be displayed in every Response sent.
	 */
	public static void setExtraHeaders(String httpHeaders) {
		// Null clears the extra headers; any non-null string, even an empty one, replaces them.
		if (httpHeaders != null) {
			// Forces a trailing CRLF so the next header line starts on its own line, e.g. "X-A: 1"
			// is stored as "X-A: 1\r\n". Several headers in one string must already be separated
			// by CRLF.
			if (!httpHeaders.endsWith("\r\n")) {
				httpHeaders += "\r\n";
			}
			// When the extra headers name their own allowed origin, the built-in wildcard origin
			// and credentials lines are dropped. A later call does not restore them, not even a
			// call with null.
			if (httpHeaders.indexOf(ACCESS_ORIGINON) != -1) {
				ACCESS_ORIGINON_LN = new byte[0];
				// Adds the Vary header only once; the check is a plain case-sensitive substring
				// match, so "vary: origin" in lower case would not be seen and a second line would
				// be added.
				if (httpHeaders.indexOf("Vary: Origin") == -1) {
					httpHeaders += "Vary: Origin\r\n";
				}
			}
			// Stored as ASCII bytes and written out verbatim in each response.
			extraHeaders = StringUtil.toAsciiBytes(httpHeaders);
		} else {
			extraHeaders = null;
		}
	}

	/**
	 * Returns the headers that must be displayed in every Response sent.
	 *
	 * @return extraHeaders
	 */
	public static byte[] getExtraHeaders() {
		// Returns the stored array itself, so callers see exactly the bytes written into
		// responses, or null.
		return extraHeaders;
	}

	/**
	 * Adds new mime types.
	 *
	 * @param mimeMappings mime types.
	 */
	public static void addMimeTypes(String mimeMappings) {
		// Null adds nothing and leaves the existing mappings untouched.
		if (mimeMappings == null) {
			return;
		}
		// StringTokenizer skips empty tokens, so ";;" or a trailing ";" is harmless. For example
		// "png:image/png;bad;x:a:b" maps png to image/png, ignores bad and maps x to "a:b".
		for (StringTokenizer stringTokenizer = new StringTokenizer(mimeMappings, ";"); stringTokenizer.hasMoreTokens();) {
			String token = stringTokenizer.nextToken();
			int offset;
			// Splits at the first colon, so the value may itself contain colons. A token with no
			// colon is ignored, and the key keeps the case it was given.
			if ((offset = token.indexOf(":")) != -1) {
				map.put(token.substring(0, offset), token.substring(offset + 1));
			}
		}
	}

	/**
	 * Works on the whole path string, so only the last dot anywhere in the path counts:
	 * "/a.b/file" gives the extension "b/file", which has no mapping, and the result is
	 * application/octet-stream.
	 */
	public static final String getContentType(Path file) {
		return getContentType(file.toString());
	}

	/**
	 * Returns the mime type of specified file.
	 *
	 * @param filePath path of the file.
	 * @return the mime type of specified file.
	 */
	public static final String getContentType(String filePath) {
		String mimeType;
		int offset;
		String s;
		// Takes the text after the last dot, lowercased. "dir/Page.HTML" gives "html" and then
		// text/html. "README" (no dot) and ".bashrc" (dot at index 0) both fall back to
		// application/octet-stream, as does any extension that is not in the map.
		if ((offset = filePath.lastIndexOf('.')) <= 0 || (mimeType = map.get((s = filePath.substring(offset + 1)).toLowerCase())) == null) {
			mimeType = CONTENT_APP_STREAM;
		}
		return mimeType;
	}

	/**
	 * Tries the defaultPages entries in array order against the directory and returns the first
	 * that exists. It returns null when the array is null or no entry exists, which toStream then
	 * answers with a 404.
	 */
	private final static Path getDefaultPage(final Path file) {
		Path defaultPage = null;
		if (defaultPages != null) {
			for (final String defaultPageString : defaultPages) {
				Path defaultPage_ = file.resolve(defaultPageString);
				if (Files.exists(defaultPage_)) {
					// Found!
					return defaultPage_;
				}
			}
		}
		return defaultPage;
	}

	/**
	 * Keeps null fields as empty text so the cookie value never contains the word "null" and
	 * always has the same number of tab separators.
	 */
	private final static String nullToEmpty(final String s) {
		if (s == null) {
			return "";
		}
		return s;
	}

	/**
	 * Sends the content of a file to the specified output stream.
	 *
	 * @param file Path of the file whose content is to be sent.
	 * @param outs stream where the file is to be written.
	 * @param isHead if true only send the headers and no content.
	 * @param header HTTP header object, this header is used to extract If-Modified-Since data to check if the file has changed.
	 * @param isForceDownload indicates if the file should be downloaded.
	 * @param useMmap if true the file is sent through a memory-mapped channel.
	 * @return true: file found and sent OK, false: File not found.
	 * <br/>If the header If-Modified-Since data is equal or later to file's last modified time, then sends a 304 message, no file content and returns
	 * true.
	 * @throws IOException if any I/O error occurs while writing.
	 */
	public final static boolean toStream(Path file, HttpOutStream outs, boolean isHead, HttpHeader header, final boolean isForceDownload,
			final boolean useMmap) throws IOException {
		// Delegates with ssl false, so any authentication cookie set by this response lacks the
		// Secure attribute.
		return toStream(file, outs, isHead, header, isForceDownload, useMmap, false);
	}

	/**
	 * As {@link #toStream(Path, HttpOutStream, boolean, HttpHeader, boolean, boolean)}; ssl tells that the client
	 * came over a secure connection, so the auth cookie set is marked Secure.
	 */
	public final static boolean toStream(Path file, HttpOutStream outs, boolean isHead, HttpHeader header, final boolean isForceDownload,
			final boolean useMmap, final boolean ssl) throws IOException {
		boolean isOK;
		// A directory is swapped for its default page, or for null when there is none; from here
		// on file names a regular entry or nothing.
		if (file != null && Files.isDirectory(file)) {
			file = getDefaultPage(file);
		}
		long fileLastModified = 0;
		// isOK decides 200/304 against 404 for the rest of the method; the modification time is
		// read only when the file exists and stays 0 otherwise.
		if ((isOK = file != null && Files.exists(file))) {
			fileLastModified = Files.getLastModifiedTime(file).toMillis();
		}
		// Both values are read once up front because the 304 branch and the full-header branch
		// both need them.
		final String ifModifiedSince = header.getIfModifiedSince();
		final String cookie = header.getCookie();
		outs.write(HTTP1_1);
		if (!isOK) {
			// The requested resource was not found.
			outs.write(HTTP_NOT_FOUND_LN);
		} else {
			try {
				// Compares whole seconds because HTTP dates carry no milliseconds. For example, a
				// file modified at 1,000,500 ms is second 1000; a header that parses to 1,000,000
				// ms is also second 1000, and since 1000 >= 1000 the reply is 304.
				if (ifModifiedSince != null && (HttpTool.parseTime(ifModifiedSince).getTime() / 1000) >= (fileLastModified / 1000)) {
					// Unchanged since the client's copy: 304 without content.
					outs.write(HTTP_NOT_MODIFIED_LN);
					outs.write(DATE);
					outs.writeln(HttpTool.formatTime(System.currentTimeMillis()));
					outs.write(SERVER_LN);
					outs.write(FEATURE_POLICY_LN);
					outs.write(CONNECTION_COLSE_LN);
					// The 304 reply still carries the authentication cookie and the extra headers,
					// but has no Content-Length, no Content-Type and no body; the method reports
					// true as if the file had been sent.
					writeAuthCookie(outs, header, cookie, ssl);
					if (extraHeaders != null) {
						outs.write(extraHeaders);
					}
					outs.writeln();
					return true;
				}
			} catch (final Throwable e) {
				logger.log(Level.WARNING, e.getMessage(), e);
			}
			outs.write(HTTP_OK_LN);
		}
		outs.write(DATE);
		outs.writeln(HttpTool.formatTime(System.currentTimeMillis()));
		outs.write(SERVER_LN);
		outs.write(FEATURE_POLICY_LN);
		// Headers for a found file: Last-Modified from its timestamp, then length, type, optional
		// attachment, origin and cache lines.
		if (isOK) {
			outs.write(LAST_MODIFIED);
			outs.writeln(HttpTool.formatTime(fileLastModified));
			outs.write(ACCEPT_RANGE_LN);
			outs.write(CONTENT_LENGTH);
			// Content-Length comes from the file's size at this moment; the body sent later is
			// read from the same file, so the two agree only while the file does not change
			// between these steps.
			outs.write(Files.size(file) + "\r\n");
			final String contentType = getContentType(file);
			outs.write(CONTENT_TYPE);
			outs.write(contentType);
			// Only text/ types get the UTF-8 charset; application/json, for example, gets a bare
			// Content-Type line ended by writeln.
			if (contentType.startsWith("text/")) {
				outs.write(CHARSET_UTF8_LN);
			} else {
				outs.writeln();
			}
			// Forced downloads and files of unknown type are both sent as attachments, e.g.
			// "archive" with no extension becomes application/octet-stream and so gets a
			// Content-Disposition header.
			if (isForceDownload || CONTENT_APP_STREAM.equals(contentType)) {
				boolean isIE = false;
				final String agent = header.getHeader("User-Agent");
				if (agent != null) {
					// The agent check uses indexOf > 0, so a match counts only past the first
					// character of the User-Agent value.
					isIE = agent.indexOf("Trident") > 0 || agent.indexOf("Edge") > 0;
				}
				String fileName = file.getFileName().toString();
				if (isIE) {
					// For the matched agents the name is URL-encoded as UTF-8, e.g. "a b.txt"
					// becomes "a+b.txt"; other clients receive the raw name inside the quotes.
					fileName = URLEncoder.encode(fileName, "UTF-8");
				}
				outs.write(CONTENT_DISPOS);
				outs.write(fileName);
				outs.write(QUOTE_LN);
			}
			// This is an empty array when setExtraHeaders found an origin header, in which case
			// nothing is written here.
			outs.write(ACCESS_ORIGINON_LN);
			// The suffix check runs on the full path, so only files whose names end in ".appcache"
			// get the no-cache header.
			if (file.toString().endsWith(".appcache")) {
				outs.write(CACHE_CONTROL_LN);
			}
		} else {
			// The requested resource was not found.
			outs.writeln("Content-Length: " + NOT_FOUND.length);
			outs.writeln("Content-Type: text/plain; charset=UTF-8");
		}
		outs.write(CONNECTION_COLSE_LN);
		// Copies the request's Cookie value back out as a header of the response.
		if (cookie != null) {
			outs.write(COOKIE);
			outs.writeln(cookie);
		}
		// The authentication cookie comes after the echoed cookie and before the extra headers,
		// the same order the 304 branch uses.
		writeAuthCookie(outs, header, cookie, ssl);
		if (extraHeaders != null) {
			outs.write(extraHeaders);
		}
		// The blank line ends the header block; nothing after it is a header.
		outs.writeln();
		// HEAD stops after the headers and returns whether the file was found, so a missing file
		// returns false here as well.
		if (isHead) {
			return isOK;
		}
		if (!isOK) {
			outs.write(NOT_FOUND);
			return false;
		}
		// The buffer is the file size capped at 65536: a 1,000-byte file gets a 1,000-byte buffer
		// and a 1 MB file gets 65536. For an empty file it is 0, the first read returns 0 and the
		// loop sends nothing.
		final int readBuffSize = (int) Math.min(Files.size(file), READ_BUFFER_SIZE);
		if (useMmap) {
			FileChannel fileChannel = FileChannel.open(file, StandardOpenOption.READ);
			try {
				// Maps the whole file read-only from offset 0 and hands it to the output channel
				// in a single write call; the buffered loop below is not used in this mode.
				final MappedByteBuffer buff = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size());
				final WritableByteChannel outChannel = Channels.newChannel(outs.getOutput());
				try {
					outChannel.write(buff);
				} finally {
					if (outChannel != null) {
						// Under the Channels.newChannel contract, closing this channel also closes
						// the stream returned by outs.getOutput(), so nothing more can be written
						// to that stream after an mmap send.
						outChannel.close();
					}
				}
			} finally {
				if (fileChannel != null) {
					fileChannel.close();
				}
			}
		} else {
			final InputStream in = Files.newInputStream(file, StandardOpenOption.READ);
			try {
				final byte[] buff = new byte[readBuffSize];
				int read;
				// Each chunk is forwarded with the count actually read, so a short last read sends
				// no stale bytes; the loop stops when read returns 0 or -1.
				while ((read = in.read(buff, 0, readBuffSize)) > 0) {
					outs.write(buff, 0, read);
				}
			} finally {
				// The input stream is closed in finally, so a failed write still releases the file
				// handle.
				in.close();
			}
		}
		return isOK;
	}

	/**
	 * Joins the five fields after a fixed prefix word and a space, separated by tabs. For example
	 * user "u", pwd null, server "h", port "80", symlink null give the prefix followed by
	 * "u\t\th\t80\t", which always has four tabs.
	 */
	public static String getAuthCookieValue(final String user, final String pwd, final String server, final String port, final String symlink) {
		return new StringBuilder().append("Spark ").append(nullToEmpty(user)).append("\t").append(nullToEmpty(pwd)).append("\t").append(nullToEmpty(server))
				.append("\t").append(nullToEmpty(port)).append("\t").append(nullToEmpty(symlink)).toString();
	}

	private static void writeAuthCookie(final HttpOutStream outs, final HttpHeader header, final String userCookie, final boolean ssl) {
		// These gw_ request headers, when present, carry the credentials that are packed into the
		// cookie.
		String user = header.getHeader("gw_user");
		String server = header.getHeader("gw_server");
		String symlink = header.getHeader("gw_symlink");
		String userInfo;
		// Only user, server or symlink switch to the packed form; if all three are absent, the
		// Authorization header is used as is, even when gw_pwd or gw_port are present.
		if (user == null && server == null && symlink == null) {
			userInfo = header.getHeader("Authorization");
		} else {
			userInfo = getAuthCookieValue(user, header.getHeader("gw_pwd"), server, header.getHeader("gw_port"), header.getHeader("gw_symlink"));
		}
		// With neither source present, no Set-Cookie line is written.
		if (userInfo == null) {
			return;
		}
		try {
			// The cookie value is the encrypted userInfo, built by HttpResponse.createCookie under
			// the name __SV_TOKEN_A.
			final String utf8 = HttpResponse.createCookie("__SV_TOKEN_A", AbstractProtocol.encryptText(userInfo), null, null, 0L);
			// Skips the header when the request's Cookie text already contains this exact cookie
			// string, so an unchanged token is not sent again; the match is a plain substring
			// search.
			if (userCookie == null || userCookie.indexOf(utf8) == -1) {
				// The Secure attribute is added only for connections marked ssl by the caller.
				outs.writeln(new StringBuilder().append("Set-Cookie: ").append(utf8).append(ssl ? "; Secure" : "").toString());
			}
		} catch (final Exception e) {
			// Encryption or cookie failures are logged and swallowed, so the response continues
			// without the cookie rather than failing.
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * Sends a byte array to the specified output stream as an icon.
	 *
	 * @param bytes data to be sent, null if not found.
	 * @param outs stream where the data is to be written.
	 * @param isHead if true only send the headers and no data.
	 * @param header HTTP header object; if it carries If-Modified-Since data a 304 message is sent without data.
	 * @param isForceDownload indicates if the data should be downloaded.
	 */
	public final static void toStream(final byte[] bytes, final HttpOutStream outs, final boolean isHead, final HttpHeader header, final boolean isForceDownload)
			throws IOException {
		// Passes a null content type, which makes the overload below send the icon MIME type.
		toStream(bytes, outs, isHead, header, isForceDownload, null);
	}

	/**
	 * As {@link #toStream(byte[], HttpOutStream, boolean, HttpHeader, boolean)}, with the given content
	 * type; null sends it as an icon.
	 */
	public final static void toStream(final byte[] bytes, final HttpOutStream outs, final boolean isHead, final HttpHeader header, final boolean isForceDownload,
			final String contentType) throws IOException {
		// A null array is the not-found case and produces a 404 with the NOT_FOUND body.
		final boolean isOK = bytes != null;
		String ifModifiedSince = header.getIfModifiedSince();
		final String cookie = header.getCookie();
		outs.write(HTTP1_1);
		if (!isOK) {
			// The requested resource was not found.
			outs.write(HTTP_NOT_FOUND_LN);
		} else {
			// Any If-Modified-Since header at all gives a 304, without comparing dates, because
			// the content's date is the fixed LAST_MODIFIED_TIME. This reply has no policy header
			// and no cookies, only the extra headers.
			if (ifModifiedSince != null) {
				// 304 (HTTP_NOT_MODIFIED) is returned.
				outs.write(HTTP_NOT_MODIFIED_LN);
				outs.write(DATE);
				outs.writeln(HttpTool.formatTime(System.currentTimeMillis()));
				outs.write(SERVER_LN);
				outs.write(CONNECTION_COLSE_LN);
				if (extraHeaders != null) {
					outs.write(extraHeaders);
				}
				outs.writeln();
				return;
			}
			outs.write(HTTP_OK_LN);
		}
		outs.write(DATE);
		outs.writeln(HttpTool.formatTime(System.currentTimeMillis()));
		outs.write(SERVER_LN);
		outs.write(FEATURE_POLICY_LN);
		if (isOK) {
			// Cache-Control and max-age lines go out only for content that was found, before
			// Last-Modified.
			outs.write(CACHE_CONTROL);
			outs.write(MAX_AGE);
			outs.write(LAST_MODIFIED);
			// The class-load time stands in for the content's date, matching the unconditional 304
			// above.
			outs.writeln(HttpTool.formatTime(LAST_MODIFIED_TIME));
			outs.write(ACCEPT_RANGE_LN);
			outs.write(CONTENT_LENGTH);
			// Content-Length is the array length, e.g. a 1,150-byte array gives "Content-Length:
			// 1150".
			outs.write(String.valueOf(bytes.length) + "\r\n");
			// A null type sends the prebuilt icon Content-Type line; any other value is written as
			// is, with no charset added.
			if (contentType == null) {
				outs.write(TYPE_ICON_LN);
			} else {
				outs.writeln("Content-Type: " + contentType);
			}
			if (isForceDownload) {
				// Forced downloads always suggest the fixed file name "cursor", whatever the
				// content.
				outs.writeln("Content-Disposition: attachment; filename=\"cursor\"");
			}
		} else {
			// The requested resource was not found.
			outs.writeln("Content-Length: " + NOT_FOUND.length);
			outs.writeln("Content-Type: text/plain; charset=UTF-8");
		}
		// Unlike the file version, the origin line is written here for both found and 404
		// responses.
		outs.write(ACCESS_ORIGINON_LN);
		outs.write(CONNECTION_COLSE_LN);
		// The request cookie is echoed, but no authentication cookie is set in this variant.
		if (cookie != null) {
			outs.write(COOKIE);
			outs.writeln(cookie);
		}
		if (extraHeaders != null) {
			outs.write(extraHeaders);
		}
		outs.writeln();
		if (isHead) {
			return;
		}
		if (!isOK) {
			outs.write(NOT_FOUND);
			return;
		}
		// The whole array goes out in one write after the blank line; HEAD requests and 404s have
		// already returned above.
		outs.write(bytes, 0, bytes.length);
	}

	/**
	 * Built with the platform default charset, which for this all-ASCII text gives the same bytes
	 * as ASCII. As a static final field it is set during class initialization, before any outside
	 * call to the method above that reads it.
	 */
	private static final byte[] TYPE_ICON_LN = "Content-Type: image/vnd.microsoft.icon\r\n".getBytes();
}
