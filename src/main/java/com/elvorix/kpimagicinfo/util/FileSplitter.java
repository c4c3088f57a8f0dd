package com.elvorix.kpimagicinfo.util;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.StringUtils;

public class FileSplitter {
	private static final Logger LOGGER = LogManager.getLogger(FileSplitter.class);

	/**
	 * Splits the source into files that each end on a line feed, except a last line that has none.
	 * Each read fills the buffer, and bytes after its last line feed are carried to the front for
	 * the next file, unless the read reached the end of the source. The buffer must
	 * arrive empty and be larger than the longest line. Errors are logged, not thrown, and the
	 * files written so far are returned.
	 */
	public static List<File> splitFileIntoDir(String srcFilePath, String destDirPath, String splittedFileNameFormat,
			String header, ByteBuffer buffer) throws IOException {
		List<File> resultFileList = new ArrayList<File>();

		final byte LINE_FEED = (byte) 10; // control char ('\n' -> LF)
		final byte CARRIAGE_RETURN = (byte) 13; // control char ('\r' -> CR)
		int fileCounter = 0;
		long totalReadBytes = 0;
		long totalWriteBytes = 0;

		FileChannel srcFileChannel;
		Path path = Paths.get(srcFilePath);
		try {
			srcFileChannel = FileChannel.open(path, StandardOpenOption.READ);

			try (srcFileChannel) {

				long readBytes = 0;

				while ((readBytes = srcFileChannel.read(buffer)) >= 0) {
					totalReadBytes += readBytes;
					int contentLength = buffer.position();
					int newLinePosition = buffer.position();
					boolean endOfSource = srcFileChannel.position() == srcFileChannel.size();

					String fileName = String.format(splittedFileNameFormat, fileCounter++);

					FileChannel splittedFileChannel = FileChannel.open(Paths.get(destDirPath, fileName),
							StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE, StandardOpenOption.WRITE);

					try (splittedFileChannel) {

						// The header goes in only when this read brought new bytes.
						writeHeader(header, readBytes, splittedFileChannel);

						LOGGER.info(fileName);
						boolean hasLineFeed = false; // no line breaks in buffer

						boolean needCompact = true;
						// write up to and including the last line feed in the buffer, or all of it at the
						// end of the source
						while (newLinePosition > 0) {
							if (buffer.get(--newLinePosition) == LINE_FEED || endOfSource) {
								// A line feed in the last slot leaves nothing to carry, so the
								// buffer is cleared instead of compacted.
								if (newLinePosition + 1 == buffer.capacity()) {
									needCompact = false;
								}

								buffer.position(0);
								buffer.limit(++newLinePosition);
								totalWriteBytes += splittedFileChannel.write(buffer);
								splittedFileChannel.close();
								hasLineFeed = true;
								break;
							}
						}
						if (!hasLineFeed) {
							throw new IllegalArgumentException(
									"There are no line breaks in the buffer. The buffer size must be greater than the length of one row.");
						}
						if (needCompact) {
							// Restoring the full content limit lets compact keep only the
							// unwritten tail. Example: capacity 10, line feed at index 6, so 7
							// bytes are written, 3 bytes move to the front, and the next read
							// starts at position 3.
							buffer.limit(contentLength);
							buffer.compact();
						} else {
							buffer.clear();
						}

						resultFileList.add(new File(destDirPath + File.separatorChar + fileName));
					}
				}

			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		LOGGER.info(String.format("Total Read  Bytes: %d, Total Write Bytes: %d", totalReadBytes, totalWriteBytes));

		return resultFileList;
	}

	private static void writeHeader(String header, long readBytes, FileChannel splittedFileChannel) throws IOException {
		// write a header
		if (readBytes > 0 && !StringUtils.isEmpty(header)) {
			final byte[] data = (header + System.lineSeparator()).getBytes(StandardCharsets.UTF_8);

			splittedFileChannel.write(ByteBuffer.wrap(data));
		}
	}
}
