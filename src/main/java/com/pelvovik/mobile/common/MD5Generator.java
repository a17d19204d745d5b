package com.pelvovik.mobile.common;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Names a file (or an image) by the md5 hex of its uri or path.
 */
public class MD5Generator implements FileNameGenerator {

	@Override
	public String generate(String uri) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(uri.getBytes());
			return String.format("%032x", new BigInteger(1, d));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
