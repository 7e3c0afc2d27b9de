/*
 * Verifies that a parsed command line holds every required option, printing the usage and failing
 * otherwise.
 */
package com.dalralin;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Checks the server's command line.
 */
public class ServerOptions {

	/**
	 * Throws, after printing the usage, when the command line lacks one of the required options.
	 * The optional ones may be absent.
	 */
	public static void processOptions(CommandLine cmd, Options options, String[] requiredOptionNames, String[] optionalOptionNames,
			String commandName) throws ParseException {
		StringBuilder missing = new StringBuilder();
		for (String name : requiredOptionNames) {
			if (!cmd.hasOption(name)) {
				// Collects the absent names, comma separated. Required a, b and c with a and c
				// absent gives the message "Missing required options: a, c".
				missing.append(missing.length() == 0 ? "" : ", ").append(name);
			}
		}
		if (missing.length() > 0) {
			// The usage goes to standard output before the exception is thrown.
			new HelpFormatter().printHelp(commandName, options);
			throw new MissingOptionException("Missing required options: " + missing);
		}
	}
}
