/*
 * Holder of red, green and blue values that ListPanel passes to Graphics.setColor.
 */
package angel;

// RGB color

class Color {

    public int red;
    public int green;
    public int blue;
    
    public Color(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }
    
    
    
}
