/*
 * Turns Serializable objects into URL-encoded strings and back. serialize writes Java
 * serialization bytes, maps each byte to one char with ISO-8859-1 and URL-encodes the result as
 * UTF-8, and deserialize undoes these steps in reverse order. Null input, IOException and
 * ClassNotFoundException give null instead of throwing.
 */
package com.valrelia.android.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class SerializeUtils {

	/**
	 * The cast is unchecked, so a stored object of the wrong type fails with ClassCastException
	 * only where the caller assigns the result.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T deserialize(String serialized) {
		// A null or empty string gives null.
		if (serialized == null || serialized.length() < 1) {
			return null;
		}

		ByteArrayInputStream byteArrayInputStream = null;
		ObjectInputStream objectInputStream = null;

		// ISO-8859-1 maps bytes 0-255 one to one onto chars, so the bytes survive the round trip;
		// byte 0xAC becomes char U+00AC, is encoded as "%C2%AC", and decodes back to U+00AC and
		// then 0xAC.
		try {
			// read URL decoded string into a byte array input stream
			byteArrayInputStream = new ByteArrayInputStream(URLDecoder.decode(serialized, "UTF-8").getBytes("ISO-8859-1"));
			// read serialized object
			objectInputStream = new ObjectInputStream(byteArrayInputStream);
			// convert the object to T and return it
			return (T) objectInputStream.readObject();
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		} finally {
			closeQuietly(byteArrayInputStream);
			closeQuietly(objectInputStream);
		}
		return null;

	}

	/**
	 * @param closeable
	 *            The object to close, may be null or already closed
	 */
	public static void closeQuietly(Object closeable) {

		// if null return
		if (closeable == null)
			return;

		// Closes an InputStream, OutputStream, Writer or Reader and ignores IOException; null and
		// any other type do nothing.
		try {

			if (closeable instanceof InputStream) {
				((InputStream) closeable).close();
				return;
			}

			if (closeable instanceof OutputStream) {
				((OutputStream) closeable).close();
				return;
			}

			if (closeable instanceof Writer) {
				((Writer) closeable).close();
				return;
			}

			if (closeable instanceof Reader) {
				((Reader) closeable).close();
				return;
			}
		} catch (IOException ignored) {
			// ignore
		}
	}

	/**
	 * Returns null for a null object and also when writing fails, for example with
	 * NotSerializableException, which is an IOException.
	 */
	public static <T> String serialize(T obj) {
		if (obj == null) {
			return null;
		}
		String ret = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		ObjectOutputStream objectOutputStream = null;

		try {
			byteArrayOutputStream = new ByteArrayOutputStream();

			objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			objectOutputStream.writeObject(obj);

			String serializeStr = byteArrayOutputStream.toString("ISO-8859-1");

			ret = URLEncoder.encode(serializeStr, "UTF-8");
		} catch (IOException e) {
		} finally {
			closeQuietly(byteArrayOutputStream);
			closeQuietly(objectOutputStream);
		}
		return ret;
	}
}
