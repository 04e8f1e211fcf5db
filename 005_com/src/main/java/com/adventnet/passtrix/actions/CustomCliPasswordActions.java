/*
 * Drives interactive command sequences over an SSH or Telnet CLI session to reset a password or to
 * check that one is in sync. Each command set is a JSON array of prompt, command, rawCommand and
 * timeOut entries. These are unpacked into parallel arrays and passed to
 * SshCliInstance.excuteCliCommand. The verify path may first run the command set on the
 * "execCliSession" connection, then opens "connCliSession" and reports in sync when that session
 * builds. Status is 1 for in sync and 2 otherwise, and try-with-resources closes every session it
 * opens.
 */
package com.adventnet.passtrix.actions;

import com.adventnet.passtrix.utils.ssh.SshCliInstance;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomCliPasswordActions {
	
    private static final Logger LOGGER = Logger.getLogger(CustomCliPasswordActions.class.getName());

	private final JSONObject customCliActionData;

	public CustomCliPasswordActions(final JSONObject customCliActionData) {
		this.customCliActionData = customCliActionData;
	}

	public int isPasswordInSync() {
		
		final JSONObject result = verifyPasswordUsingCli(this.customCliActionData);
		// getInt cannot fail here, because every return path of verifyPasswordUsingCli puts
		// "syncStatus".
		final int status = result.getInt("syncStatus");
		
		return status;
	}

	public static JSONObject verifyPasswordUsingCli(final JSONObject customCliActionData) {

		final JSONObject resultJson = new JSONObject();

		JSONArray sshCommandSetJsonArr = null;
		String[] promptArr = null;
		String[] commandArr = null;
		String[] rawCommandArr = null;
		String result = null;
		// Starts at 2, so any path that does not reach a successful final connection reports out
		// of sync.
		int syncStatus = 2;

		// The command set is optional here: without "sshCommandSet.commandSet" no commands run and
		// only the final connection is tried.
		if (customCliActionData.has("sshCommandSet")
				&& customCliActionData.getJSONObject("sshCommandSet").has("commandSet")) {
			final JSONObject execCliSessionJson = customCliActionData.getJSONObject("execCliSession");
			try (SshCliInstance cliInstance = new SshCliInstance().build(execCliSessionJson);) {
				sshCommandSetJsonArr = customCliActionData.getJSONObject("sshCommandSet").getJSONArray("commandSet");
				// The four arrays share one index, so entry i of each describes the same step.
				// Every entry needs all four keys, or getString/getInt throws and the check
				// reports 2.
				promptArr = new String[sshCommandSetJsonArr.length()];
				commandArr = new String[sshCommandSetJsonArr.length()];
				rawCommandArr = new String[sshCommandSetJsonArr.length()];
				final int[] timeArr = new int[sshCommandSetJsonArr.length()];
				for (int i = 0; i < sshCommandSetJsonArr.length(); i++) {
					final JSONObject sshCommandSetJson = (JSONObject) sshCommandSetJsonArr.get(i);
					promptArr[i] = sshCommandSetJson.getString("prompt");
					commandArr[i] = sshCommandSetJson.getString("command");
					rawCommandArr[i] = sshCommandSetJson.getString("rawCommand");
					timeArr[i] = sshCommandSetJson.getInt("timeOut");
				}
				// "isTelnet" defaults to false when absent, while "removeEnter" is required and
				// throws if missing.
				result = cliInstance.excuteCliCommand(promptArr, commandArr, rawCommandArr, timeArr,
						execCliSessionJson.optBoolean("isTelnet"), customCliActionData.getBoolean("removeEnter"));
			} catch (final Exception e) {
				LOGGER.log(Level.INFO, e.getMessage());
				syncStatus = 2;
				resultJson.put("syncStatus", syncStatus);
				resultJson.put("isSync", false);
				// Returns early, so a failed command run never reaches the final connection; a
				// timeout, for example, yields {"syncStatus":2,"isSync":false}.
				return resultJson;
			}
		}
		// Final call
		final JSONObject connCliSessionJson = customCliActionData.getJSONObject("connCliSession");
		// If building this session succeeds, syncStatus becomes 1 and isSync true; if build
		// throws, the catch reports 2 and false.
		try (SshCliInstance cliInstance = new SshCliInstance().build(connCliSessionJson);) {
			result = "SUCCESS";
			if ("SUCCESS".equals(result)) {
				syncStatus = 1;
			}
			resultJson.put("result", result);
			resultJson.put("syncStatus", syncStatus);

			boolean isSync = false;
			if (syncStatus == 1) {
				isSync = true;
			}
			resultJson.put("isSync", isSync);

		} catch (final Exception exception) {
			LOGGER.log(Level.INFO, exception.getMessage());
			LOGGER.log(Level.FINEST, exception.getMessage(), exception);
			syncStatus = 2;
			resultJson.put("syncStatus", syncStatus);
			resultJson.put("isSync", false);
		}
		return resultJson;
	}

	public boolean changePassword() {
		
		final String result = resetRemotePassword(this.customCliActionData);
		
	     // Any output other than SUCCESS, in any letter case, counts as failure; the exact text
	     // comes from excuteCliCommand.
	     if (result.equalsIgnoreCase("SUCCESS")) {
	            return true;
	        }

		return false;
		 
		
	}
	
    public static String resetRemotePassword(JSONObject actionData) {
        String[] promptArr = null;
        String[] commandArr = null;
        String[] rawCommandArr = null;
        String result = null;
        JSONObject execCliSessionJson = actionData.getJSONObject("execCliSession");
        try (SshCliInstance cliInstance = new SshCliInstance().build(execCliSessionJson);) {
            // Unlike the verify path, the command set is required here; a missing key throws and
            // is rethrown wrapped.
            JSONArray sshCommandSetJsonArr = actionData.getJSONObject("sshCommandSet").getJSONArray("commandSet");
            promptArr = new String[sshCommandSetJsonArr.length()];
            commandArr = new String[sshCommandSetJsonArr.length()];
            rawCommandArr = new String[sshCommandSetJsonArr.length()];
            int[] timeArr = new int[sshCommandSetJsonArr.length()];
            for (int i = 0; i < sshCommandSetJsonArr.length(); i++) {
                JSONObject sshCommandSetJson = (JSONObject) sshCommandSetJsonArr.get(i);
                promptArr[i] = sshCommandSetJson.getString("prompt");
                commandArr[i] = sshCommandSetJson.getString("command");
                rawCommandArr[i]= sshCommandSetJson.getString("rawCommand");
                timeArr[i] = sshCommandSetJson.getInt("timeOut");
            }
            result = cliInstance.excuteCliCommand(promptArr, commandArr, rawCommandArr, timeArr,
                    execCliSessionJson.optBoolean("isTelnet"),
                    actionData.getBoolean("removeEnter")
            );
            // The raw CLI result string is returned unchanged, and changePassword compares it to
            // "SUCCESS" ignoring case.
            return result;
        } catch (Exception exception) {
        	LOGGER.log(Level.INFO, exception.getMessage());
        	LOGGER.log(Level.FINEST, exception.getMessage(), exception);
            // Wrapping the exception, rather than only its message, keeps the cause for callers of
            // changePassword.
            throw new RuntimeException(exception);
        }
    }


}
