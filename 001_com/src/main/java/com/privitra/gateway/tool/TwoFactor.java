/*
 * Command-line tool for two-factor auth. Given a user argument, it turns off that user's
 * two-factor record. Given no argument, it reads a secret from the console and prints a fresh
 * one-time code every two seconds.
 */
package com.privitra.gateway.tool;

import com.privitra.HtmlToRtf;
import com.privitra.gateway.client.ClientStore;
import com.privitra.gateway.client.TwoFactorAuth;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class TwoFactor {
	public static void main(String[] args) {
		if (args.length == 0) {
			try {
				handleConsole();
				// This line is reached only when handleConsole returns after an unknown user,
				// because its code loop never ends.
				System.in.read();
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.exit(1);
			return;
		}
		try {
			ClientStore clientStore = ClientStore.getInstance();
			TwoFactorAuth uset = TwoFactorAuth.getTwoFactorAuth(args[0]);
			if (uset == null) {
				System.out.println("Invalid user, please try domain\\user");
				System.exit(2);
				return;
			}
			// An account that is already off is left untouched, and the run still exits with 0.
			if (uset.enabled) {
				uset.enabled = false;
				// The record is removed by its digest, and the store is committed before it is
				// closed.
				clientStore.delete(uset.digest);
				clientStore.commit();
				clientStore.close();
				System.out.println("Disabled two-factor auth for " + args[0]);
			}
			System.exit(0);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	private static void handleConsole() throws IOException, InterruptedException, NoSuchAlgorithmException {
		System.out.println("Please input the secret:");
		InputStreamReader in = new InputStreamReader(System.in);
		BufferedReader buff = new BufferedReader(in);
		// A single word is taken as a user, whose stored secret is used. Twenty space-separated
		// integers form the secret byte by byte. Any other input, including an empty line, falls
		// back to bytes 1 to 20.
		String[] data = buff.readLine().split(" ");
		boolean dataError = false;
		if (data.length != 20) {
			System.out.println("Length must be 20");
			dataError = true;
		}
		byte []dd = new byte[20];
		if(data.length == 1 && data[0].length() > 0) {
			TwoFactorAuth uset = TwoFactorAuth.getTwoFactorAuth(data[0]);
			if(uset != null) {
				dd = uset.secret;
				System.out.println("use sampleuser's secret: "+Arrays.toString(dd));
			}else {
				System.out.println("No secret found for " + data[0]);
				return;
			}
		}else {
			System.out.println("use 1..20 for secret");
			for (int i = 0; i < 20; i++) {
				if (dataError) {
					dd[i] = (byte) (i + 1);
				} else {
					int b = Integer.parseInt(data[i]);
					dd[i] =(byte) b;
				}
			}
		}
		for (;;) {
			String otpCode = HtmlToRtf.totpNow(dd);
			System.out.println("Code: " + otpCode);
			Thread.sleep(2000);
		}
	}
}
