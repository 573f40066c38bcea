/*
 * Encrypts and decrypts strings with AES in CBC mode, using a key made from a string's bytes and
 * one fixed IV, and carries ciphertext as lowercase hex. The string encrypt pads the text with
 * spaces to a multiple of 16 bytes, because the cipher is set up without padding, then hex-encodes
 * the result. The string decrypt turns the hex back into bytes, decrypts them and strips the
 * trailing spaces.
 */
package com.mellabex.library.utils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MessageCipher {
	
	String iv = "fedcba9876543210"; //16 chars vector
	IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes());
	
	public String decrypt(String hexText, String payloadKey) throws Exception {
		// Key bytes use the default charset; AES only takes 16, 24 or 32 byte keys, so other
		// lengths make cipher.init throw InvalidKeyException.
		SecretKey keyspec = new SecretKeySpec(payloadKey.getBytes(), "AES");
		byte[] code = decrypt(hexToBytes(hexText), keyspec);
		// The regex removes the run of trailing spaces that padString appended before encryption.
		return new String(code, "UTF-8").replaceAll(" +$", "");
	}
	
	public String encrypt(String payload, String payloadKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		
		SecretKey keyspec = new SecretKeySpec(payloadKey.getBytes(), "AES");
		byte[] coded = encrypt(payload, keyspec);
		
		return bytesToHex(coded);
	}
	
	public byte[] encrypt(String text, SecretKey skeySpec) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		// NoPadding needs input whose length is a multiple of 16 bytes: padString ensures this
		// here, while decrypt's input must already meet it or doFinal throws
		// IllegalBlockSizeException.
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivspec);
		byte[] encrypted = cipher.doFinal(padString(text).getBytes());
	
		return encrypted;
	}
	
	public byte[] decrypt(byte[] encrypted, SecretKey skeySpec) throws Exception {
	    Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
	    cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivspec);
	    byte[] decrypted = cipher.doFinal(encrypted);
	
	    return decrypted;
	}
	
    static public String bytesToHex(byte[] hash)
    {
            String str = null;
            if (hash == null) {
                    str = null;
            } else {
            str = "";
        
            for (int i = 0, len = hash.length; i < len; i++) {
                
                    // Masking with 0xFF maps signed bytes to 0..255, and values below 16 get a
                    // leading zero so every byte takes exactly two chars, e.g. 10 gives "0a" and
                    // -1 gives "ff".
                    if ((0xFF & hash[i]) < 0x10) {
                                    str += "0" + Integer.toHexString((0xFF & hash[i]));
                    } else {
                                    str += Integer.toHexString((0xFF & hash[i]));
                    }
            }
        }
        return str;
    }	
    
    private byte[] hexToBytes(String hexbin){
    	final String HEXINDEX = "0123456789abcdef";
    	
    	// Two hex chars per byte, read from a lowercase table matching bytesToHex; an odd trailing
    	// char is ignored. Example: "0aff" gives {0x0a, (byte)0xff}.
    	byte[] data = new byte[hexbin.length()/2];
    	              
        int j = 0;
    	for (int i = 0, len = data.length; i < len; i++) {
    		
    		int b = ((HEXINDEX.indexOf(hexbin.charAt(j++)) & 0x0f) << 4);
    		    b += (HEXINDEX.indexOf(hexbin.charAt(j++)) & 0x0f); 
    		data[i] = (byte)b;
    	}
    	
    	return data;
    }
    
    private String padString(String source)
    {
      char paddingChar = ' ';
      int size = 16;
      // Example: a 5-byte text gives x=5 and padLength 11, so 16 bytes; a 16-byte text gives x=0
      // and padLength 16, so 32 bytes, meaning padding is always added.
      int x = source.getBytes().length % size;
      int padLength = size - x;

      for (int i = 0; i < padLength; i++)
      {
        source += paddingChar;
      }

      return source;
    }
    
}
