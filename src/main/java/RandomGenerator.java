/*
 * Static helpers over one shared java.util.Random seeded from the clock, giving ints in fixed
 * ranges and a rescaled value over the full int range.
 */
import java.util.Random;

public class RandomGenerator {
	   
	private static final long RANDOM_INT_RANGE = 0xffffffffL;
	public static Random r = new Random(System.currentTimeMillis());
    private RandomGenerator() {}
	
    public static int nextInt() {
	  return r.nextInt();
	}

    public static int nextInt(int n) {
	  return Math.abs(r.nextInt()%n);
	}

   // Random integer in 1..max, like Lingo's random()
   public static int lingoRandomInt(int max) {
       int n = max;
       if (n < 1) n = 1;
 	  return  (Math.abs(nextInt()%n)) + 1;
	}

    public static long nextLong() {
	  return r.nextLong();
	}
    

   public static long nextFloat() {
	   
	   long x;

	   x = nextInt();
	   System.out.println("In nextFloat: x = "+x);
	   // Shifts the signed int range onto 0 to 2^32 - 1.
	   x = x + 1 + Integer.MAX_VALUE;
	   System.out.println("In nextFloat: y = "+x);
	   long ret = Float.div(x,0xffffffffL);
	   System.out.println("In nextFloat: ret = "+ret);

	   return ret;
	}
    
}
