/*
 * Turns newline-separated text into a list of regular expressions and tests command strings
 * against it. A line starting with ### sets blacklist mode if it contains BLACKLIST, otherwise
 * whitelist mode; other # lines and blank lines are skipped.
 */
package com.privitra.websocket.ssh;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class CommandList {
	public List<Pattern> commands = new ArrayList<Pattern>();
	public boolean isBalcklist;
	public CommandList(String cmdStr)
	{
		for (String cmd:cmdStr.split("\n"))
		{
			// Strips a trailing carriage return so text with CRLF line endings gives the same
			// patterns.
			if(cmd.endsWith("\r"))
				cmd = cmd.substring(0, cmd.length()-1);
			if(cmd.length()==0)
				continue;
			else if(cmd.startsWith("#"))
			{
				if(cmd.startsWith("###"))
					isBalcklist = cmd.contains("BLACKLIST");
			}
			else
			{
				commands.add(Pattern.compile(cmd));
			}
		}
	}
	public boolean isAllowed(String cmd)
	{
		// Null or empty commands are allowed in both modes. Otherwise matches() must cover the
		// whole string: with the pattern ls.* the command ls -l matches, so a blacklist rejects it
		// and a whitelist accepts it; an empty whitelist rejects every non-empty command.
		if(cmd==null||cmd.length()==0)
			return true;
		boolean hasCmd = false;
		for(int i=0,size=commands.size();i<size;i++)
		{
			if(commands.get(i).matcher(cmd).matches())
			{
				hasCmd = true;
				break;
			}
		}
		if(isBalcklist)
		{
			return hasCmd == false;
		}
		else
		{
			return hasCmd == true;
		}
	}
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(isBalcklist?"Blacklist: ":"Whitelist: ");
		int size = commands.size();
		for(int i=0;i<size;i++)
		{
			if(i>0){
				builder.append(", ");
			}
			builder.append(commands.get(i).toString());
		}
		return builder.toString();
	}
	
}
