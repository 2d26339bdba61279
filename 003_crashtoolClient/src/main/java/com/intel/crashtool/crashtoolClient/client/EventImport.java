/*
 * Imports events from a CSV export. Each row after the header is mapped by fixed column index to
 * an Event with its Build and sent through a CrashToolClientMPTA connected to port 4000 on
 * localhost. For rows with a log file, an SQL update statement is appended to a text output file.
 * Any exception stops the import and prints its stack trace. The reader, the writer and the client
 * are released in the finally block.
 */
package com.intel.crashtool.crashtoolClient.client;

import com.intel.crashtool.crashtoolDb.client.CrashToolClientException;
import com.intel.crashtoolserver.bean.Build;
import com.intel.crashtoolserver.bean.Event;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.IOUtils;

public class EventImport {

	/**
	 * Shared parser for formatDate; the date column must match this pattern exactly or it becomes
	 * null.
	 */
	private static DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static void main(String[] args) {

		// The string values are escaped through sqlValue before being inserted; %b writes rejected
		// as true or false.
		String pattern = "update event set logFile = '%s', fileOrigin = '%s'," +
				 			"insertedFileDate = '%s', rejected= %b where eventId = '%s';";
		BufferedReader bufRdr = null;
		BufferedWriter out = null;
		CrashToolClientMPTA crashToolClient = null;
		try {
			// The client is assigned to crashToolClient only after connect succeeds, so the
			// finally block disconnects only a connected client.
			CrashToolClientMPTA client = new CrashToolClientMPTA("localhost", 4000);
			client.connect();
			crashToolClient = client;

			File file = new File("C:/Users/exampleuser/Desktop/CSVFile_2012-04-04T13_38_11.csv");
			bufRdr  = new BufferedReader(new FileReader(file));
			String line = null;
			String output = null;

			// Skip first line
			bufRdr.readLine();

			// Open the outputFile
			FileWriter fstream = new FileWriter("C:/Users/exampleuser/Desktop/out.txt");
			out = new BufferedWriter(fstream);

			/* read file line by line */
			while ((line = bufRdr.readLine()) != null) {
				// A limit of -1 keeps trailing empty fields, so empty last columns still get
				// indexes; a row with fewer than 40 fields throws at the highest index read (39)
				// and ends the import.
				String[] st = line.split(",", -1);

				String eventId = st[1];
				String event = st[2];
				String type = st[3];
				String data0 = st[4];
				String data1 = st[5];
				String data2 = st[6];
				Date date = formatDate(st[7]);
				// A non-numeric uptime throws and ends the whole import through the outer catch;
				// the finally block still closes the files and disconnects.
				long uptime = Long.parseLong(st[8]);
				String logFile = st[9];
				String data3 = st[13];
				String data4 = st[14];
				String data5 = st[15];
				String testId = st[16];
				String origin = st[17];
				String fileOrigin = st[18];
				String insertedFileDate = st[20];
				// Only "true", in any case, gives true; an empty or other value gives false.
				boolean rejected = Boolean.parseBoolean(st[21]);
				String buildId = st[23];
				String typeBuild = st[24];
				String name = st[25];
				String project = st[27];
				String variant = st[28];
				String fingerPrint = st[29];
				String kernelVersion = st[30];
				String buildUserHostname = st[31];
				String modemVersion = st[32];
				String ifwiVersion = st[33];
				String iafwVersion = st[34];
				String scufwVersion = st[35];
				String punitVersion = st[36];
				String valhooksVersion = st[37];
				String deviceId = st[39];
				// The CSV has no IMEI column, so an empty string is sent.
				String imei  = ""; // UNKNOWN
				Build build = new Build(buildId, fingerPrint, kernelVersion, buildUserHostname, modemVersion, ifwiVersion, iafwVersion, scufwVersion, punitVersion, valhooksVersion);
				Event eventObj = new Event(eventId, event, type, data0, data1, data2, data3, data4, data5, date, deviceId, imei, uptime, null, build);
				
				// The event is sent before its update line is written, so a send failure ends the
				// import without writing that row's statement.
				crashToolClient.send(eventObj);
				System.out.println(eventObj);		
				
				
				
				// Generate the query and add it to the outputFile

				if(logFile != null && !logFile.equals("")){
					// For example, a log file named a'b.zip is written as 'a''b.zip' inside the
					// statement.
					output = String.format(pattern,  sqlValue(logFile), sqlValue(fileOrigin), sqlValue(insertedFileDate), rejected, sqlValue(eventId));
					out.write(output+"\n");
				}
			}
			bufRdr.close();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes both quietly, whether they are still open, already closed or never opened
			// (null).
			IOUtils.closeQuietly(bufRdr, out);
			if (crashToolClient != null) {
				try {
					crashToolClient.disconnect();
				} catch (CrashToolClientException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Quotes a value for a MariaDB string literal: backslashes and apostrophes are doubled. */
	private static String sqlValue(String s) {
		return s.replace("\\", "\\\\").replace("'", "''");
	}


	/**
	 * Returns null for null, empty or unparsable text; a parse failure also prints its stack
	 * trace.
	 */
	public static Date formatDate(String s){
		if(s != null && !s.equals("")){
			try {
				return df.parse(s);
			} catch (ParseException e) {
				e.printStackTrace();
				return null;
			}	
		}
		return null;
	}
}
