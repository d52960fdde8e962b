/*
 * Builds a curl command line from the options, then the headers, then the URL, prints it and
 * starts curl as a child process, returning its standard output. Headers and options pile up
 * across calls, so they must all be added before getInputStream, and each call starts a new
 * process with everything added so far.
 */
package jalvazo.com.curl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs the curl program, with no shell, and hands on what it writes to its standard output.
 */
public class Curl {

	private static final String HIDDEN_BODY = "<hidden body>";

	private final String url;

	private final List<String> headers = new ArrayList<>();

	private final List<String> options = new ArrayList<>();

	private boolean hidingBody = false;

	public Curl(String url) {
		this.url = url;
	}

	/**
	 * When true, the printed command shows a placeholder in place of each -d value.
	 */
	public void setHidingBody(boolean hidingBody) {
		this.hidingBody = hidingBody;
	}

	/**
	 * Adds the header as a -H option.
	 */
	public void addHeader(String header) {
		this.headers.add("-H");
		this.headers.add(header);
	}

	/**
	 * Adds the options as they are given.
	 */
	public void addOptions(String... options) {
		if (options != null) {
			Collections.addAll(this.options, options);
		}
	}

	/**
	 * Starts curl, silent but for its errors, and returns its standard output.
	 */
	public InputStream getInputStream() throws IOException {
		List<String> command = new ArrayList<>();
		command.add("curl");
		// -sS hides the progress meter but keeps error messages, which reach this program's
		// standard error through the inherited redirect below.
		command.add("-sS");
		command.addAll(this.options);
		command.addAll(this.headers);
		command.add(this.url);

		StringBuilder line = new StringBuilder("[Curl]");
		for (int i = 0; i < command.size(); i++) {
			// Hides the value that follows each -d. For [curl, -sS, -d, body, url], index 3 prints
			// the placeholder, but the process still gets the real body.
			boolean hidden = this.hidingBody && i > 0 && "-d".equals(command.get(i - 1));
			line.append(' ').append(hidden ? HIDDEN_BODY : command.get(i));
		}
		System.out.println(line);

		// The Process is not kept, so its exit status is not read. The caller sees only the output
		// stream, which it must read and close.
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		return process.getInputStream();
	}

}
