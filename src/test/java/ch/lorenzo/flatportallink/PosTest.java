/*
 * Checks that block positions pack into one long and unpack again, and the order used to pick the
 * nearest portal block.
 */
package ch.lorenzo.flatportallink;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class PosTest {

    @Test
    void packsNegativeAndExtremeCoordinates() {
        // Each triple must come back unchanged, including x and z at -33,554,432 and 33,554,431
        // and y at -2048 and 2047.
        for (int[] c : new int[][] {{-1, 64, 5}, {-33_554_432, -2048, 33_554_431},
                {33_554_431, 2047, -33_554_432}}) {
            long p = Pos.pack(c[0], c[1], c[2]);
            assertArrayEquals(c, new int[] {Pos.x(p), Pos.y(p), Pos.z(p)});
        }
    }

    @Test
    void ordersByHorizontalThenVerticalDistanceThenTheLowerBlock() {
        // Against 0,64,0, every position but far is 5 blocks away horizontally (squares 25), while
        // far is 6 away. Among the others the vertical gaps are 3, 6, 6 and 26, and the tie
        // between below and above goes to the lower y, 58.
        long mid = Pos.pack(4, 67, 3);
        long below = Pos.pack(0, 58, 5);
        long above = Pos.pack(5, 70, 0);
        long high = Pos.pack(3, 90, 4);
        long far = Pos.pack(0, 64, 6);
        assertEquals(List.of(mid, below, above, high, far), Stream.of(far, high, above, below, mid)
                .sorted((a, b) -> Pos.compare(a, b, 0, 64, 0)).toList());
        // These squares exceed int.
        assertTrue(Pos.compare(Pos.pack(50_000, 0, 0), Pos.pack(40_000, 0, 0), 0, 0, 0) > 0);
    }
}
