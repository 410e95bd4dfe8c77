// Stand-in for the EDIABAS engine (EdiabasLib's EdiabasNet, a .NET library that interprets the
// SGBD job programs in the user's data folder). That engine is not available to this build.
// This plain stand-in resolves the SGBD file in the ECU folder and runs a few fixed UDS jobs,
// computing their results from the telegrams it exchanges through the given transport. The ECU
// address of each SGBD comes from "standin-addresses.properties" in the ECU folder
// (<sgbd name>=<hex address>), since the stand-in cannot read it from the job program.
package ediabaslib;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public final class EdiabasNet {
	public static final String ENGINE_NAME = "EdiabasLib stand-in";

	/** Sends one telegram (ECU address, then the service bytes) and returns the ECU's answer. */
	public interface TelegramTransport {
		byte[] exchange (byte[] telegram) throws Exception;
	}

	/** A job that cannot run: missing SGBD, unknown job, bad argument or negative ECU answer. */
	public static final class JobException extends Exception {
		public JobException (String message) { super (message); }
	}

	private final File ecuPath;
	private final TelegramTransport transport;

	public EdiabasNet (File ecuPath, TelegramTransport transport) {
		this.ecuPath = ecuPath;
		this.transport = transport;
	}

	/** The SGBD's file base name as found in the ECU folder (.prg or .grp, any case). */
	public String resolveSgbd (String sgbd) throws JobException {
		File[] files = ecuPath.listFiles ();
		if (files != null) {
			for (File file : files) {
				String name = file.getName ();
				int dot = name.lastIndexOf ('.');
				if (dot <= 0 || !file.isFile ()) continue;
				String ext = name.substring (dot + 1).toLowerCase (Locale.ROOT);
				if ((ext.equals ("prg") || ext.equals ("grp")) && name.substring (0, dot).equalsIgnoreCase (sgbd))
					return name.substring (0, dot).toLowerCase (Locale.ROOT);
			}
		}
		throw new JobException ("SYS-0002: ECU OBJECT FILE NOT FOUND: " + sgbd);
	}

	/**
	 * Runs a job and returns its result sets, each a map of result name to value.
	 * IDENT reads the VIN (DID F190); FS_LESEN reads the stored DTCs (0x19 0x02); STATUS_LESEN
	 * reads each argument as a 4-hex-digit DID and reports STAT_<DID>_WERT as the unsigned value.
	 * The last set holds JOB_STATUS.
	 */
	public List<Map<String, String>> executeJob (String sgbd, String job, List<String> arguments) throws Exception {
		String resolved = resolveSgbd (sgbd);
		int address = address (resolved);
		List<Map<String, String>> sets = new ArrayList<> ();
		String name = job.toUpperCase (Locale.ROOT);
		if (name.equals ("IDENT")) {
			byte[] data = readDid (address, 0xF190);
			Map<String, String> set = new LinkedHashMap<> ();
			set.put ("VIN", new String (data, "US-ASCII").trim ());
			sets.add (set);
		} else if (name.equals ("FS_LESEN")) {
			byte[] answer = request (address, new byte[] { 0x19, 0x02, (byte) 0xFF }, 0x59);
			// After 59 02 and the availability mask come 3 DTC bytes and 1 status byte per entry.
			for (int i = 3; i + 3 < answer.length; i += 4) {
				Map<String, String> set = new LinkedHashMap<> ();
				set.put ("F_ORT_NR", String.format ("%02X%02X%02X", answer[i] & 0xff, answer[i + 1] & 0xff, answer[i + 2] & 0xff));
				set.put ("F_STATUS", String.format ("%02X", answer[i + 3] & 0xff));
				sets.add (set);
			}
		} else if (name.equals ("STATUS_LESEN")) {
			Map<String, String> set = new LinkedHashMap<> ();
			for (String argument : arguments) {
				if (!argument.matches ("[0-9A-Fa-f]{4}")) throw new JobException ("SYS-0010: INVALID ARGUMENT: " + argument);
				byte[] data = readDid (address, Integer.parseInt (argument, 16));
				long value = 0;
				for (byte b : data) value = (value << 8) | (b & 0xff);
				set.put ("STAT_" + argument.toUpperCase (Locale.ROOT) + "_WERT", Long.toString (value));
			}
			sets.add (set);
		} else {
			throw new JobException ("SYS-0008: JOB NOT FOUND: " + job);
		}
		Map<String, String> status = new LinkedHashMap<> ();
		status.put ("JOB_STATUS", "OKAY");
		sets.add (status);
		return sets;
	}

	private byte[] readDid (int address, int did) throws Exception {
		byte[] answer = request (address, new byte[] { 0x22, (byte) (did >> 8), (byte) did }, 0x62);
		if (answer.length < 3 || (answer[1] & 0xff) != (did >> 8) || (answer[2] & 0xff) != (did & 0xff))
			throw new JobException ("ERROR_ECU_INCORRECT_RESPONSE");
		byte[] data = new byte[answer.length - 3];
		System.arraycopy (answer, 3, data, 0, data.length);
		return data;
	}

	private byte[] request (int address, byte[] service, int positiveSid) throws Exception {
		byte[] telegram = new byte[service.length + 1];
		telegram[0] = (byte) address;
		System.arraycopy (service, 0, telegram, 1, service.length);
		byte[] answer = transport.exchange (telegram);
		if (answer == null || answer.length == 0) throw new JobException ("IFH-0009: NO RESPONSE FROM CONTROLUNIT");
		if ((answer[0] & 0xff) == 0x7F)
			throw new JobException (String.format ("ERROR_ECU_NEGATIVE_RESPONSE %02X", answer.length > 2 ? answer[2] & 0xff : 0));
		if ((answer[0] & 0xff) != positiveSid) throw new JobException ("ERROR_ECU_INCORRECT_RESPONSE");
		return answer;
	}

	private int address (String resolvedSgbd) throws Exception {
		File table = new File (ecuPath, "standin-addresses.properties");
		Properties properties = new Properties ();
		if (table.isFile ()) {
			try (InputStream input = new FileInputStream (table)) { properties.load (input); }
		}
		for (String key : properties.stringPropertyNames ()) {
			if (key.trim ().equalsIgnoreCase (resolvedSgbd)) {
				String value = properties.getProperty (key).trim ();
				if (value.startsWith ("0x") || value.startsWith ("0X")) value = value.substring (2);
				return Integer.parseInt (value, 16) & 0xff;
			}
		}
		throw new JobException ("SYS-0002: NO ECU ADDRESS FOR " + resolvedSgbd);
	}
}
