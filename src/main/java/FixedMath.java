public final class FixedMath
{
    public static int mul( int a, int b )
    {
        // The product is taken in long and shifted back by 16, so 0x20000 * 0x30000 (2 * 3) gives
        // 0x60000 (6).
        return (int) ((long) a * b >> 16);
    }

    public static int div( int a, int b )
    {
        return (int) (((long) a << 16) / b);
    }

    public static int round( int a )
    {
        // Adds one half before the shift, so 0x18000 (1.5) rounds to 2.
        return a + 32768 >> 16;
    }

    public static int sqrt( int a )
    {
        return (int) (Math.sqrt( a / 65536.0 ) * 65536.0);
    }

    public static int sin( int a )
    {
        return (int) (Math.sin( a / 65536.0 ) * 65536.0);
    }

    public static int cos( int a )
    {
        return (int) (Math.cos( a / 65536.0 ) * 65536.0);
    }
}
