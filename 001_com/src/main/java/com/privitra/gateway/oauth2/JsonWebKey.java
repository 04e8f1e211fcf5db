package com.privitra.gateway.oauth2;

/*JSON Web key */
public class JsonWebKey {
	/**
	 * Fields follow JSON Web Key member names so Gson can map them; x5t_S256 and ec_d do not match
	 * a JSON key with a different spelling.
	 */
	public String kty;//Key type: EC or RSA or oct
	public String kid;
	public String use;
	public String[] key_ops;
	public String alg;
	public String x5u;
	public String[] x5c;
	public String x5t;
	public String x5t_S256;
	
	//For RSA
	public String n;
	public String e;
	public String d;
	
	//FOR EC
	public String crv;
	public String x;
	public String y;
	public String ec_d;
	
	//For oct
	public String k;
	
}
