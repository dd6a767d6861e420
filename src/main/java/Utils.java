import java.util.Random;

/**
  * Utils is a collection of numerical types conversion static methods.
  *
  * These methods mainly implements the double long manipulation
  * to prevent decimal precision loss when the FPU is unavailable
  *
  * It also contains the random number generation utilities
  */
public class Utils
{
	/** Unitary constant in long representation  scale for 6 decimal+dot*/
	static final long VALUE_ONE = 1000000L;
	/** Number of decimal in long representation for float*/
	static final long NUM_ZEROS_IN_FLOAT_ONE = 6;
	/** Pi in long representation*/
	static final long PI = 3141593;

	/** Range of the values used to scale a random int into a float*/
	private static final long RANDOM_INT_RANGE = 4294967295L;

	/** Character representation of a blank string*/
	private static final char CHAR_BLANK = ' ';

	/** Random generator, seeded with the current time*/
	static Random random = new Random(System.currentTimeMillis());

	/**
	 * Private constructor to prevent instantiation
	 */
	private Utils()
	{
		super();
	}

	/**
	 * Initialize a Lingo float from an integer.
	 * A long float = (long) (integer * 1000000)
	 *
	 * @param integer integer used for the inicialization of the float
	 */
	public static long createFloat(long integer)
	{
		// 9223372036854 is Long.MAX_VALUE / 1000000, the largest integer whose scaled value fits
		// in a long.
		if(integer > 9223372036854L) throw new RuntimeException("Integer too large");

		return integer * VALUE_ONE;
	}

	/**
	 * Initialize a Lingo float from a long integer faction.
	 * e. g.
	 *        1/1000 = 0.001
	 *
	 * @param value numerator of the fraction
	 * @param denominator denominator of the fraction
	 */
	public static long createFloatFromFraction(long value,long denominator)
	{
		// Scaling the numerator before dividing keeps six decimals, e.g. 1/1000 gives 1000000/1000
		// = 1000 (0.001). A zero denominator throws ArithmeticException.
		return (value*VALUE_ONE)/(denominator);
	}

	/**
	 * Initialize a Lingo float from an integer and a fraction.
	 * e. g.
	 *        integer 1, fraction 500 = 1.000500
	 *
	 * @param integer integer part of the float
	 * @param fraction part of the float, in millionths
	 */
	public static long createFloat(long integer, long fraction)
	{
		if(integer > 9223372036854L) throw new RuntimeException("Integer too large");

		if(fraction > 999999) throw new RuntimeException("Fraction too large");

		return (integer * VALUE_ONE) + (fraction);
	}

	/**
	 * Get the integer part of a Lingo float (long representation).
	 *
	 * @param value Lingo float to retrieve the integer part from
	 * @return long integer representation from float
	 */
	public static long getInteger(long value)
	{
		// Java division truncates toward zero, so -1500000 gives -1.
		return(value / VALUE_ONE);
	}

	/**
	 * Approximates the integer part of a Lingo float (long representation)
	 * by shifting right 20 bits (division by 1048576).
	 *
	 * @param value Lingo float to retrieve the integer part from
	 * @return approximate long integer representation from float
	 */
	public static long getIntegerShift(long value)
	{
		// Shifting divides by 1048576 rather than 1000000, so the result is smaller than
		// getInteger, e.g. 5000000 (5.0) gives 4. The arithmetic shift rounds toward negative
		// infinity.
		long shift=value>>20;
		return shift;
	}



	/**
	 * Get the fraction part of a Lingo float (long representation).
	 *
	 * @param value Lingo float to retrieve the fraction from
	 * @return long integer from float fraction
	 */
	public static long getFraction(long value)
	{
		// The remainder takes the sign of value, so -1500000 gives -500000.
		return(value % VALUE_ONE);
	}

	/**
	 * Calculates firstNumber + secondNumber;
	 *
	 * @param firstNumber Number to add to secondNumber
	 * @param secondNumber Number to add to firstNumber
	 * @return result number of firstNumber + secondNumber
	 */
	public static long add(long firstNumber, long secondNumber)
	{
		return(firstNumber + secondNumber);
	}

	/**
	 * Calculates firstNumber - secondNumber;
	 *
	 * @param firstNumber Number to subtract secondNumber to
	 * @param secondNumber Number to subtract from firstNumber
	 * @return result number of firstNumber - secondNumber;
	 */
	public static long sub(long firstNumber, long secondNumber)
	{
		return(firstNumber - secondNumber);
	}

	/**
	 * Calculates firstNumber * secondNumber;
	 *
	 * @param firstNumber Number to multiply secondNumber by
	 * @param secondNumber Number to multiply firstNumber by
	 * @return result number of firstNumber * secondNumber;
	 */
	public static long mul(long firstNumber, long secondNumber)
	{
		// The raw product carries twelve decimals, so one VALUE_ONE is divided out, e.g. 2.5*1.5:
		// 2500000*1500000/1000000 = 3750000 (3.75). The result is truncated toward zero.
		return((firstNumber * secondNumber) / VALUE_ONE);
	}

	/**
	 * Calculates firstNumber / secondNumber;
	 *
	 * @param firstNumber Number to divide by secondNumber
	 * @param secondNumber Number to divide firstNumber by
	 * @return result number of firstNumber / secondNumber;
	 */
	public static long div(long firstNumber, long secondNumber)
	{
		long ret = -1L;

		// The numerator is scaled first so the quotient keeps six decimals, e.g. 1.0/4.0:
		// 1000000*1000000/4000000 = 250000. A zero divisor throws ArithmeticException.
		ret = ((firstNumber * VALUE_ONE) / secondNumber);

		return(ret);
	}

	/**
	 * Calculates the inverse of value i.e. 1/value.
	 *
	 * @param value to divide 1 by
	 * @return 1 / value
	 */
	public static long inv(long value)
	{
		return(div(VALUE_ONE, value));
	}

	/**
	 * Calculates the absolute value of a number
	 *
	 * @param value Number to convert to its absolute state
	 * @return the absolute value of the number
	 */
	public static long abs(long value)
	{
		if(value < 0L)
		{
			value = -value;
		}

		return(value);
	}

	/**
	 * Determines the sign of a number
	 *
	 * @param value Number to determine if it's negative
	 * @return 1 if value >= 0, -1 if value < 0
	 */
	public static final long sign(long value)
	{
		return((value < 0) ? -1 : 1);
	}

	/**
	 * Returns a Lingo float as a String
	 *
	 * long integer 1 correspond 0.000001 decimal, String
	 * with no rounding is added to
	 * provide a readable string.
	 *
	 * e. g.     5000 returns 0.005000
	 *
	 * @param value Lingo float to be returned as a String
	 * @return String representation of value
	 */
	public static String getFloatString(long value)
	{
		// abs is needed because getFraction is negative for negative values.
		String         fractionString = "" + abs(getFraction(value));

		//Add padding zeros, to a total length of 6
		while(fractionString.length() < NUM_ZEROS_IN_FLOAT_ONE)
		{
			fractionString = "0" + fractionString;
		}

		// The sign comes from value, not the integer part, so -500000 prints as "-0.500000" even
		// though getInteger returns 0.
		return((value < 0 ? "-" : "") + abs(getInteger(value)) + "." + fractionString);
	}

	/**
	 * Returns a Lingo float as a String
	 *
	 * long integer 1 correspond 0.000001 decimal, String
	 * with no rounding is added to
	 * provide a readable string.
	 *
	 * e. g.     5000 with 3 decimals returns 0.005
	 *
	 * @param value Lingo float to be returned as a String
	 * @param decimals number of digits after .
	 *
	 * @return String representation of value
	 */
	public static String getFloatString(long value, int decimals)
	{
		String fractionString = "" + abs(getFraction(value));

		//Add padding zeros, to a total length of 6
		while(fractionString.length() < NUM_ZEROS_IN_FLOAT_ONE)
		{
			fractionString = "0" + fractionString;
		}

		String ret = (value < 0 ? "-" : "") + abs(getInteger(value)) + "." + fractionString;

		// This drops the unwanted trailing digits without rounding, e.g. 1999999 with 3 decimals
		// gives "1.999".
		return ret.substring(0, (int)(ret.length() - (NUM_ZEROS_IN_FLOAT_ONE - decimals)));
	}

	/**
	 * Returns the integer part of a Lingo float as a String
	 *
	 * @param value Lingo float to be returned as the String representation
	 * of the integer part
	 * @param digits the least amount of digits of the String representation
	 * @return String representation of value
	 */
	public static String getIntegerString(long value, int digits)
	{
		String         ret = "" + abs(getInteger(value));

		//Add padding zeros, to a total length of digits
		while(ret.length() < digits)
		{
			ret = "0" + ret;
		}

		return((getInteger(value) < 0 ? "-" : "") + ret);
	}

	/**
	 * Writes the integer part of a Lingo float into a char array,
	 * right aligned and padded on the left
	 *
	 * @param value Lingo float whose integer part is written
	 * @param chars destination array
	 * @param digits the total amount of chars to fill
	 * @param zeros true to pad with zeros, false to pad with spaces
	 */
	public static void getIntegerChars(long value, char[] chars, int digits, boolean zeros)
	{
		// Long.toString includes any minus sign, so it counts toward len.
		String str = Long.toString(getInteger(value));
		int len = str.length();
		int padding = digits-len;

		//Add padding zeros, to a total length of digits
		if (zeros)
			for (int i=0; i<padding; i++)
			{
				chars[i] = '0';
			}

		else // put spaces
			for (int i=0; i<padding; i++)
			{
				chars[i] = 32;
			}

		// When padding is negative, the leading characters are skipped so only the rightmost
		// digits fit, e.g. 12345 into 3 chars gives "345". Entries past digits are left untouched.
		str.getChars(Math.max(0, -padding), len, chars, Math.max(0, padding));
	}

	/**
	 * Lingo's default random number generator.
	 *
	 * @return random integer value over the whole int range
	 */
	static int nextInt()
	{
		return(random.nextInt());
	}

	/**
	 * Lingo's default random number generator.
	 *
	 * @return random integer value from 0 to maxVal - 1
	 */
	static int nextInt(int maxVal)
	{
		// % keeps the dividend's sign, so abs folds the result into 0..maxVal-1. A maxVal of zero
		// throws ArithmeticException.
		return(Math.abs(random.nextInt() % maxVal));
	}

	/**
	 * Lingo's default random with random.(integer) syntax.
	 *
	 * @return random integer value from 1 to upperBound
	 */
	static int lingoRandomInt(int upperBound)
	{
		// Clamping avoids a modulo by zero, so any bound below 1 always returns 1.
		if(upperBound < 1)
		{
			upperBound = 1;
		}

		int         index = Math.abs(nextInt() % upperBound);

		return(index + 1);
	}

	/**
	 * Lingo's default random number generator.
	 *
	 * @return random float value from 0.0 to 1.0
	 */
	static long nextFloat()
	{
		// The long cast stops int overflow. The shift maps the int range onto 0..4294967295, so
		// dividing by RANDOM_INT_RANGE yields 0..1000000, both ends inclusive.
		return(div((long)nextInt() + Integer.MAX_VALUE + 1L,RANDOM_INT_RANGE ));
	}

	/**
	 * Lingo's default random number generator.
	 *
	 * @return random long value over the whole long range
	 */
	static long nextLong()
	{
		return(random.nextLong());
	}

	/**
	 * Split the sentence into words
	 *
	 * @return an array of string, containing the words
	 */
	static String[] tokenize(String sentence)
	{
		int currWord = 0;
		// Trimming first keeps leading and trailing whitespace from producing empty words.
		sentence=sentence.trim();
		// The word count is one more than the number of blank runs, and only ' ' separates words.
		// An empty sentence yields a single empty string.
		int numSpaces = 1;
		int lenSentence = sentence.length();
		boolean previousSpace = false;

		for(int i = 0; i < lenSentence; i++)
		{
			char currentChar = sentence.charAt(i);

			if(currentChar == CHAR_BLANK)
			{
				if(previousSpace == false)
				{
					numSpaces++;
					previousSpace = true;
				}
			}
			else
			{
				previousSpace = false;
			}
		}

		String[]    words = new String[numSpaces];

		previousSpace = false;

		int lastNoneSpacePos = 0;

		for(int i = 0; i < lenSentence; i++)
		{
			char currentChar = sentence.charAt(i);

			if(currentChar == CHAR_BLANK)
			{
				if(previousSpace == false)
				{
					words[currWord++] = sentence.substring(lastNoneSpacePos, i);
					lastNoneSpacePos = i+1;
					previousSpace = true;
				}
				else
				{
					// Each extra consecutive blank moves the word start past itself.
					lastNoneSpacePos++;
				}
			}
			else
			{
				previousSpace = false;
			}
		}
		// The text after the last blank run is always the final word, which fills the array
		// exactly.
		words[currWord++] = sentence.substring(lastNoneSpacePos,lenSentence);
		return(words);
	}
}
