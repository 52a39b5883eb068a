// Stand-in for the host platform's FileService: downloads a stored file (stub.Files) into a stream.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.OutputStream;

import stub.Files;

public class FileService {
	public void download(String url, OutputStream out, String userAgent) {
		byte[] content = Files.get(url);
		if (content == null) {
			throw new IllegalArgumentException("No file " + url);
		}
		try {
			out.write(content);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
