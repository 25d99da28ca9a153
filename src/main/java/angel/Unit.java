/*
 * Mutable record of one unit's kind, state, flag, timer and delay; it starts idle with everything
 * else zero.
 */
package angel;

// a particular unit used in the battle

class Unit {
    
    byte kind;
    byte state;         // unit state (see GameMain.state...)
    byte flag;
    short timer;
    short delay;
    
    Unit() {
        kind = 0;
        state = GameMain.stateIdle;
        flag  = 0;
        timer = 0;
        delay = 0;
    }
    
    
}
