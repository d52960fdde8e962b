/*
 * Example: does the host window's part around SentinelActivator, on the console.
 * Commands: c2v, activate <productKey>, apply [file].
 */
import jalvazo.com.license.sentinel.SentinelActivator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Scanner;

public final class ActivatorExample {

	public static void main(String[] args) {
		String command = args.length > 0 ? args[0] : "";
		String argument = args.length > 1 ? args[1] : null;
		// Only the apply command uses its second argument as a file path; for every other command
		// chosenPath stays null, so the chooser below falls back to the file the activator
		// proposes.
		String chosenPath = "apply".equals(command) ? argument : null;

		SentinelActivator activator = SentinelActivator.getInstance();
		activator.setFileBrowser(file -> {
			System.out.println("[Example] file: " + file.getAbsolutePath());
			try {
				System.out.println(Files.readString(file.toPath()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		// The extension argument is ignored; for example "apply v2c.txt" yields new
		// File("v2c.txt"), while plain "apply" returns principalFile unchanged.
		activator.setFileChooser((extension, principalFile) -> chosenPath == null ? principalFile : new File(chosenPath));
		activator.setOnCreatedC2V(success -> System.out.println("[Example] C2V creation succeeded: " + success));
		activator.setOnCreatedV2CP(success -> System.out.println("[Example] V2CP creation succeeded: " + success));
		activator.setOnAppliedV2CP(success -> System.out.println("[Example] V2CP application succeeded: " + success));
		activator.setOnAlreadyKeysAre(silent -> {
			System.out.print("[Example] Keys are attached but none is running. Create a C2V of this host? (y/n) ");
			Scanner scanner = new Scanner(System.in);
			// Returns true only for a line reading y or Y after trimming; closed input or any
			// other answer yields false, and the silent flag is not consulted.
			return scanner.hasNextLine() && scanner.nextLine().trim().equalsIgnoreCase("y");
		});

		boolean result = false;
		if ("c2v".equals(command)) {
			result = activator.createC2V();
		} else if ("activate".equals(command)) {
			// With no product key given, argument is null and is passed on as is.
			result = activator.createV2CP(argument);
		} else if ("apply".equals(command)) {
			result = activator.applyV2CP();
		} else {
			// An empty or unknown command prints usage and returns before any activator operation
			// runs, so no result line is printed.
			System.out.println("[Example] commands: c2v | activate <productKey> | apply [file]");
			return;
		}

		System.out.println("[Example] " + command + " returned " + result);
	}

}
