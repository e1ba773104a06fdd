/*
 * Holds a fixed table of named two-row long arrays, built once in the static initializer when the
 * class loads and read afterwards only through get. Every entry has two rows of the same length.
 * The second row always has 0 at even indexes and a value from 0 to 255 at odd indexes. The first
 * row of each entry starts at 40, or 50 for r_lounge, and no key is repeated, so no put overwrites
 * another.
 */
package pro.brisavo.app;

import java.util.HashMap;
import java.util.Map;

/**
 * Final class with only static members, so all callers share the one table.
 */
public final class RingVib {
  /**
   * A plain HashMap. It is written only during class initialization, which the JVM finishes before
   * any other thread can call get, and every later call only reads it.
   */
  static final Map<String, long[][]> vibrationPatterns = new HashMap<String, long[][]>();
  static {
    // Worked example: the first row of r_rassvet has 17 values that add up to 40+98+42+…+98+1642 =
    // 3000. Its second row also has 17 values: 0 at indexes 0, 2, … 16, and 249 to 251 at the odd
    // indexes.
    vibrationPatterns.put("r_rassvet", new long[][]{{ 40, 98, 42, 98, 42, 98, 42, 98, 282, 98, 42, 98, 42, 98, 42, 98, 1642 },{ 0, 250, 0, 250, 0, 250, 0, 250, 0, 249, 0, 251, 0, 250, 0, 250, 0 }});
    vibrationPatterns.put("r_kolokol", new long[][]{{ 40, 97, 73, 97, 73, 97, 73, 97, 73, 97, 73, 97, 53, 98, 1662 },{ 0, 248, 0, 248, 0, 248, 0, 248, 0, 248, 0, 248, 0, 251, 0 }});
    vibrationPatterns.put("r_marimba2", new long[][]{{ 40, 99, 51, 99, 51, 100, 50, 99, 201, 99, 51, 99, 51, 99, 1211 },{ 0, 254, 0, 254, 0, 255, 0, 254, 0, 254, 0, 254, 0, 254, 0 }});
    // With 9 values per row, r_kosmos2 is the shortest of the r_ entries, and the long entries
    // below reach 33 values per row.
    vibrationPatterns.put("r_kosmos2", new long[][]{{ 40, 59, 241, 95, 1105, 61, 239, 96, 1664 },{ 0, 133, 0, 242, 0, 140, 0, 243, 0 }});
    vibrationPatterns.put("r_hrustal", new long[][]{{ 40, 97, 23, 98, 22, 98, 22, 99, 21, 98, 322, 97, 23, 98, 22, 98, 1322 },{ 0, 247, 0, 250, 0, 250, 0, 252, 0, 250, 0, 247, 0, 251, 0, 251, 0 }});
    vibrationPatterns.put("r_retro2", new long[][]{{ 40, 99, 21, 99, 21, 100, 20, 99, 41, 99, 21, 99, 21, 99, 21, 99, 2001 },{ 0, 254, 0, 254, 0, 255, 0, 254, 0, 254, 0, 254, 0, 254, 0, 254, 0 }});
    vibrationPatterns.put("r_puls", new long[][]{{ 40, 100, 100, 97, 153, 89, 51, 89, 51, 89, 1141 },{ 0, 255, 0, 247, 0, 224, 0, 224, 0, 224, 0 }});
    // The only entry whose first row starts at 50 rather than 40, so a caller that assumes a fixed
    // first value would be wrong here.
    vibrationPatterns.put("r_lounge", new long[][]{{ 50, 64, 126, 99, 101, 98, 102, 97, 103, 97, 103, 97, 103, 98, 2062 },{ 0, 148, 0, 252, 0, 249, 0, 248, 0, 248, 0, 248, 0, 249, 0 }});
    vibrationPatterns.put("r_vals", new long[][]{{ 40, 98, 202, 96, 204, 96, 204, 99, 201, 96, 204, 96, 204, 98, 202, 96, 464 },{ 0, 251, 0, 243, 0, 243, 0, 252, 0, 243, 0, 243, 0, 251, 0, 243, 0 }});
    vibrationPatterns.put("r_trap", new long[][]{{ 40, 95, 565, 78, 262, 94, 236, 74, 256, 89, 581, 74, 226 },{ 0, 241, 0, 191, 0, 239, 0, 179, 0, 222, 0, 177, 0 }});
    vibrationPatterns.put("r_boombap", new long[][]{{ 40, 100, 230, 71, 99, 99, 401, 72, 258, 76, 104, 55, 95, 90, 250, 89, 241, 67, 233 },{ 0, 255, 0, 168, 0, 253, 0, 173, 0, 183, 0, 121, 0, 227, 0, 223, 0, 158, 0 }});
    vibrationPatterns.put("r_oldschool", new long[][]{{ 40, 91, 29, 85, 25, 76, 194, 74, 86, 79, 261, 80, 80, 87, 43, 85, 75, 89, 51, 77, 163, 71, 99, 83, 247, 71, 229 },{ 0, 230, 0, 210, 0, 185, 0, 177, 0, 192, 0, 195, 0, 217, 0, 212, 0, 222, 0, 188, 0, 169, 0, 204, 0, 170, 0 }});
    vibrationPatterns.put("r_lofi", new long[][]{{ 40, 98, 302, 76, 124, 77, 123, 85, 115, 77, 123, 76, 124, 77, 123, 76, 204, 59, 61, 77, 323, 100, 300, 75, 285 },{ 0, 250, 0, 185, 0, 186, 0, 211, 0, 186, 0, 184, 0, 186, 0, 184, 0, 134, 0, 186, 0, 255, 0, 182, 0 }});
    vibrationPatterns.put("r_elise", new long[][]{{ 40, 92, 78, 92, 78, 92, 78, 92, 78, 92, 78, 92, 78, 92, 78, 92, 78, 96, 74, 93, 77, 92, 78, 93, 247, 92, 78, 92, 78, 92, 78, 93, 547 },{ 0, 232, 0, 233, 0, 232, 0, 233, 0, 232, 0, 233, 0, 232, 0, 233, 0, 244, 0, 234, 0, 232, 0, 235, 0, 233, 0, 233, 0, 233, 0, 236, 0 }});
    vibrationPatterns.put("r_mozart", new long[][]{{ 40, 100, 350, 91, 59, 99, 351, 91, 59, 99, 51, 90, 60, 90, 60, 90, 60, 92, 1068 },{ 0, 255, 0, 228, 0, 254, 0, 228, 0, 252, 0, 227, 0, 227, 0, 227, 0, 231, 0 }});
    vibrationPatterns.put("r_grieg", new long[][]{{ 40, 58, 242, 59, 101, 77, 73, 77, 83, 83, 57, 77, 213, 58, 242, 59, 101, 77, 73, 77, 83, 83, 57, 77, 73, 77, 73, 77, 223, 76, 774 },{ 0, 131, 0, 132, 0, 186, 0, 187, 0, 204, 0, 186, 0, 131, 0, 132, 0, 186, 0, 187, 0, 204, 0, 186, 0, 186, 0, 186, 0, 184, 0 }});
    vibrationPatterns.put("r_vivaldi", new long[][]{{ 40, 99, 101, 98, 52, 98, 52, 98, 52, 98, 152, 99, 601, 98, 102, 98, 52, 98, 52, 98, 52, 98, 152, 99, 561 },{ 0, 252, 0, 251, 0, 251, 0, 251, 0, 249, 0, 254, 0, 249, 0, 251, 0, 251, 0, 251, 0, 249, 0, 254, 0 }});
    // The last value of this first row is 0, while every other entry's first row ends on a nonzero
    // value.
    vibrationPatterns.put("r_beethoven9", new long[][]{{ 40, 98, 152, 99, 151, 99, 151, 99, 151, 99, 151, 99, 151, 98, 152, 99, 151, 99, 151, 99, 151, 99, 151, 98, 152, 98, 272, 91, 39, 98, 0 },{ 0, 251, 0, 252, 0, 252, 0, 252, 0, 252, 0, 252, 0, 251, 0, 252, 0, 252, 0, 252, 0, 252, 0, 251, 0, 251, 0, 229, 0, 250, 0 }});
    vibrationPatterns.put("r_dance", new long[][]{{ 40, 99, 151, 86, 164, 99, 151, 87, 163, 99, 151, 86, 164, 100, 150, 86, 124 },{ 0, 252, 0, 213, 0, 254, 0, 217, 0, 252, 0, 215, 0, 255, 0, 214, 0 }});
    vibrationPatterns.put("r_tropic", new long[][]{{ 40, 99, 201, 84, 66, 83, 67, 99, 501, 99, 201, 83, 67, 83, 67, 100, 460 },{ 0, 254, 0, 207, 0, 205, 0, 254, 0, 254, 0, 206, 0, 205, 0, 255, 0 }});
    vibrationPatterns.put("r_ballad", new long[][]{{ 40, 98, 302, 82, 318, 97, 303, 82, 318, 95, 305, 83, 317, 93, 307, 82, 278 },{ 0, 249, 0, 203, 0, 246, 0, 203, 0, 242, 0, 204, 0, 236, 0, 203, 0 }});
    vibrationPatterns.put("r_funk", new long[][]{{ 40, 92, 28, 85, 65, 81, 59, 65, 75, 86, 184, 94, 186, 98, 312, 85, 55, 82, 48, 59, 81, 61, 79, 64, 36 },{ 0, 232, 0, 212, 0, 198, 0, 152, 0, 215, 0, 238, 0, 250, 0, 212, 0, 201, 0, 134, 0, 140, 0, 148, 0 }});
    vibrationPatterns.put("r_synthwave", new long[][]{{ 40, 95, 105, 88, 112, 86, 114, 85, 115, 98, 102, 88, 112, 86, 114, 85, 115, 98, 102, 91, 109, 88, 112, 87, 113, 99, 101, 91, 109, 88, 112, 87, 73 },{ 0, 242, 0, 221, 0, 214, 0, 212, 0, 250, 0, 220, 0, 213, 0, 210, 0, 249, 0, 229, 0, 220, 0, 217, 0, 254, 0, 228, 0, 220, 0, 217, 0 }});
    // From here on the keys start with n_, and their rows are much shorter, from 2 to 8 values
    // each.
    vibrationPatterns.put("n_air", new long[][]{{ 40, 98, 32, 98 },{ 0, 250, 0, 250 }});
    vibrationPatterns.put("n_bubble", new long[][]{{ 40, 100, 10, 99, 581, 67, 43, 59 },{ 0, 255, 0, 253, 0, 156, 0, 133 }});
    // A single pair per row: a leading 40 with one more value, matched by 0 and one value up to
    // 255. n_crystal, n_glass, n_harp, n_marimba and n_ping have the same two-value shape, and
    // n_harp and n_ping hold identical numbers.
    vibrationPatterns.put("n_cloud", new long[][]{{ 40, 66 },{ 0, 153 }});
    vibrationPatterns.put("n_crystal", new long[][]{{ 40, 97 },{ 0, 248 }});
    vibrationPatterns.put("n_drop", new long[][]{{ 40, 99, 131, 84, 66, 80, 210, 68 },{ 0, 254, 0, 209, 0, 196, 0, 161 }});
    vibrationPatterns.put("n_glass", new long[][]{{ 40, 98 },{ 0, 249 }});
    vibrationPatterns.put("n_harp", new long[][]{{ 40, 97 },{ 0, 247 }});
    vibrationPatterns.put("n_kap", new long[][]{{ 40, 100, 20, 89, 221, 78 },{ 0, 255, 0, 222, 0, 190 }});
    vibrationPatterns.put("n_kap2", new long[][]{{ 40, 99, 21, 100, 230, 81 },{ 0, 254, 0, 255, 0, 199 }});
    vibrationPatterns.put("n_kap3", new long[][]{{ 40, 99, 21, 82 },{ 0, 252, 0, 202 }});
    vibrationPatterns.put("n_knock", new long[][]{{ 40, 99, 51, 100, 30, 79, 241, 64 },{ 0, 254, 0, 255, 0, 192, 0, 147 }});
    vibrationPatterns.put("n_marimba", new long[][]{{ 40, 99 },{ 0, 252 }});
    vibrationPatterns.put("n_nota", new long[][]{{ 40, 97, 813, 55 },{ 0, 248, 0, 122 }});
    vibrationPatterns.put("n_nota2", new long[][]{{ 40, 98, 62, 99 },{ 0, 249, 0, 252 }});
    vibrationPatterns.put("n_ping", new long[][]{{ 40, 97 },{ 0, 247 }});
    vibrationPatterns.put("n_pop", new long[][]{{ 40, 100, 130, 87, 63, 65, 75, 61 },{ 0, 255, 0, 217, 0, 150, 0, 139 }});
    vibrationPatterns.put("n_tri", new long[][]{{ 40, 98, 102, 99 },{ 0, 249, 0, 253 }});
    vibrationPatterns.put("n_tri2", new long[][]{{ 40, 98, 12, 98, 12, 98 },{ 0, 250, 0, 251, 0, 251 }});
    vibrationPatterns.put("n_tri3", new long[][]{{ 40, 97, 103, 98 },{ 0, 247, 0, 249 }});
    vibrationPatterns.put("n_up", new long[][]{{ 40, 98, 102, 96 },{ 0, 251, 0, 243 }});
  }
  /**
   * Returns null for any id not in the table, including null itself, so callers must check the
   * result. The array returned is the one stored in the map, not a copy, so a caller that writes
   * into it changes what every later lookup of that id sees.
   */
  static long[][] get(String id) { return vibrationPatterns.get(id); }
}
