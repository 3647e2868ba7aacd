package no.torsadex.smartly.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import no.torsadex.Global;

public class StreamUtility {
	/**
	 * Reads the contents of an {@link InputStream} into a string and return it as a result.
	 */
	public static String streamToString(InputStream inputStream) {
		BufferedReader in = null;
		StringBuilder sb = null;
		if (inputStream != null) {
			in = new BufferedReader(new InputStreamReader(inputStream, Global.CHARSET));
			sb = new StringBuilder();
			String line ;
			try {
				while ((line = in.readLine()) != null) {
					sb.append(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb != null ? sb.toString() : null;
	}

}
