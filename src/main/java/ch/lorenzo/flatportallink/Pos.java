package ch.lorenzo.flatportallink;

/** Fast encoding of block positions into a single long and back. */
public final class Pos {

    private Pos() {}

    /** Fits all Minecraft coordinates: 26 bits x/z (+-33M), 12 bits y (-2048..2047). */
    public static long pack(int x, int y, int z) {
        // pack(-1, 64, 5) puts 26 one bits at bits 38 to 63, 5 at bits 12 to 37 and 64 in bits 0
        // to 11. x() gives back -1 because >> sign-extends.
        return ((long) (x & 0x3FFFFFF) << 38)
                | ((long) (z & 0x3FFFFFF) << 12)
                | (y & 0xFFF);
    }

    public static int x(long p) {
        return (int) (p >> 38);
    }

    public static int z(long p) {
        // Shifting left by 26 moves z's bits to the top, so the arithmetic shift right
        // sign-extends them. y() does the same with its 12 bits.
        return (int) ((p << 26) >> 38);
    }

    public static int y(long p) {
        return (int) ((p << 52) >> 52);
    }

    public static long chunkKey(int cx, int cz) {
        // chunkKey(-1, 2) = 0x00000002FFFFFFFF: cx fills the low 32 bits and cz the high 32.
        return (cx & 0xFFFFFFFFL) | ((cz & 0xFFFFFFFFL) << 32);
    }

    /**
     * Order portals by horizontal distance first, then vertical distance, then
     * the lower block (deterministic tie break).
     */
    public static int compare(long a, long b, int tx, int ty, int tz) {
        // Squared distances are compared in long because a squared coordinate difference can
        // exceed int. For target (0, 64, 0) and portal (3, 70, 4) the horizontal value is 25 and
        // the vertical distance is 6.
        long ha = sq(x(a) - tx) + sq(z(a) - tz);
        long hb = sq(x(b) - tx) + sq(z(b) - tz);
        if (ha != hb) {
            return Long.compare(ha, hb);
        }
        int va = Math.abs(y(a) - ty);
        int vb = Math.abs(y(b) - ty);
        if (va != vb) {
            return Integer.compare(va, vb);
        }
        return Integer.compare(y(a), y(b));
    }

    private static long sq(long v) {
        return v * v;
    }
}
