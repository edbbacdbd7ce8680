/*
 * Starts the program through Host, then runs a script of user actions one line at a time through
 * Host.run, echoing each action first so the output shows where a failure happened. The script
 * comes from the system property "script", which holds either the actions or "@" and a file to
 * read them from.
 */
package com.ralrilia.net.pop;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the program with the stand-in server and plays a script of user actions, given
 * as -Dscript="tap 240 400; wait 1000; shot login.png" or -Dscript=@file (one action a line).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
	@Test
	public void play() throws Exception {
		String script = System.getProperty("script", "");
		if (script.startsWith("@")) {
			// The part after "@" is the file path, read as UTF-8.
			script = new String(Files.readAllBytes(Paths.get(script.substring(1))), "UTF-8");
		}
		Host.start();
		// Splitting on both ";" and newlines lets the inline and the file form share one loop;
		// with no property the script is empty and one empty line reaches Host.run.
		for (String line : script.split("[;\n]")) {
			System.out.println("> " + line.trim());
			Host.run(line);
		}
	}
}
