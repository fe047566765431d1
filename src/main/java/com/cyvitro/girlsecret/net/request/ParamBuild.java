package com.cyvitro.girlsecret.net.request;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Form fields of one API call, e.g. ParamBuild.create().add("cmd", "User.get").add("userId", 5).
 * Values are kept as strings in the order added; BaseApi appends the common fields.
 */
public class ParamBuild {

	/**
	 * Insertion order is the order posted; replacing a key keeps its first position.
	 */
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	private ParamBuild() {
	}

	public static ParamBuild create() {
		return new ParamBuild();
	}

	/**
	 * Sets a field to String.valueOf(value), replacing an earlier value of the same key. A null
	 * value removes the field, so it is not sent.
	 */
	public ParamBuild add(String key, Object value) {
		if (value == null) {
			// Adding the key again later puts it at the end.
			params.remove(key);
		} else {
			params.put(key, String.valueOf(value));
		}
		return this;
	}

	public String get(String key) {
		return params.get(key);
	}

	/**
	 * The fields themselves, as Volley posts them.
	 */
	public Map<String, String> get() {
		// The live map: changes made through it change this builder and its cache key.
		return params;
	}

	/**
	 * Disk-cache key of this call: the MD5 (hex) of all fields sorted by name, so the same call
	 * gives the same key whatever the order of add.
	 */
	public String getCacheKey() {
		StringBuilder sb = new StringBuilder();
		// Sorted by key, so add("b", 2).add("a", 1) and add("a", 1).add("b", 2) both hash
		// "a=1&b=2&".
		for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
			sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
		}
		try {
			// UTF-8 bytes, so non-ASCII values give the same key on every device.
			byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// The mask gives 0..255, so every byte prints as two hex digits: 32 characters in
				// all.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 and UTF-8 are required on every Java platform, so neither catch is expected to
			// run.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
