/**
 * Fixed-point values in a long scaled by VALUE_ONE, giving six decimal digits. For example, 1.5 is
 * stored as 1500000.
 */
public class Float
{
	
	public static final long VALUE_ONE = 1000000;
	
	// This value specifies how many \"place holders\" we should display for zeros. It's therefore related to the VALUE_ONE value above.
	public static final long NUM_ZEROS_IN_FLOAT_ONE = 6;
	
	private Float() { }
	
	
	public static final long PI = 3141593;
	
	/*----------------------*/
	/* Creation and casting */
	/*----------------------*/
	
	public static long createFloat(long i) {
		//Check if we exceeded the float type
		if (i > 9223372036854L)
			throw new RuntimeException("Integer too large");
		
		// The limit is about Long.MAX_VALUE / VALUE_ONE, so positive inputs up to it cannot
		// overflow here.
		return (i * VALUE_ONE);
	}
	
	// Creates a float from the given fraction
	public static long createFloatFromFraction(long a, long b) {
		return (a * VALUE_ONE) / b;
	}
	
	
	public static long createFloat(long i, long f) {
		//Check if we exceeded the int type
		if (i > 9223372036854L)
			throw new RuntimeException("Integer too large");
		//Check if we exceeded the float type
		if (f > (VALUE_ONE - 1))
			throw new RuntimeException("Fraction too large");
		
		return (i * VALUE_ONE) + f;
	}
	
	public static long getInteger(long f) {
		return f / VALUE_ONE;
	}
	
	public static long getIntegerShift(long f) {
		// Shifting divides by 1048576 rather than 1000000, so results run low: 10.0 gives 9.
		return f >> 20;
	}
	
	public static long getFraction(long f) {
		// The remainder keeps the sign of f, so -1.25 gives -250000.
		return f % VALUE_ONE;
	}
	
	
	/*-----------------*/
	/* Basic functions */
	/*-----------------*/
	
	public static long add(long a, long b) { return a + b; }
	public static long sub(long a, long b) { return a - b; }
	
	/**
	 * The raw product must fit in a long, and squaring 3100.0 already overflows. Both mul and div
	 * truncate toward zero.
	 */
	public static long mul(long a, long b) { return (a * b) / VALUE_ONE; }
	public static long div(long a, long b) { return (a * VALUE_ONE) / b; }
	public static long inv(long a) { return div(VALUE_ONE, a); }
	
	public static long abs(long a) { if (a < 0) a = -a; return a; }
	
	public final static long sign(long a) { return a < 0 ? -1 : 1; }

	
	public static String getFloatString(long f) {
		long frac = abs(getFraction(f));
		String fracString = "" + frac;
		
		while (fracString.length() < NUM_ZEROS_IN_FLOAT_ONE)
			fracString = "0" + fracString;
		
		// The sign is written separately so values between -1 and 0 keep it: -0.5 prints
		// "-0.500000".
		String ret = (f < 0 ? "-" : "") + abs(getInteger(f)) + "." + fracString;
		
		return ret;
	}
	
	
	// Parameter decimals: determines number of decimal places
	public static String getFloatString(long f, int decimals) {
		long frac = abs(getFraction(f));
		String fracString = "" + frac;
		
		while (fracString.length() < NUM_ZEROS_IN_FLOAT_ONE)
			fracString = "0" + fracString;
		
		// Digits are cut, not rounded, so 1.239 with 2 decimals gives "1.23". A decimals value of
		// 0 keeps the dot, and values above 6 throw.
		String ret = (f < 0 ? "-" : "") + abs(getInteger(f)) + "." + fracString;
		
		// f.Ex. decimals = 2 and NUM_ZEROS_IN_FLOAT_ONE = 6, so we remove 4 chars at the end.
		return ret.substring(0, (int)(ret.length() - (NUM_ZEROS_IN_FLOAT_ONE - decimals)));
	}
	
	
	// NOTE: It doesn't work for -.1234 !
	public static String getIntegerString(long f, int l) {
		String ret = "" + getInteger(f);
		
		while (ret.length() < l)
			ret = "0" + ret;
		
		return ret;
	}
	
	
	// Writes the integer part right-aligned into the first l chars of the buffer.
	// Parameter: zeroFilling: determines whether empty places are filled (true) with "0" or with " " (false).
	public static void getIntegerChars(long f, char[] chars, int l, boolean zeroFilling) {
		String s = Long.toString(getInteger(f));
		int len = s.length();
		int diff = l - len;

		if (zeroFilling) {
			for (int i = 0; i < diff; i++)
				chars[i] = '0';
		} else {
			for (int i = 0; i < diff; i++)
				chars[i] = ' ';
		}
		// The integer part must fit in l chars. If it is longer, diff is negative and getChars
		// throws.
		s.getChars(0, len, chars, diff);
	}
}
