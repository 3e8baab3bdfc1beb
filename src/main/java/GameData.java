public final class GameData
{
    // [18..21]: x, y, width, height of the enemy spawners' box (types 18 and 19)
    public static final int[] boxData = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -16, -48, 32, 48 };

    // largest fall step per update (16.16): less than a tile, so nothing falls through the ground
    public static final int maxFallStep = 15 << 16;
}
