/*
 * Extracts zip, tar, gz and tar.gz files to disk, builds tar files, rewrites zip files and lists
 * or reads the entries of archives, including the members of a tar.gz entry held inside an outer
 * archive. extractArchive picks an extractor by file suffix, and in recursive mode each extracted
 * file is passed back to extractArchive, so nested archives unpack into subfolders named by
 * getUncompressedFileName. The entry-based extractors pass each entry path through checkEntryPath
 * before writing. The boolean extractors log I/O errors and return false, while the other methods
 * throw. getArchiveInputStream and getEntryContent return open streams that the caller must read
 * and close.
 */
package com.intel.crashtool.util;

import com.intel.crashtool.bean.ArchiveEntryBean;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Helper class to manipulate compressed files
 */
public class CtArchiveUtils {

	final private static Logger logger = Logger.getLogger(CtArchiveUtils.class);
	

	/**
	 * Create a stream on a file. If file is compressed then return the 
	 * archive decompressed behind the compressed ones otherwise return
	 * directly the archive
	 * 
	 * @throws FileNotFoundException
	 * @throws ArchiveException 
	 */
	static public ArchiveInputStream getArchiveInputStream(File file) throws FileNotFoundException, ArchiveException{
		// A null file skips all work and returns null.
		ArchiveInputStream archive = null;
		if (file != null){
			CompressorInputStream compressed = null;
			InputStream logfileInputStream = new BufferedInputStream(new FileInputStream(file));
			try{
				// Compression is detected from the stream's leading bytes, which needs mark/reset;
				// the BufferedInputStream supplies it. A compressed file is then decompressed and
				// its content is opened as an archive.
				compressed = new CompressorStreamFactory().createCompressorInputStream(logfileInputStream);
				archive = new ArchiveStreamFactory().createArchiveInputStream(new BufferedInputStream(compressed));

			}catch (CompressorException ex){
				// A CompressorException means the file is not compressed, so the same buffered
				// stream is opened as a plain archive. An unknown archive format still throws
				// ArchiveException to the caller.
				archive = new ArchiveStreamFactory().createArchiveInputStream(logfileInputStream);

			}finally{
				// An unknown format leaves archive null and the file is closed here.
				if (archive == null) IOUtils.closeQuietly(logfileInputStream);
			}
		}
		return archive;
	}
	/**
	 * Extract archive in the archive folder.
	 * 
	 * @param filePath the filePath of the archive to extract
	 * @param destinationPath the folder destination where to extract the archive content
     * @return true or false
	 */
	public static boolean extractArchive(String filePath, String destinationPath){
		// Defaults to non-recursive extraction with isRoot true, so the entries land directly in
		// destinationPath with no subfolder.
		return extractArchive(filePath, destinationPath, false, true);
	}
	
	/**
	 * Extract archive in the archive folder.
	 * 
	 * @param filePath the filePath of the archive to extract
	 * @param destinationPath the folder destination where to extract the archive content
	 * @param recursive used to defined if the results archives should also be extracted
	 * @param isRoot used to defined if the archive is top root of the file system.
     * @return true or false
	 */
	public static boolean extractArchive(String filePath, String destinationPath,
			boolean recursive, boolean isRoot) {
		logger.info("Extract " + filePath + " in " + destinationPath);
		// The "tar.gz" test must come before ".gz", because every tar.gz name also ends with
		// ".gz"; "logs.tar.gz" would otherwise only be gunzipped.
		if (filePath.endsWith("tar.gz")) {
			return untargz(filePath, destinationPath, recursive, isRoot);
		} else if (filePath.endsWith(".zip")) {
			return unzip(filePath, destinationPath, recursive, isRoot);
		} else if (filePath.endsWith(".gz")) {
			return ungz(filePath, destinationPath);
		} else if (filePath.endsWith(".tar")) {
			return untar(filePath, destinationPath, recursive, isRoot);
		}
		// An unknown suffix counts as success. In recursive mode this is what ends the recursion
		// for ordinary extracted files.
		return true;
	}

	public static boolean unzip(String filePath, String destinationPath,
			boolean recursive, boolean isRoot) {

		// Starts true and only becomes false on an exception or on a failed nested extraction.
		boolean unzipOk = true;
		byte[] data = new byte[2048];
		FileInputStream fis = null;
		ZipArchiveInputStream zis = null;
		ArchiveEntry entry = null;
		String path = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;

		try {
			fis = new FileInputStream(filePath);
			zis = new ZipArchiveInputStream(fis);

			// For "/data/a.zip" the folder is "/a", which keeps the leading separator, so a
			// non-root call writes into destinationPath + separator + "/a". java.io.File resolves
			// that to destinationPath/a.
			String folder = getUncompressedFileName(filePath);
			if (!isRoot) {
				destinationPath += File.separator + folder;
			}
			File folderDest = new File(destinationPath);
			folderDest.mkdirs();
			while (null != (entry = zis.getNextEntry())) {
				path = destinationPath + File.separator + entry.getName();
				// An entry such as "../x" makes checkEntryPath throw IOException. The catch below
				// then stops the whole extraction and returns false, and files already written are
				// kept.
				checkEntryPath(destinationPath, path);
				File file = new File(path);

				if (entry.isDirectory()) {
					file.mkdirs();
				} else {

					// The entry path always starts with destinationPath, so getParentFile is never
					// null here.
					file.getParentFile().mkdirs();

					fos = new FileOutputStream(file);
					bos = new BufferedOutputStream(fos);

					int count;
					// The archive stream returns -1 at the end of the current entry, not at the
					// end of the archive, so this copies exactly one entry.
					while ((count = zis.read(data)) != -1) {
						bos.write(data, 0, count);
					}
					bos.flush();
					bos.close();
					fos.close();
					// Each extracted file is offered to extractArchive again with isRoot false;
					// a failed nested call makes unzipOk false.
					if (recursive) {
						// The nested call comes before "&& unzipOk", so it still runs after an
						// earlier failure. Writing "unzipOk && ..." would skip it once unzipOk was
						// false.
						unzipOk = CtArchiveUtils.extractArchive(path,
								destinationPath, recursive, false) && unzipOk;
					}
				}
			}

		} catch (FileNotFoundException e) {
			logger.error("Cannot find file " + filePath, e);
			unzipOk = false;
		} catch (IOException e) {
			logger.error("Cannot get entry from archive " + filePath, e);
			unzipOk = false;
		} finally {
			try {
				if (zis != null) {
					zis.close();
				}
				if (fis != null) {
					fis.close();
				}
				if (bos != null) {
					bos.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				logger.error("Can't close properly streams", e);
			}
		}
		logger.info(filePath + " zip entry is extracted to the folder "
				+ destinationPath);
		return unzipOk;
	}

	/**
	 * Archive the files and save it in destPath
	 *
	 */
	public static void tar(List<File> filesToTar, String destPath) throws IOException {

		FileOutputStream dest = new FileOutputStream(destPath);
		TarArchiveOutputStream out = new TarArchiveOutputStream(new BufferedOutputStream(dest));
		out.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
		for (File f : filesToTar) {

			out.putArchiveEntry(new TarArchiveEntry(f));
			BufferedInputStream origin = new BufferedInputStream(
					new FileInputStream(f));
			byte[] data = new byte[2048];
			int count;
			while ((count = origin.read(data)) != -1) {
				out.write(data, 0, count);
			}
			// closeArchiveEntry must follow each entry's data so that the entry is padded before
			// the next header is written.
			out.closeArchiveEntry();
			out.flush();
			origin.close();

		}
		out.close();
	}

	public static boolean untargz(String filePath, String destinationPath,
			boolean recursive, boolean isRoot) {

		// Step one gunzips the file into destinationPath. For "/in/logs.tar.gz" and "/out", ungz
		// writes "/out/logs.tar". That intermediate file is not removed afterwards.
		boolean untargzOk = CtArchiveUtils.ungz(filePath, destinationPath);

		if (untargzOk) {
			// getBaseName drops only the last extension, so "logs.tar.gz" gives "logs.tar", which
			// matches the name ungz produced.
			String tarFileName = FilenameUtils.getBaseName(filePath);
			String tarFullPath = destinationPath + File.separator + tarFileName;
			untargzOk = CtArchiveUtils.untar(tarFullPath, destinationPath,
					recursive, isRoot);
		}
		return untargzOk;
	}

	public static boolean untar(String filePath, String destinationPath,
			boolean recursive, boolean isRoot) {

		// Follows the same flow as unzip: an optional subfolder, a path check per entry, a
		// streamed copy of each file entry, and optional recursion into extracted files.
		boolean untarOk = true;
		FileInputStream fis = null;
		TarArchiveInputStream tis = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;

		try {
			fis = new FileInputStream(filePath);
			tis = new TarArchiveInputStream(fis);

			ArchiveEntry entry = null;

			int nbEntries = 0;
			String path = null;
			String folder = getUncompressedFileName(filePath);
			if (!isRoot) {
				destinationPath += File.separator + folder;
			}
			File folderDest = new File(destinationPath);
			folderDest.mkdirs();
			while ((entry = tis.getNextEntry()) != null) {
				path = destinationPath + File.separator + entry.getName();
				checkEntryPath(destinationPath, path);
				// The file is opened at 277 with a "/"-joined path, while directories and parents
				// use File.separator. Both forms are checked so that the path actually written is
				// validated too.
				checkEntryPath(destinationPath, destinationPath + "/" + entry.getName());
				if (entry.isDirectory()) {
					File file = new File(path);
					file.mkdirs();
				} else {
					// Only regular-file entries are counted; directory entries are not included in
					// the logged total.
					nbEntries++;

					byte[] data = new byte[2048];

					new File(path).getParentFile().mkdirs();
					fos = new FileOutputStream(destinationPath + "/" + entry.getName());
					bos = new BufferedOutputStream(fos);

					int count;

					while ((count = tis.read(data)) != -1) {
						bos.write(data, 0, count);
					}

					bos.flush();
					bos.close();
					fos.close();

					// Nested archives are extracted into a subfolder of the current destination;
					// a failed nested call makes untarOk false.
					if (recursive) {
						// Nested archives get isRoot false, so each one unpacks into a subfolder
						// of the current destination named after it.
						untarOk = CtArchiveUtils.extractArchive(path,
								destinationPath, recursive, false) && untarOk;
					}
				}
			}
			logger.info(nbEntries + " files unTARed to the folder "
					+ destinationPath);
		} catch (FileNotFoundException e) {
			logger.error("Cannot find file " + filePath, e);
			untarOk = false;
		} catch (IOException e) {
			logger.error("Cannot get entry from archive " + filePath, e);
			untarOk = false;
		} finally {
			try {
				if (tis != null) {
					tis.close();
				}
				if (fis != null) {
					fis.close();
				}
				if (bos != null) {
					bos.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				logger.error("Can't close properly streams", e);
			}
		}
		return untarOk;
	}
	
	/**
	 * Directory entries become folders; the parent folders of each file are created as needed.
	 */
	public static void untar(InputStream in, String destFolder)
			throws IOException {

		// Closing tis at the end also closes the caller's stream. Any IOException, including a
		// path-check failure, propagates with no cleanup, and files already written stay on disk.
		TarArchiveInputStream tis = new TarArchiveInputStream(in);
		ArchiveEntry entry = null;
		int nbEntries = 0;
		while ((entry = tis.getNextEntry()) != null) {
			// Unlike the path-based untar, this count includes directory entries.
			nbEntries++;
			int count;
			byte[] data = new byte[2048];

			checkEntryPath(destFolder, destFolder + "/" + entry.getName());
			if (entry.isDirectory()) {
				new File(destFolder + "/" + entry.getName()).mkdirs();
				continue;
			}
			new File(destFolder + "/" + entry.getName()).getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(destFolder
					+ "/" + entry.getName());
			BufferedOutputStream dest = new BufferedOutputStream(fos);

			while ((count = tis.read(data)) != -1) {
				dest.write(data, 0, count);
			}

			dest.flush();
			dest.close();
		}
		tis.close();
		logger.debug(nbEntries + " files unTARed to the folder "
				+ destFolder);

	}
	
	/**
	 * Decompresses a single gzip file into destinationPath, creating that folder if needed. It
	 * returns false after logging any I/O error.
	 */
	public static boolean ungz(String filePath, String destinationPath) {
		boolean unGzOk = true;
		FileInputStream fis = null;
		GZIPInputStream gz = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try {

			fis = new FileInputStream(filePath);
			gz = new GZIPInputStream(fis);

			File dest = new File(destinationPath);
			dest.mkdirs();

			int count;
			byte[] data = new byte[2048];

			// Takes the text after the last separator and drops the last three characters. This
			// relies on filePath ending in ".gz": "/in/app.log.gz" becomes "app.log". Both callers
			// only pass such names.
			String targetUnGzFile = filePath.substring(
					filePath.lastIndexOf(File.separator) + 1,
					filePath.length() - 3);
			fos = new FileOutputStream(destinationPath
					+ File.separator + targetUnGzFile);
			bos = new BufferedOutputStream(fos);

			while ((count = gz.read(data)) != -1) {
				bos.write(data, 0, count);
			}

			bos.flush();
			bos.close();
			fos.close();

			logger.info("File unGZed to the folder " + destinationPath);

		} catch (FileNotFoundException e) {
			logger.error("Cannot find file " + filePath, e);
			unGzOk = false;
		} catch (IOException e) {
			logger.error("Cannot get entry from archive " + filePath, e);
			unGzOk = false;
		}finally {
			try {
				if (gz != null) {
					gz.close();
				}
				if (fis != null) {
					fis.close();
				}
				if (bos != null) {
					bos.close();
				}
				if (fos != null) {
					fos.close();
				}

			} catch (IOException e) {
				logger.error("Can't close properly streams", e);
			}
		}
		return unGzOk;
	}

	/**
	 * Extract gzip files in the same folder
	 *
	 * @param filePath If filePath indicates a directory then find all gz files in this directory
	 */
	public static void gunzipFiles(String filePath) {
		byte[] buffer = new byte[1024];
		File file = new File(filePath);
		List<File> files;
		if (file.isDirectory()) {
			files = Arrays.asList(file.listFiles());
		} else {
			files = Arrays.asList(file);
		}
		for (File f : files) {
			if (f.getName().endsWith(".gz")) {
				try {

					GZIPInputStream gzipStream = new GZIPInputStream(new FileInputStream(f));

					// The output name is the absolute path minus its last three characters, which
					// is the ".gz" suffix checked above.
					FileOutputStream outFile = new FileOutputStream(f.getAbsolutePath().substring(0, f.getAbsolutePath().length()-3));

					int len;
					while ((len = gzipStream.read(buffer)) > 0) {
						outFile.write(buffer, 0, len);
					}

					gzipStream.close();
					outFile.close();
				} catch (FileNotFoundException e) {
					// Errors are logged per file and the loop moves on to the next file.
					logger.error("Can't find file " + f.getAbsolutePath());
				} catch (IOException e) {
					logger.error("Can't open file " + f.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Add files into a zip file, replacing entries with the same name
	 *
	 * @throws IOException 
	 */
	public static void addFilesToZipFile(File zipFile, File... files) throws IOException
	{
		logger.info("Adding " + files.length + " files to zipFile : " + zipFile.getPath() + " : " + Arrays.toString(files));
		ZipOutputStream out = null;
		byte[] buf = new byte[1024];
		File tempFile = null;

		if(zipFile.exists()){
			//prepare temporary file to override properly the zip file
			tempFile = File.createTempFile(zipFile.getName(), null, zipFile.getAbsoluteFile().getParentFile());
			tempFile.delete();


			// The new zip is written to the temp file beside the old one while the old entries are
			// read from it; it replaces the old zip only once it is complete.
			out = new ZipOutputStream(new FileOutputStream(tempFile));
			ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));

			ZipEntry entry = zin.getNextEntry();
			// copy the existing entries, except those replaced by 'files'
			while (entry != null)
			{
				String name = entry.getName();
				boolean notInFiles = true;
				for (File f : files)
				{
					// Only the bare file name is compared with the full entry name. An entry
					// "dir/x.txt" is therefore never replaced by a file x.txt, and it is copied.
					if (f.getName().equals(name))
					{
						notInFiles = false;
						break;
					}
				}
				if (notInFiles)
				{
					//File not included in the 'files' list, copy it
					out.putNextEntry(new ZipEntry(name));
					int len;
					while ((len = zin.read(buf)) > 0)
					{
						out.write(buf, 0, len);
					}
				}
				entry = zin.getNextEntry();
			}
			// Close the streams
			zin.close();
		}
		
		// When no zip existed yet, the new entries are written straight to zipFile and no move
		// follows.
		if(out == null){
			out = new ZipOutputStream(new FileOutputStream(zipFile));
		}
		// finally add to zipFile the 'files'
		for (int i = 0; i < files.length; i++)
		{
			InputStream in = new FileInputStream(files[i]);

			// Each given file is stored under its bare name, without its folders.
			out.putNextEntry(new ZipEntry(files[i].getName()));

			int len;
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
			out.closeEntry();
			in.close();
		}
		// Close the stream
		out.close();

		//replace zipFile by tempFile, which holds its entries and the new ones.
		if(tempFile != null) Files.move(tempFile.toPath(), zipFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
	/**
	 * Collect, per archive entry whose name matches entryNameRegex,
	 * the lines matching lineRegex
	 *
     * @return result
	 */
	static public Map<String, LinkedList<String>> findExpressionInEntries(ArchiveInputStream archive, String entryNameRegex, String lineRegex){
		BufferedReader reader = null;
		String line = null;
		ArchiveEntry entry = null;
		HashMap<String, LinkedList<String>> result = new HashMap<String, LinkedList<String>>(); 

		logger.info(" Look for " + lineRegex + " over all entries matching " + entryNameRegex + " in archive");
		try{
			// One reader wraps the whole archive stream. The archive's reads end at the current
			// entry's boundary, so readLine returns null once the matching entry is used up.
			reader = new BufferedReader(new InputStreamReader(archive));
			while (null != (entry = archive.getNextEntry())) {
				// String.matches needs the whole name to match, so "app.log" does not match the
				// regex "app" but matches ".*\.log".
				if (entry.getName().matches(entryNameRegex)){
					// If two entries share a name, put replaces the earlier list, so only the last
					// entry's lines remain.
					result.put(entry.getName(), new LinkedList<String>());
					logger.info("Search for " + lineRegex + " in entry:" + entry.getName());
					while (null != (line=reader.readLine())){
						// The whole line must match, so finding "FATAL" anywhere in a line needs a
						// regex such as ".*FATAL.*".
						if (line.matches(lineRegex)){
							result.get(entry.getName()).addLast(line);
						}
					}
				}
			}
		}catch (IOException e){
			logger.error("Cannot access the archive", e);
		}finally{
			if (reader != null){
				try {
					reader.close();
				} catch (IOException e) {
					logger.error("Can't close archive reader", e);
				}
			}
		}


		return result;
	}

	public static void extractZip(ZipFile zipFile, String destFolder) throws IOException {
		// Entries are extracted in the zip's own order. The first exception stops the loop, and
		// earlier files are kept.
		Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zipFile.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			extractZipEntry(zipFile, entry, destFolder);
		}
	}
	
	public static void extractZipEntry(ZipFile zipFile, ZipEntry entry,
			String destFolder) throws IOException {
		extractZipEntry(zipFile, entry, destFolder, entry.getName());
	}

	/**
	 * destFileName lets the entry be written under a different relative name than the one stored
	 * in the zip. That name is still checked against destFolder.
	 */
	public static void extractZipEntry(ZipFile zipFile, ZipEntry entry,
			String destFolder, String destFileName) throws IOException {
		byte[] data = new byte[2048];
		checkEntryPath(destFolder, destFolder + "/" + destFileName);
		if (entry.isDirectory()) {
			new File(destFolder + "/" + destFileName).mkdirs();
			return;
		}
		// The entry stream is opened only for file entries; directory entries return above after
		// mkdirs.
		InputStream fis = zipFile.getInputStream(entry);

		File parentFolder = new File(destFolder + "/" + destFileName).getParentFile();
		if (!parentFolder.exists()) {
			parentFolder.mkdirs();
		}

		FileOutputStream fos = new FileOutputStream(destFolder + "/"
				+ destFileName);
		BufferedOutputStream dest = new BufferedOutputStream(fos);

		int count;

		while ((count = fis.read(data)) != -1) {
			dest.write(data, 0, count);
		}

		dest.flush();
		dest.close();
		fis.close();

		logger.debug(entry.getName() + " zip entry is extracted to the folder "
				+ destFolder);
	}

	/**
	 * Return the list of {@code ArchiveEntryBean}. If archive contains a crash file
	 * then it will be placed at position 0
	 * 
	 * @return the list of {@code ArchiveEntryBean} or empty list in case of error
	 * @throws IOException
	 */
	public static List<ArchiveEntryBean> getArchiveListEntries(String filePath)
			throws IOException {

		List<ArchiveEntryBean> entriesBean = new ArrayList<ArchiveEntryBean>();
		File archiveFile = CtLogFileUtils.getLogFile(filePath);
		if (archiveFile != null) {
			ArchiveInputStream archive = null;
			TarArchiveInputStream archiveTarGZ = null;
			ArchiveEntryBean entryBean = null;

			try {
				archive = getArchiveInputStream(archiveFile);
				ArchiveEntry entry = null;
				while ((entry = archive.getNextEntry()) != null) {
					entryBean = new ArchiveEntryBean(archiveFile.getAbsolutePath(), entry.getName());
					if ("crashfile".equals(entry.getName())) {
						entriesBean.add(0, entryBean);
					} else if (entry.getName().endsWith("tar.gz")) {
						try{
						// The nested tar.gz is read straight from the outer stream's current
						// entry. Its members are named "outer/inner", for example
						// "logs.tar.gz/a.txt", and the tar.gz entry itself is not listed.
						archiveTarGZ = new TarArchiveInputStream(new GzipCompressorInputStream(archive));
						ArchiveEntry entryTarGZ = null;
						while ((entryTarGZ = archiveTarGZ.getNextEntry()) != null) {
							entryBean = new ArchiveEntryBean(archiveFile.getAbsolutePath(), entry.getName() + "/" + entryTarGZ.getName()); 
							entriesBean.add(entryBean);
						}
						}catch (EOFException e){
						// an empty tar.gz is listed as a single entry
							entryBean = new ArchiveEntryBean(archiveFile.getAbsolutePath(), entry.getName());
							entriesBean.add(entryBean);
						}
					} else {
						entriesBean.add(entryBean);
					}
				}
			} catch (ArchiveException ex) {
				logger.error("Can't read entries from logfile", ex);
			} finally {
				if (archive != null) {
					archive.close();
				}
				if (archiveTarGZ != null) {
					archiveTarGZ.close();
				}
			}
		}
		Collections.sort(entriesBean);
		return entriesBean;
	}

	/**
	 * Get content of archive entry
	 * 
     * @return content, or null if the entry is not found
     * @throws ArchiveException
     * @throws IOException
	 */
	public static InputStream getEntryContent(String entryName, String zipFilePath) throws ArchiveException, IOException{
		// A null or blank path returns null at once.
		if (zipFilePath != null && zipFilePath.trim().length() != 0) {

			String currentSystemPath = CtLogFileUtils.convertToCurrentSystemPath(zipFilePath);
			if (logger.isDebugEnabled() && !zipFilePath.equals(currentSystemPath)) {
				logger.debug(zipFilePath + " has been converted to current system path " + currentSystemPath); 
			}


			ArchiveEntry entry = null;
			ArchiveInputStream archive = getArchiveInputStream(new File(currentSystemPath));
			while (null != (entry = archive.getNextEntry())) {
				if (entry.getName().equals(entryName)) {
					// The outer stream is returned positioned on the entry, so reading it yields
					// only that entry's bytes. The caller must close it.
					return archive;
				}else if(entry.getName().contains("tar.gz") && entryName.startsWith(entry.getName())){
					TarArchiveInputStream archiveTarGZ = new TarArchiveInputStream(new GzipCompressorInputStream(archive));
					ArchiveEntry entryTarGZ = null;
					while ((entryTarGZ = archiveTarGZ.getNextEntry()) != null) {
						if (entryName.equals(entry.getName() + "/" + entryTarGZ.getName())) {
							// The returned tar stream reads only the matching member and, when
							// closed, closes the outer archive as well.
							return archiveTarGZ;
						}
					}
				}
			}
			// Reached only when no entry matched, so the archive is closed here and null is
			// returned.
			archive.close();
		}
		return null;
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links. Path.startsWith compares whole name
	 * elements, so "/out2/x" is not inside "/out". The entry "../etc/x" under "/out" resolves to
	 * "/etc/x" and throws.
	 */
	private static void checkEntryPath(String destinationPath, String entryPath) throws IOException {
		File base = new File(destinationPath).getCanonicalFile();
		File target = new File(entryPath).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath())) {
			throw new IOException("Archive entry is outside of the destination folder: " + entryPath);
		}
	}

	/**
	 * Strips known archive suffixes repeatedly and keeps a leading separator. "/data/logs.tar.gz"
	 * becomes "/logs.tar", then "/logs". A path with no separator, such as "a.zip", is returned
	 * unchanged.
	 */
	public static String getUncompressedFileName(String filePath) {

		if ((filePath.endsWith(".gz") || filePath.endsWith(".zip") || filePath
				.endsWith(".tar")) || filePath.endsWith("tar.gz")) {
			if (filePath.lastIndexOf(".") != -1
					&& filePath.lastIndexOf(File.separator) != -1) {
				// The substring starts at the last separator itself, so the result keeps that
				// separator. Each recursive step then has a separator at index 0.
				filePath = filePath.substring(
						filePath.lastIndexOf(File.separator),
						filePath.lastIndexOf("."));
				filePath = getUncompressedFileName(filePath);
			}
		}
		return filePath;
	}
}
