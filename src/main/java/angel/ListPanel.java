/*
 * Draws a framed, scrollable list of strings on an LCDUI Graphics and moves a highlight through it
 * in response to game key codes. Items live in a Vector, with itemCount kept beside it. Three
 * values track position: selectedIndex is the absolute item, topIndex is the first item drawn, and
 * cursorRow is the highlighted row, so selectedIndex equals topIndex plus cursorRow. handleAction
 * only changes this state, so paint must be called again to show the result. paint also stores the
 * Graphics that the private draw methods and setActive(false) use.
 */
package angel;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Panel with list items in it
public class ListPanel {

    private Color fillColor;
    private Color borderColor;

    private boolean active;

    private int itemCount;

    private Vector items;		// list items

    private int height;			// panel params
    private int width;
    private int x;
    private int y;

    private Graphics graphics;

    /**
     * Derived from the panel height at construction and not recomputed if items change.
     */
    private int visibleRows;	// visible list rows on panel

    private int cursorRow;		// highlighted row on panel

    private int topIndex;		// first visible row index
    private int selectedIndex;	// "selected" list item
    // index (position)

    private Color textColor;
    private Color selectionColor;

    /**
     * Measured once from the same font drawItems selects, so row spacing matches the text drawn.
     */
    private static final int fontHeight;

    static {
        fontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            Font.SIZE_MEDIUM).getHeight();
    }

    // constructor
    public ListPanel(int x, int y, int width, int height) {
        items = new Vector();
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        fillColor = new Color(109,182,255);
        borderColor = new Color(0,36,170);
        textColor = new Color(0,0,0);
        selectionColor = new Color(35,109,255);
        selectedIndex = 0;
        cursorRow = 0;
        // Each row takes fontHeight plus 2 pixels; for example height 100 with fontHeight 16 gives
        // 100 / 18 = 5 rows.
        this.visibleRows = this.height / (fontHeight + 2);
        topIndex = 0;
        active = false;
    }

    public void paint(Graphics g) {
        this.graphics = g;
        drawFrame();
        // The cursor is filled before the items so the text is drawn on top of the highlight.
        drawCursor();
        if(itemCount == 0) {
            return;
        }
        drawItems();
        drawScrollArrows();
    }

    public void addItem(String s) {
        items.addElement(s);
        itemCount++;
    }

    private void clearBackground() {
        graphics.setColor(255,255,255);
        graphics.fillRect(0, 0, graphics.getClipWidth(),
                graphics.getClipHeight());
    }

    // draws fill and border of panel
    private void drawFrame() {
        try {
            graphics.setColor(fillColor.red, fillColor.green,
                    fillColor.blue);
            graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
            graphics.setColor(borderColor.red, borderColor.green,
                    borderColor.blue);
            graphics.drawRect(x, y, width, height);
        }
        catch(Exception e) {
        }
    }

    private void drawItems() {
        try {
            graphics.setColor(textColor.red, textColor.green,
                    textColor.blue);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            // Stops when the panel is full or the items run out; row i sits at the same vertical
            // offset that drawCursor uses for cursorRow.
            for(int i = 0; (i < visibleRows) && (topIndex + i < itemCount); i++) {
                graphics.drawString((String)items.elementAt(topIndex + i),
                        x + 3, y + i * (fontHeight + 2) + 4, 0);
            }
        }
        catch(Exception e) {
        }
    }

    private void drawCursor() {
        try {
            graphics.setColor(selectionColor.red, selectionColor.green,
                    selectionColor.blue);
            graphics.fillRect(x + 2, y + cursorRow*(fontHeight+2) + 4, width - 2,
                fontHeight);
        }
        catch(Exception e) {
        }
    }

    private void drawScrollArrows() {
        // The arrows use the colour last set, which is the text colour from drawItems. The upper
        // arrow shows when items are hidden above. With 7 items, 5 rows and topIndex 2, 2 + 5 is
        // not below 7, so no lower arrow is drawn.
        if(topIndex != 0) {
            //upper arrow is visible
            graphics.fillArc(x + width/2 - 2, y + 1, 4, 2, 0, 180);
        }
        if(topIndex + visibleRows < itemCount) {
            // bottom arow is visible
            graphics.fillArc(x + width/2 - 2, y + height - 3, 4, 3,
                    180, 180);
        }
    }

    /**
     * Reads the Vector size, which addItem and removeItem keep equal to itemCount.
     */
    public int getItemCount() {
        return items.size();
    }

    // returns selected index on FIRE, -1 otherwise
    public int handleAction(int key) {
        // Other keys leave the state unchanged and return -1.
        switch (key) {
            case Canvas.DOWN:
                moveDown();
                break;
            case Canvas.FIRE:
                return selectedIndex;
            case Canvas.UP:
                moveUp();
                break;
        }
        return -1;
    }

    private void moveDown() {
        if(selectedIndex == itemCount - 1) {
            // wrap from last element to the beginning
            cursorRow = 0;
            selectedIndex = 0;
            topIndex = 0;
        }
        else {
            selectedIndex++;
            // On the last visible row the list scrolls instead. For example, with 5 rows and
            // cursorRow 4, selectedIndex 4 becomes 5 and topIndex becomes 1.
            if(cursorRow == visibleRows - 1) {
                topIndex++;
            }
            else if(cursorRow < visibleRows - 1) {
                cursorRow++;
            }
        }
    }

    private void moveUp() {
        if(selectedIndex == 0) {
            // wrap from first element to the end
            cursorRow = visibleRows < itemCount ? visibleRows - 1 :
                    (itemCount - 1);
            selectedIndex = itemCount - 1;
            topIndex = itemCount - visibleRows >= 0 ? itemCount - visibleRows : 0;
        }
        else {
            selectedIndex--;
            // At the top row the list scrolls back by one and the highlight stays in place.
            if(cursorRow == 0) {
                topIndex--;
            }
            else {
                cursorRow--;
            }
        }
    }

    public boolean isActive() {
        return active;
    }

    public void removeItem(int index) {
        items.removeElementAt(index);
        itemCount--;
        // Position is reset to the first item so the indexes cannot point past the shortened list.
        selectedIndex = 0;
        cursorRow = 0;
        topIndex = 0;
    }

    public void setItem(String item,int index)
    {
        // Replaces only the text; the count and position are unchanged.
        items.setElementAt(item,index);
    }


    public void setActive(boolean b) {
        active = b;
        // Clears using the Graphics saved by the last paint call.
        if(!active) clearBackground();
    }
}
