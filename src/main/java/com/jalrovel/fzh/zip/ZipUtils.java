package com.jalrovel.fzh.zip;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * zlib helpers for compressed quote answers.
 */
public class ZipUtils {

	/**
	 * Inflates the zlib stream at the start of data. The caller hands over its whole answer
	 * buffer, so bytes after the end of the stream are ignored.
	 */
	public static byte[] unZLib(byte[] data) throws DataFormatException {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		byte[] buf = new byte[4096];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new DataFormatException("truncated zlib stream");
				}
				out.write(buf, 0, n);
			}
		} finally {
			inflater.end();
		}
		return out.toByteArray();
	}
}
