package app.game;

/**
 * Game tables. The GameView constructor allocates and fills them from misc.dat and ai.dat; the
 * sine and cosine tables are built here.
 */
public class GameData {
    // stage count (options[10] once the constructor is done)
    public static int stageCount;
    // stages, 7 bytes each (id 1 records)
    public static byte[][] stageTable;
    // unit classes, 31 shorts each (id 10 records)
    public static short[][] classTable;
    // 4 bytes each (id 20 records)
    public static byte[][] flagBytes;
    // 40 entries
    public static int[] skillSlots;
    // actions, 7 bytes each (id 50 records)
    public static byte[][] records;
    // 17 game options
    public static byte[] options;
    // 20 values
    public static int[] values;
    // AI scripts, 84 bytes each (id 70 records of ai.dat)
    public static byte[][] aiScripts;
    // 16 * sin and 16 * cos of 0 to 359 degrees, rounded
    public static int[] sinTable = new int[360];
    public static int[] cosTable = new int[360];

    static {
        for (int d = 0; d < 360; d++) {
            sinTable[d] = (int) Math.round(16 * Math.sin(Math.toRadians(d)));
            cosTable[d] = (int) Math.round(16 * Math.cos(Math.toRadians(d)));
        }
    }
}
