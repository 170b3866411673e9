/**
 * Computes the arctangent in three steps: atan removes the sign, atanRange reduces the argument
 * below tan(pi/8) with angle identities, and atanCore approximates arctangent there with an odd
 * rational function.
 */
public final class ArcTangent 
{

	private static double atanCore(double a) 
	{
		double a2 = a * a ;
		return (((((((16.15364129822302*a2) + 268.42548195503974) * a2 + 1153.029351540485) * a2 + 1780.406316433197) * a2 
                    + 896.7859740366387)) / (((((a2 + 58.95697050844462) * a2 + 536.2653740312153) * a2 + 1666.7838148816338) * a2 
                    + 2079.33497444541) * a2 + 896.7859740366387))        * a;
	}
    
    
    private static double atanRange(double a)
    {
        // Above tan(3pi/8), use pi/2 - atan(1/a); between the bounds, pi/4 + atan((a-1)/(a+1)).
        // For example, a=1 gives pi/4 + atanCore(0) = pi/4.
        return a < 0.41421356237309503 ? 
                atanCore(a) : a > 2.414213562373095 ? 1.5707963267948966 - atanCore(1.0D / a) : 
                0.7853981633974483 + atanCore((a - 1.0D) / (a + 1.0D));
    }
    
    
    public static double atan(double a) 
    {
        // Arctangent is odd, so a negative input is mirrored onto the positive branch.
        return a > 0 ? atanRange(a) : -atanRange(-a);
    }

}
