/*
 * Public mutable record holding a name, modifierCount, value, kind and a four-by-two short table of modifiers.
 */
package angel;

public class Settings {

    public short[][] modifiers;
    public String name;
    public short modifierCount;

    public short value = 0;
    public byte kind;
    
    public Settings () {
        name = null;
        modifierCount = 0;
        modifiers = new short[4][2];
        kind = 0;
        value = 0;
    }

    
}
