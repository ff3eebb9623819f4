/**
 * The shared guard table. Every class compares its own keys with these entries: 0-7 are
 * RaceScreen's, 8-13 GameCanvas's, 14-17 GameResources' and 18-19 GameScene's.
 */
public final class Guard {
    /**
     * Each index range belongs to the class listed above, so changing or moving an entry changes
     * that class's comparison.
     */
    public static int[] table = { 39075, 10657, 57774, 6936, 29094, 31292, 34554, 11321, 16249, 52925, 1979, 46190,
            15622, 53566, 64493, 39075, 25037, 47148, 0x3ddc, 0x67f5 };
}
