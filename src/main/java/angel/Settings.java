/*
 * Public mutable record holding a name, index, level, kind and a four-by-two short grid.
 */
package angel;

public class Settings {

    public short[][] grid;
    public String name;
    public short index;

    public short level = 0;
    public byte kind;
    
    public Settings () {
        name = null;
        index = 0;
        grid = new short[4][2];
        kind = 0;
        level = 0;
    }

    
}
