package com.zenvotro.util.io;

import java.io.IOException;
import java.io.InputStream;

public class StreamUtil {

	/** Reads the stream to its end and closes it. */
	public static byte[] inputStreamToBytes(InputStream in) throws IOException {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}
}
