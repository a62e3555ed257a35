package app.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Signs request values for the server: the lowercase hex SHA-256 digest of the message, the same
 * digest form ApiClient uses for its "sig" parameter.
 */
public class Signer {

	public static String sign(String message) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		byte[] digest = md.digest(message.getBytes(StandardCharsets.UTF_8));
		StringBuilder hexstring = new StringBuilder();
		for (byte element : digest) {
			hexstring.append(Integer.toHexString((element >> 4) & 0x0F));
			hexstring.append(Integer.toHexString(element & 0x0F));
		}
		return hexstring.toString();
	}
}
