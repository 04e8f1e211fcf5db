package com.privitra.gateway.tool;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs a tool's main in its own JVM, as its users do, in a working folder, with the
 * given standard input, for at most the given seconds; gives back what it printed and its exit code.
 */
public final class ToolRun {
	public final String out, err;
	public final int exit;

	private ToolRun(String out, String err, int exit) {
		this.out = out;
		this.err = err;
		this.exit = exit;
	}

	public static ToolRun run(Path dir, String input, int seconds, String main, String... args) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(main);
		for (String a : args) {
			cmd.add(a);
		}
		Path out = Files.createTempFile(dir, "out", ".txt"), err = Files.createTempFile(dir, "err", ".txt");
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectOutput(out.toFile()).redirectError(err.toFile())
				.start();
		p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		p.getOutputStream().close();
		if (!p.waitFor(seconds, TimeUnit.SECONDS)) {
			p.destroyForcibly();
		}
		return new ToolRun(new String(Files.readAllBytes(out), StandardCharsets.UTF_8),
				new String(Files.readAllBytes(err), StandardCharsets.UTF_8), p.isAlive() ? -1 : p.exitValue());
	}
}
