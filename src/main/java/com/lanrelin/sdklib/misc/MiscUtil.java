/*
 * Static helpers for reading raw text resources, formatting degrees-minutes-seconds, little-endian
 * byte conversions, hex decoding, Intent availability checks, converting plain text to and from a
 * minimal RTF document, and number parsing and formatting. Only the last pair shares state: one
 * static DecimalFormat set up in the static initializer. The conversions pair up, for example
 * longToByteArray with byteArrayToLong and textToRtf with rtfToText.
 */
package com.lanrelin.sdklib.misc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.List;

public final class MiscUtil {
	static private DecimalFormat mDf = new DecimalFormat();
	static private DecimalFormatSymbols mDfSymbols = new DecimalFormatSymbols(); 

	static {
		// These fixed symbols make safeStringToDouble and safeDoubleToString use '.' for decimals
		// and a space for grouping whatever the device locale.
		mDfSymbols.setDecimalSeparator('.');
		mDfSymbols.setGroupingSeparator(' ');
		mDf.setDecimalFormatSymbols(mDfSymbols);
		mDf.setMaximumFractionDigits(6);
	}
	
	/**
	 * Every line gets a trailing newline, so a resource without a final newline gains one. A read
	 * failure partway returns null.
	 */
	static public String readRawTextFile(Context ctx, int resId) {
		InputStream inputStream = ctx.getResources().openRawResource(resId);

		InputStreamReader inputreader = new InputStreamReader(inputStream);
		BufferedReader buffreader = new BufferedReader(inputreader);
		String line;
		StringBuilder text = new StringBuilder();

		try {
			while ((line = buffreader.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
		} catch (IOException e) {
			return null;
		} finally {
			try {
				buffreader.close();
			} catch (IOException e) {
			}
		}
		return text.toString();
	}
	
	/**
	 * Splits the magnitude into whole degrees, whole minutes and fractional seconds, then restores
	 * the sign as a prefix. So -0.25 gives -0° 15' 0.0000".
	 */
	static public String formatToDegreeMinuteSeconds(double value) {
		double degree = (int)Math.abs(value);
		double frac = Math.abs(value) - degree;
		double minute = (int)(frac * 60.0);
		frac = (frac * 60) - minute;
		double second = frac * 60.0;
		return String.format("%s%d\u00b0 %d' %.4f\"", value < 0 ? "-" : "", (int)degree, (int)minute, second);
	}

	static public String asciiBytesToString(final byte[] buffer) {
		String sz = "";
		if (buffer == null || buffer.length == 0) return sz;
		char sza[] = new char[buffer.length];
		for (int iIndex=0; iIndex < buffer.length; ++iIndex) {
			// Masking with 0xFF maps each byte to 0..255, so byte -1 becomes U+00FF rather than
			// U+FFFF.
			sza[iIndex] = (char) (buffer[iIndex] & 0xFF);
		}
		sz = new String(sza);
		return sz;
	}

	static public String safeSubString(String sz, int iOffset, int iLength) {
		String szRet = "";
		// An offset past the end gives an empty string, and the end is clamped to the length, so
		// ("hello", 1, 10) yields "ello".
		if (iOffset <= sz.length()) {
			szRet = sz.substring(iOffset, Math.min(sz.length(), (iLength + iOffset))).toString();
		}
		return szRet;
	}


	/**
	 * Indicates whether the specified action can be used as an intent. This
	 * method queries the package manager for installed packages that can
	 * respond to an intent with the specified action. If no suitable package is
	 * found, this method returns false.
	 *
	 * @param context The application's environment.
	 * @param action  The Intent action to check for availability.
	 * @return True if an Intent with the specified action can be sent and
	 *         responded to, false otherwise.
	 */
	static public boolean isIntentAvailable(Context context,  String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list =
				packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	static public boolean isIntentAvailable(Context context, Uri uri) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(Intent.ACTION_PICK, uri);
		List<ResolveInfo> list =
			packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * @param src The string of target to search.
	 * @param value Search for this substring.
	 * @param ignoreCase If true, ignore case when comparing characters.
	 * @return Whether the source starts with the specified characters.
	 */
	public static boolean startsWith(String src, String value, boolean ignoreCase)
	{
		if (src == null || value == null)
		{
			// Two nulls count as a match; exactly one null does not.
			return src == null && value == null;
		}

		int len = value.length();
		if (len > src.length())
		{
			return false;
		}

		return src.regionMatches(ignoreCase, 0, value, 0, len);
	}

	public static byte[] doubleToByteArray(double doubleValue) {
		return longToByteArray(Double.doubleToRawLongBits(doubleValue));
	}
	
	public static byte[] longToByteArray(long longValue) {
	    // Least significant byte first: 0x0102L becomes {0x02, 0x01, 0, 0, 0, 0, 0, 0}.
	    return new byte[] {
	        (byte) (longValue & 0xFF),
	        (byte) ((longValue >> 8) & 0xFF),
	        (byte) ((longValue >> 16) & 0xFF),
	        (byte) ((longValue >> 24) & 0xFF),
	        (byte) ((longValue >> 32) & 0xFF),
	        (byte) ((longValue >> 40) & 0xFF),
	        (byte) ((longValue >> 48) & 0xFF),
	        (byte) ((longValue >> 56) & 0xFF),
	    };
	}

	public static byte[] unsignedIntToByteArray(long uInt) {
		return new byte[] {
			(byte) (uInt & 0xFF),
			(byte) ((uInt >> 8) & 0xFF),
			(byte) ((uInt >> 16) & 0xFF),
			(byte) ((uInt >> 24) & 0xFF),
		};
	}
	
	public static double byteArrayToDouble(byte[] arr) {
		return Double.longBitsToDouble(byteArrayToLong(arr));
	}
	
	public static long byteArrayToLong(byte[] arr) {
		// Needs at least eight bytes or throws ArrayIndexOutOfBoundsException. Each byte is
		// widened to long before shifting, because an int shift by 32 or more wraps modulo 32.
		return arr[0] & 0xFF 
				| (long) (arr[1] & 0xFF) << 8
				| (long) (arr[2] & 0xFF) << 16
				| (long) (arr[3] & 0xFF) << 24
				| (long) (arr[4] & 0xFF) << 32
				| (long) (arr[5] & 0xFF) << 40
				| (long) (arr[6] & 0xFF) << 48
				| (long) (arr[7] & 0xFF) << 56;
	}

	public static long byteArrayToUnsignedInt(byte[] arr) {
		// The long casts keep the result in 0..4294967295; as an int, {0, 0, 0, 0x80} would come
		// out negative.
		return arr[0] & 0xFF
			| (long) (arr[1] & 0xFF) << 8
			| (long) (arr[2] & 0xFF) << 16
			| (long) (arr[3] & 0xFF) << 24;
	}

	public static boolean byteToBoolean(byte booleanValue) {
		return booleanValue != 0;
	}

	public static byte booleanToByte(boolean booleanValue) {
		return (byte)((booleanValue) ? 1 : 0);
	}

	public static byte[] getDecodedBytes(String s) {
		final int len = s.length();
		final byte[] b = new byte[len / 2];

		// Each pair of hex digits becomes one byte, high nibble first: "0aFF" gives {0x0A, (byte)
		// 0xFF}. An odd length throws at charAt(i + 1).
		for (int i = 0; i < len; i += 2) {
			final int b0 = Character.digit(s.charAt(i), 16);
			final int b1 = Character.digit(s.charAt(i + 1), 16);
			b[i / 2] = (byte) ((b0 << 4) + b1);
		}

		return b;
	}
	
	public static String getUnicodeString(byte[] b) {
		String s = "";
		try {
			s = new String(b, "UTF-16BE");
		} catch (UnsupportedEncodingException e) {
		}
		return s;
	}

	public static String getASCIIString(byte[] b) {
		String s = "";
		try {
			s = new String(b, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
		}
		return s;
	}

	public static String textToRtf(String text) {
		String uni = "";
		for (int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
			if (c == '\\' || c == '{' || c == '}') {
				uni += "\\" + c;
			} else if (c >= 0 && c <= 255) {
				uni += c;
			} else {
				uni += "\\u" + Integer.toString(c) + "?";
			}
		}

		return "{\\rtf1\\ansi\\ansicpg1252\\deff0\\deflang2057{\\fonttbl{\\f0\\fnil\\fcharset0 Arial;}}{\\colortbl ;\\red0\\green0\\blue0;}\\viewkind4\\uc1\\pard\\cf1\\fs24 " + uni + "}";
	}

	public static String rtfToText(String rtf, final int maxLength) {
		boolean controlWord = false;
		int level = 0;
		StringBuilder text = new StringBuilder(rtf.length());
		// Only plain characters at brace depth 1 are kept, so nested groups such as the font and
		// colour tables are skipped. Collection stops at maxLength. For textToRtf("Hi"), the
		// header's control words stay active until the space after \fs24, "Arial;" sits at depth
		// 2, and only Hi is returned.
		for (int i = 0; i < rtf.length() && text.length() < maxLength; i++) {
			char c = rtf.charAt(i);
			switch (c) {
				case '\\':
					if (controlWord == false) {
						char next = rtf.charAt(++i);
						switch (next) {
							case '{':
							case '}':
								break;
							case 'u':
								i++;
								String code = "";
								while (i < rtf.length() && Character.isDigit(rtf.charAt(i))) {
									code += rtf.charAt(i++);
								}
								try {
									text.append((char) Integer.parseInt(code));
								} catch (NumberFormatException err) {
									// Malformed unicode escape is skipped
								}
								break;
							case '\'':
								// Together with the loop increment, this skips both hex digits of
								// a \'hh escape without emitting anything.
								i += 2;
								continue;
							default:
								// Any other control word suppresses text until the next space, CR
								// or LF, and that delimiter is consumed.
								controlWord = true;
						}
					}
					continue;

				case '{':
					level++;
					continue;

				case '}':
					level--;
					continue;

				default:
					if (controlWord == true && (rtf.charAt(i) == ' ' || rtf.charAt(i) == '\r' || rtf.charAt(i) == '\n')) {
						controlWord = false;
					} else if (controlWord == false && level == 1 && !((rtf.charAt(i) == '\r' || rtf.charAt(i) == '\n') && text.length() == 0)) {
						text.append(rtf.charAt(i));
					}
			}
		}

		return text.toString();
	}

    static public double safeStringToDouble(String sz)
    {
        try
        {
            // parse reads the leading number with space grouping, so "1 234.5" gives 1234.5. Text
            // with no leading number raises a RuntimeException naming the input.
            Number dValue = mDf.parse(sz);
            return dValue.doubleValue();
        }
        catch (ParseException e)
        {
            throw new RuntimeException(String.format("%s is not a floating point value", sz));
        }
    }

    static public String safeDoubleToString(double dValue)
    {
        // At most six fraction digits are written, rounded half-even, so 0.1234567 becomes
        // 0.123457.
        String sz = mDf.format(dValue);
        return sz;
    }
}
