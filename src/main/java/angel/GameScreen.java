/*
 * Runs the game's single full-screen canvas on the Nokia FullCanvas API: a background thread
 * repaints it about every 50 ms, and each paint moves the game forward. The first paints step
 * through a loading sequence; after that, each frame draws the tile map, any battle overlay, the
 * main menu, open ListPanel menus and the paged message box. keyPressed routes each key to exactly
 * one consumer, in a fixed priority: dialog state, message paging, story browsing, main menu, each
 * open sub-menu, walking, then battle target selection. The screens share their state only through
 * static fields of GameMain, chiefly the statusFlags bit set and gameState.
 */
package angel;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Per-hero stats sit in blocks of 27 entries in gameState.stats, starting at heroIndex * 27. In
 * each block, offset 0 holds the level, 1/2 HP and max HP, 3/4 MP and max MP, 5 attack, 6 defense,
 * 10 the weapon item id and 11 the armour item id. Spells sit at even offsets 16 to 24, and shared
 * item counts at indices 100 to 118.
 */
public class GameScreen extends FullCanvas implements Runnable
{
  long lastTimer = 0;
  /**
   * Static so the 300 ms key debounce holds across every key event, whatever instance receives it.
   */
  static long lastKeyTime = 0;
  /**
   * Holds a start time while images load, then the elapsed milliseconds.
   */
  long frameTimer;
  GameMain gameMain;

  short phase = 0;
  short mode = 0;
  boolean introActive = true;
  /**
   * During the intro this counts loading frames 0 to 10; after that drawWorld reads it to pick the
   * shake offsets for frames 61 to 64.
   */
  int introFrame = 0;
  String[] storyTexts;
  int storyIndex = 0;
  /**
   * Stays 1 until the main menu has been painted once, and keyPressed ignores all keys until then.
   */
  static int firstRun = 1;

  /**
   * Starts the repaint thread first, then builds GameMain, Hero and BattleCanvas; the Hero and
   * BattleCanvas instances are not stored in this class. It ends in the main-menu state
   * (flagMainMenu) with the three profile texts that the story viewer cycles through.
   */
  public GameScreen(MIDlet m)
  {
    storyTexts = new String[3];

    GameMain.midlet = m;
    // Sets light 0 to level 100 through the Nokia DeviceControl API.
    DeviceControl.setLights(0, 100);
    // From here on run() calls paint every cycle, so the intro frames begin while the rest of the
    // constructor is still running.
    new Thread(this).start();

    gameMain = new GameMain();
    new Hero();
    new BattleCanvas();
    GameMain.statusFlags = GameMain.flagMainMenu;

    // Entries 0 to 2 line up with storyIndex and with the sprites chosen in drawStorySprite.
    storyTexts[0] = "姓名：雷神托尔\n身高：190cm\n体重：85kg\n介绍：奥丁的长子，母亲是大地女神乔德，传说中的神族第一勇士，是勇敢和战争之神，拥有自己的宫殿必亚斯克尼耳。";
    storyTexts[1] = "姓名：战神铁尔\n身高：187cm\n体重：79kg\n介绍：奥丁的儿子,母亲是希摩的美丽女巨人斯嘉蒂,是勇敢及战争之神，没有自己的宫殿 ，性格忠厚老实。";
    storyTexts[2] = "姓名：光明之神巴尔德\n身高：183cm\n体重：72kg\n介绍：光明神巴尔德和黑暗神霍独尔,是奥丁与芙丽嘉所生的一对孪生子 。";

  }

  /**
   * Draws the sprite frame for the profile shown in story mode (6, 12 or 13 for storyIndex 0, 1 or
   * 2) near the top centre; any other index keeps frame 6.
   */
  private void drawStorySprite(Graphics g)
  {
    int sprite = 6;
    switch (storyIndex)
    {
      case 0: sprite = 6; break;
      case 1: sprite = 12; break;
      case 2: sprite = 13; break;
    }
    drawSprite(g, GameMain.screenWidth / 2 - 10, 20, sprite, 0);
    
  }

  /**
   * Draws one frame of the field map and moves a step animation forward on each call. A step lasts
   * four paints with stepFrame 1 to 4, and the map slides 4 px per stepFrame; on the fifth paint the move is
   * committed through stepAndCheck. Tiles are drawn in two passes, ground layer 0 first and then
   * object layer 2, so objects and the hero cover the ground.
   */
  private void drawWorld(Graphics g) {
    int moveX = 0;
    int moveY = 0;
    int sprite = 0;
    // The stepFrame advances only here, so walking speed depends on the paint rate and not on key
    // repeat.
    if (GameMain.gameState.state == GameMain.heroWalking)
    {
      GameMain.gameState.stepFrame += 1;
      // Tier 5 ends the step: the hero goes back to idle and stepAndCheck commits the new map
      // position.
      if (GameMain.gameState.stepFrame > 4)
      {
        GameMain.gameState.state = GameMain.heroIdle;
        GameMain.gameState.stepFrame = 0;
        GameMain.currentMap.stepAndCheck(GameMain.gameState);
        // A direction still held (walkHeld 1, cleared by keyReleased) starts the next step
        // straight away at stepFrame 1, so walking does not stall for a frame.
        if ((GameMain.gameState.walkHeld == 1) && (GameMain.gameState.state == GameMain.heroIdle))
        {
          // Walking stops only when canMove does not return 1 and no dialog is up; otherwise a new
          // step begins.
          if ((GameMain.currentMap.canMove(GameMain.gameState) != 1) && (GameMain.statusFlags != GameMain.flagDialog))
          {
            GameMain.gameState.walkHeld = 0;
            GameMain.gameState.state = GameMain.heroIdle;
          }
          else
          {
            GameMain.gameState.state = GameMain.heroWalking;
            GameMain.gameState.stepFrame = 1;
          }
        }
      }
      if (GameMain.gameState.state == GameMain.heroWalking)
      {
        // stepFrame 1..4 gives 4, 8, 12, 16 px, so at stepFrame 4 the map has slid one full 16 px tile. It
        // moves opposite to the facing: direction 1 shifts it down and 3 shifts it right.
        int offset = GameMain.gameState.stepFrame << 2;
        switch (GameMain.gameState.moveDirection)
        {
          case 1: moveY = offset; break;
          case 2: moveY = -offset; break;
          case 3: moveX = offset; break;
          case 4: moveX = -offset; break;
        }
        // Walk frames per direction: 1 uses 1,1,2,2; 2 uses 4,4,5,5; 3 uses 7,6,8,6; 4 uses
        // 10,9,11,9. The idle frames 0, 3, 6 and 9 come from the block below.
        switch (GameMain.gameState.moveDirection)
        {
          case 1:
            switch (GameMain.gameState.stepFrame)
            {
              case 1: case 2: sprite = 1; break;
              case 3: case 4: sprite = 2; break;
            }
            break;
          case 2:
            switch (GameMain.gameState.stepFrame)
            {
              case 1: case 2: sprite = 4; break;
              case 3: case 4: sprite = 5; break;
            }
            break;
          case 3:
            switch (GameMain.gameState.stepFrame)
            {
              case 1: sprite = 7; break;
              case 2: case 4: sprite = 6; break;
              case 3: sprite = 8; break;
            }
            break;
          case 4:
            switch (GameMain.gameState.stepFrame)
            {
              case 1: sprite = 10; break;
              case 2: case 4: sprite = 9; break;
              case 3: sprite = 11; break;
            }
            break;
        }
      }
    }
    // An idle or heroBusy hero uses the standing frame of its facing.
    if ((GameMain.gameState.state == GameMain.heroIdle) || (GameMain.gameState.state == GameMain.heroBusy))
    {
      switch (GameMain.gameState.moveDirection)
      {
        case 1: sprite = 0; break;
        case 2: sprite = 3; break;
        case 3: sprite = 6; break;
        case 4: sprite = 9; break;
      }
    }
    // The view starts 4 tiles left of and above the hero, so the hero always sits at tile column 4
    // and row 4 of the screen.
    int mapX = GameMain.gameState.posX - 4;
    int mapY = GameMain.gameState.posY - 4;
    // Starting at -1 draws one extra row and column, which fills the edge the map slides away from
    // during a step.
    for (int y = -1; y < GameMain.mapTileRows; y++)
    {
      for (int x = -1; x < GameMain.mapTileCols; x++)
      {

        // Cells outside the map are skipped and stay black from the clear in paint.
        if ((mapX + x >= 0) && (mapY + y >= 0) && (mapX + x < GameMain.currentMap.mapWidth) && (mapY + y < GameMain.currentMap.mapHeight))
        {
           g.drawImage(GameMain.tileImages[GameMain.currentMap.tileData[(mapX + x)][(mapY + y)][0]], (x << 4) + moveX, (y << 4) + moveY, 0);
        }
      }
    }
    // Object layer 2: a negative value means the cell is empty. Values 0..3 index npcImages, 4..19
    // index enemyImages at value - 4, and 20..49 are sprite frames at value - 25 drawn through
    // drawSprite.
    for (int y = -1; y < GameMain.mapTileRows; y++)
    {
      for (int x = -1; x < GameMain.mapTileCols; x++)
      {
        // The bounds test comes before the array read, and || short-circuits, so tiles is never
        // indexed outside the map.
        if (((mapX + x < 0) || (mapY + y < 0)) || (mapX + x >= GameMain.currentMap.mapWidth) || (mapY + y >= GameMain.currentMap.mapHeight) || (GameMain.currentMap.tileData[(mapX + x)][(mapY + y)][2] < 0)) {
          continue;
        }
        // Images are anchored at their bottom-left, 12 px below the cell top, so a tall object
        // stands on its own cell and overlaps the row above.
        if (GameMain.currentMap.tileData[(mapX + x)][(mapY + y)][2] < 4) {
          g.drawImage(GameMain.npcImages[GameMain.currentMap.tileData[(mapX + x)][(mapY + y)][2]], (x << 4) + moveX, (y << 4) + moveY + 16 - 4, Graphics.LEFT | Graphics.BOTTOM);
        }
        else {
          
            if (GameMain.currentMap.tileData[(mapX + x)][(mapY + y)][2] < 20) {
                g.drawImage(GameMain.enemyImages[GameMain.currentMap.tileData[(mapX + x)][(mapY + y)][2] - 4], (x << 4) + moveX, (y << 4) + moveY + 16 - 4, Graphics.LEFT | Graphics.BOTTOM);
            }
            else if (GameMain.currentMap.tileData[(mapX + x)][(mapY + y)][2] < 50) {
                // On introFrame 61 to 64 these sprites are drawn shifted by -4, -4, +2 and +4 px;
                // at any other frame they are drawn in place.
                if ((introFrame <61) || (introFrame >64)) 
                    drawSprite(g, (x << 4) + moveX, (y << 4) + moveY + 16, GameMain.currentMap.tileData[(mapX + x)][(mapY + y)][2] - 25, 1);
                else
                    switch (introFrame) 
                    {
                        case 61:
                            drawSprite(g, (x << 4) + moveX - 4, (y << 4) + moveY + 16, GameMain.currentMap.tileData[(mapX + x)][(mapY + y)][2] - 25, 1);
                            break;
                        case 62:
                            drawSprite(g, (x << 4) + moveX - 4, (y << 4) + moveY + 16, GameMain.currentMap.tileData[(mapX + x)][(mapY + y)][2] - 25, 1);
                            break; 
                        case 63:
                            drawSprite(g, (x << 4) + moveX + 2, (y << 4) + moveY + 16, GameMain.currentMap.tileData[(mapX + x)][(mapY + y)][2] - 25, 1);
                            break; 
                        case 64:
                            drawSprite(g, (x << 4) + moveX + 4, (y << 4) + moveY + 16, GameMain.currentMap.tileData[(mapX + x)][(mapY + y)][2] - 25, 1);
                            break; 
                    }
            }
        }
      }

    }
    // While a dialog is up, the map is drawn but the hero is not.
    if (GameMain.statusFlags == GameMain.flagDialog) return;
    // The shift binds after the subtraction, so this is (posX - mapX) << 4 = 4 << 4 = 64 px
    // across. Down, (4 + 1) << 4 = 80 is the sprite's bottom edge, because flip 1 makes y the
    // bottom.
    drawSprite(g, GameMain.gameState.posX - mapX << 4, GameMain.gameState.posY - mapY + 1 << 4, sprite, 1);
  }

  /**
   * Paints menus 0 to 11 in index order, so a menu with a higher index is drawn over a lower one.
   */
  private void drawWidgets(Graphics g) {
    for (byte i = 0; i < 12; i = (byte)(i + 1)) 
    {
      // Empty slots and hidden menus are skipped; the array itself is never changed here.
      if ((GameMain.menus[i] == null) || (!GameMain.menus[i].isActive())) continue;
        GameMain.menus[i].paint(g);
    }

  }

  /**
   * Draws the current page of GameMain.message and closes the message once the page index runs
   * past the end. On close it clears flagMessage and may reset the game, end a battle, apply an
   * NPC's data or move to the next story profile.
   */
  private void drawDialog(Graphics g) 
  {
    if ((GameMain.statusFlags & GameMain.flagMessage) <= 0) return;

    // tallMessage 1 selects a tall box of 7 lines from y 4. Any other value selects a 3-line
    // box at the bottom from y 69.
    int maxLine = GameMain.tallMessage == 1 ? 7 : 3;
    int msgY = GameMain.tallMessage == 1 ? 4 : 69;
    int msgH = GameMain.tallMessage == 1 ? 120 : 54;
    g.setColor(16777215);
    g.drawRoundRect(4, msgY, 121, msgH, 10, 10);

    g.setColor(4343295);
    g.fillRoundRect(5, msgY + 1, 120, msgH - 1, 10, 10);

    g.setFont(Font.getFont(0, 0, 0));
    g.setColor(16777215);

    int cycle = 0;
    int index = 0;
    int pos;

    // skip the lines of the pages already shown
    for (pos = 0; (pos < GameMain.message.length()) && (cycle / maxLine < GameMain.messageIndex); pos++) 
    {
      index++;
      // A line ends at '\n', or after messageLineLength characters, but that length limit applies only to
      // the short box. The skip therefore counts lines in exactly the same way as the drawing loop
      // below, and the pages match. Example: with maxLine 3 and messageIndex 1, the loop stops
      // once 3 lines have been passed.
      if (((index >= GameMain.messageLineLength) && (GameMain.tallMessage == 0)) || (GameMain.message.charAt(pos) == '\n')) 
      {
        cycle++;
        index = 0;
      }
    }

    // A messageIndex past the last page leaves pos at the end of the text, and that is what closes
    // the message in the else branch.
    if (pos < GameMain.message.length())
    {
      String msg2 = "";
      int line = 0;
      for (; (pos < GameMain.message.length()) && (line < maxLine); pos++) 
      {
        if (GameMain.message.charAt(pos) != '\n') msg2 = msg2 + GameMain.message.charAt(pos);
        index++;
        // The last character forces a flush, so a final line without '\n' is still drawn.
        if (((index >= GameMain.messageLineLength) && (GameMain.tallMessage == 0)) || (GameMain.message.charAt(pos) == '\n') || (pos >= GameMain.message.length() - 1))
        {
          // Lines are 16 px apart, the first baseline 5 px below msgY + 10; '\n' itself is never
          // drawn.
          g.drawString(msg2, 11, msgY + 10 + (line << 4) - 5, 0);
          line++;
          index = 0;
          msg2 = "";
        }

      }

    } else {
      // Subtracting the flag clears the bit only because the check at the top proved it was set.
      GameMain.statusFlags -= GameMain.flagMessage;
      // Closing a tall message drops the game state and the map, builds a new Hero and returns to
      // the main menu.
      if (GameMain.tallMessage == 1)
      {
        GameMain.gameState = null;
        if (GameMain.currentMap != null)
        {
          GameMain.currentMap.tileData = null;
          GameMain.currentMap = null;
        }
        new Hero();
        GameMain.statusFlags = GameMain.flagMainMenu;
      }
      GameMain.message = "";
      GameMain.tallMessage = 0;

      // In battle, once battle.active is 0, closing the message calls leave() and skips
      // the steps below.
      if (((GameMain.statusFlags & GameMain.flagBattle) > 0) && (GameMain.battle.active == 0))
      {
        GameMain.battle.leave();
        return;
      }

      // Outside the main menu, with a valid runningEvent, closing the message sets that event's
      // questState to questBattle and executes it on gameState.
      if ((GameMain.runningEventMap != null) && ((GameMain.statusFlags & GameMain.flagMainMenu) == 0) && (GameMain.runningEvent >= 0))
      {
        GameMain.runningEventMap.events[GameMain.runningEvent].questState = GameMain.questBattle;
        GameMain.runningEventMap.events[GameMain.runningEvent].execute(GameMain.gameState);
      }

      // In story mode, closing one profile opens the next one, wrapping from 2 back to 0, so the
      // viewer keeps cycling.
      if ((GameMain.statusFlags & GameMain.flagStory) > 0) 
      {
        storyIndex +=1;
        if (storyIndex>2) storyIndex = 0;
        GameMain.message = "";
        GameMain.showMessage(storyTexts[storyIndex]);     
      }
    }
  }


  /**
   * Draws the region of img starting at (xof, yof), of size wof by hof, at screen position (xot,
   * yot). It clips to the target rectangle and offsets the whole image so that only that region
   * shows. A null image draws nothing.
   */
  public static void drawImageClipped(Graphics g, Image img, int xot, int yot, int xof, int yof, int wof, int hof, int flip)
  {
    if (img == null) return;
    // flip 1 means yot is the bottom edge of the target, not its top.
    if (flip == 1) yot -= hof;
    g.setClip(xot, yot, wof, hof);
    g.drawImage(img, xot - xof, yot - yof, 0);
    // Restores the full-screen clip so later drawing is not cut to this sprite's rectangle.
    g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight); 
  }

  /**
   * Sprite c is the 16 px wide, 27 px tall frame at x = c * 16 in userImage, drawn 4 px higher
   * than asked. Example: frame 9 is read from x 144.
   */
  public static void drawSprite(Graphics g, int xOffset, int yOffset, int c, int flip)
  {
    drawImageClipped(g, GameMain.userImage, xOffset, yOffset - 4, c << 4, 0, 16, 27, flip);
  }

  /**
   * Hands each key to exactly one consumer, testing them in priority order and returning at the
   * first one that takes it. Sub-menus are tested from the most deeply nested outward, so the
   * top-most open panel always gets the key. keyCode equal to rightSoftKey acts as cancel, and in most
   * panels it forces selection 0.
   */
  public void keyPressed(int keyCode)
  {
      if (introActive) return;
      // Presses less than 300 ms after the last accepted press are dropped, and so are all keys
      // during the intro.
      if ((System.currentTimeMillis() - lastKeyTime) < 300) return;
      lastKeyTime = System.currentTimeMillis();
      // Even after the intro, keys count only once the main menu has been painted.
      if (firstRun == 1) return;

      int key = getGameAction(keyCode);
      // leftSoftKey acts as FIRE, and near the end it opens the system menu instead of the field
      // menu.
      if (keyCode == GameMain.leftSoftKey) key = Canvas.FIRE;
    
      // In dialog state only confirm or cancel does anything: both return to the main-menu state
      // and reset the hero to idle with no pending step.
      if (GameMain.statusFlags == GameMain.flagDialog) //消息对话框
      {
          if ((key == Canvas.FIRE) || (keyCode == GameMain.rightSoftKey))
          {
              GameMain.statusFlags = GameMain.flagMainMenu;
              GameMain.gameState.walkHeld = 0;
              GameMain.gameState.stepFrame = 0;
              GameMain.gameState.state = GameMain.heroIdle;
          }
          return;
      }

      if (keyCode == GameMain.rightSoftKey) 
      {
          // The cancel key gets an action value that matches no Canvas constant, so no switch
          // below treats it as a direction or FIRE.
          key = -123456;
          if ((GameMain.statusFlags & GameMain.flagStory) > 0)
          {
              GameMain.statusFlags -= GameMain.flagStory;
              if ((GameMain.statusFlags & GameMain.flagMessage) > 0) GameMain.statusFlags -= GameMain.flagMessage;
              GameMain.message = "";
          }
      }

      // While a message is open, FIRE and DOWN turn the page and UP goes back a page, down to page
      // 0. Cancel jumps to page 100, so drawDialog finds no such page and closes the message. No
      // key goes on past the message, except to story mode's pages below.
      if ((GameMain.statusFlags & GameMain.flagMessage) > 0) 
      {
          if ((key == Canvas.FIRE) || (key == Canvas.DOWN))
          {
              GameMain.messageIndex += 1;
              return;
          }
          if ((key == Canvas.UP) && (GameMain.messageIndex > 0))
          {
              GameMain.messageIndex -= 1;
          }
          if (keyCode == GameMain.rightSoftKey)
          {
              GameMain.messageIndex = 100;
              return;
          }
          if ((GameMain.statusFlags & GameMain.flagStory) == 0) return;
      }
      // Story mode: LEFT and RIGHT move through the three profiles, wrapping at both ends, and
      // each move replaces the shown message.
      if ((GameMain.statusFlags & GameMain.flagStory) > 0)
      {
          switch (key)
          {
              case Canvas.LEFT:
                  storyIndex--;
                  if (storyIndex < 0) storyIndex = 2; 
                  GameMain.message = "";
                  GameMain.showMessage(storyTexts[storyIndex]);
                  break;
              case Canvas.RIGHT:
                  storyIndex++;
                  if (storyIndex > 2) storyIndex = 0;
                  GameMain.message = "";
                  GameMain.showMessage(storyTexts[storyIndex]);
                  break;
          }
      }

      // statusFlags equal to flagMainMenu marks the main menu; whatever it returns, the key is
      // consumed here.
      if (GameMain.statusFlags == GameMain.flagMainMenu) 
      {
          switch (GameMain.menus[GameMain.menuMain].handleAction(key))
          {
              case 0: //新的游戏
                  GameMain.gameState.posX = 3;
                  GameMain.gameState.posY = 2;
                  GameMain.gameState.mapId = 4;
                  GameMain.gameState.posX = 4;
                  GameMain.gameState.posY = 4;
                  GameMain.gameState.mapId = 2;
                  GameMain.menus[GameMain.menuMain].setActive(false);
                  GameMain.statusFlags = GameMain.flagMap; 
                  GameMain.curtain = GameMain.curtainOn;
                  // Sets up the curtain effect that paint opens 6 px per frame: curtain =
                  // curtainOn turns it on, and curtainHeight starts at half the screen height.
                  GameMain.curtainHeight = (byte)(GameMain.screenHeight / 2);
                  // The main menu image is released before the map loads, and paint loads it again
                  // only when the main menu is shown.
                  GameMain.mainMenuImage = null;
                  System.gc();
                  GameMain.loadMap(GameMain.gameState.mapId);
                  break;
              case 1: //载入游戏
                  GameMain.mainMenuImage = null;
                  System.gc();
                  GameMain.loadProgress();
                  break;
              case 2: //操作说明
                  GameMain.showTallMessage("操作介绍：\n方向键上/2\n方向键下/8\n方向键左/4\n方向键右/6\n控制上下左右移动\n左软键/5键\n控制对话和调出菜单");
                  break;
              case 3: //游戏故事
                  GameMain.statusFlags |= GameMain.flagStory;
                  GameMain.message = "";
                  GameMain.showMessage(storyTexts[0]);
                  storyIndex = 0;
                  break;
              case 4: //版权信息
                  GameMain.showTallMessage("示例工作室版权所有\n示例发行独家代理\n客服邮件：\nservice@publisher.example\n客服电话：\n000-00000000\n\n监制：\n甲\n策划：\n乙\n程序：\n丙\n美工：\n乙\n测试：\n乙\n\n示例修改版\n游戏最光荣\nwww.modder.example\n");
                  break;
              case 5: //退出游戏
                  GameMain.running = false;
                  break;
          }
          return;
      }
      int selOption;
      if (GameMain.menus[GameMain.menuSystem].isActive()) 
      {
          selOption = GameMain.menus[GameMain.menuSystem].handleAction(key);
          // In each panel below, cancel is mapped to option 0, which closes or backs out of that
          // panel.
          if (keyCode == GameMain.rightSoftKey) selOption = 0;
          switch (selOption)
          {
              case 0: //返回
                  GameMain.menus[GameMain.menuSystem].setActive(false);
                  break;
              case 1: //保存进度
                  GameMain.saveProgress();
                  break;
              case 2: //载入进度
                  GameMain.loadProgress();
                  GameMain.menus[GameMain.menuSystem].setActive(false);
                  break;
              case 3: //重新开始
                  GameMain.gameState = null;
                  if (GameMain.currentMap != null)
                  {
                      GameMain.currentMap.tileData = null;
                      GameMain.currentMap = null;
                  }
                  System.gc();
                  new Hero();
                  GameMain.statusFlags = GameMain.flagMainMenu;
                  GameMain.menus[GameMain.menuSystem].setActive(false);
                  break;
          }
          return;
      }

      // Closes the status panel on any selection of 0 or more; a negative result leaves it open.
      if ((GameMain.menus[GameMain.menuStatus] != null) && (GameMain.menus[GameMain.menuStatus].isActive())) 
      {
          selOption = GameMain.menus[GameMain.menuStatus].handleAction(key);
          if (keyCode == GameMain.rightSoftKey) selOption = 0;
          if (selOption >= 0)
          {
              GameMain.menus[GameMain.menuStatus].setActive(false);
          }
          return;
      }

      // Target menu for the spell at stats offset 20. Option 0 closes it, and option n stands for
      // hero n - 1.
      if ((GameMain.menus[GameMain.menuHealTarget] != null) && (GameMain.menus[GameMain.menuHealTarget].isActive()))
      {
          selOption = GameMain.menus[GameMain.menuHealTarget].handleAction(key);
          if (keyCode == GameMain.rightSoftKey) selOption = 0;
          if (selOption == 0) GameMain.menus[GameMain.menuHealTarget].setActive(false);
          if (selOption > 0) 
          {
              selOption--;
              if ((GameMain.statusFlags & GameMain.flagBattle) > 0)
              {
                  // In battle, the target and the spell id 20 are recorded as this hero's action,
                  // and the flow moves on to the next actor.
                  GameMain.battle.actions[GameMain.currentHero][0] = (byte)selOption;
                  GameMain.battle.actions[GameMain.currentHero][1] = 20;
                  GameMain.menus[GameMain.menuSpells].setActive(false);
                  GameMain.menus[GameMain.menuHealTarget].setActive(false);
                  confirmTarget();
              }
              else 
              {
                  // Outside battle, the current healAmount is added to the target's HP. The caster
                  // pays the MP cost held in stats[20].modifiers[0][1], and then checkLevelUp runs
                  // on the caster's offset 20.
                  GameMain.gameState.stats[(selOption * 27 + 1)].value += GameMain.healAmount;
                  GameMain.gameState.stats[(GameMain.currentHero * 27 + 3)].value -= GameMain.gameState.stats[20].modifiers[0][1];

                  GameMain.menus[GameMain.menuHealTarget].setActive(false);
                  GameMain.gameState.checkLevelUp((byte)(GameMain.currentHero * 27 + 20));
              }
          } 
          return;
      } 
      // Spell list: panelEntries maps each row after the first ("返回") to the spell's stat index, so
      // selOption - 1 indexes it.
      if ((GameMain.menus[GameMain.menuSpells] != null) && (GameMain.menus[GameMain.menuSpells].isActive()))
      {
          selOption = GameMain.menus[GameMain.menuSpells].handleAction(key);
          if (keyCode == GameMain.rightSoftKey) selOption = 0;
          if (selOption == 0) GameMain.menus[GameMain.menuSpells].setActive(false);
          if (selOption <= 0) return; 
          // Index % 27 gives the spell's offset within a hero block. Outside battle only offset 20
          // may be cast; any other spell shows a battle-only message.
          if ((GameMain.panelEntries[(selOption - 1)] % 27 != 20) && ((GameMain.statusFlags & GameMain.flagBattle) == 0)) 
          {
              GameMain.showMessage("该魔法只能在战斗中使用!");
              return;
          }
          // Casting needs the caster's MP (offset 3) to be at least the spell's cost, read from
          // modifiers[0][1] of the shared entry at that offset.
          if (GameMain.gameState.stats[(GameMain.currentHero * 27 + 3)].value < GameMain.gameState.stats[GameMain.panelEntries[(selOption - 1)] % 27].modifiers[0][1])
          {
              GameMain.showMessage("对不起，你的魔法值不够使用该种魔法！");
              return;
          }
          // healAmount = spell level × stats[20].modifiers[0][0] × caster offset 7 / 10, in integer
          // steps. Example: 2, 5 and 3 give 30 / 10 = 3. It is worked out before the heal opens
          // its target panel, so that the menuHealTarget branch above heals by it.
          GameMain.healAmount = GameMain.gameState.stats[GameMain.currentHero * 27 + 20].value;
          GameMain.healAmount *= GameMain.gameState.stats[20].modifiers[0][0];
          GameMain.healAmount *= GameMain.gameState.stats[(GameMain.currentHero * 27 + 7)].value;
          GameMain.healAmount /= 10;
          // Spell offset 20 first needs a target hero, which the menuHealTarget branch above then
          // handles.
          if (GameMain.panelEntries[(selOption - 1)] % 27 == 20) 
          {
              GameMain.menus[GameMain.menuHealTarget].setActive(true);
              return;
          }
          // In battle the spell id is recorded, both menus close and phase 1 starts enemy target
          // selection with the cursor at slot 0.
          if ((GameMain.statusFlags & GameMain.flagBattle) > 0) {
              GameMain.battle.actions[GameMain.currentHero][1] = GameMain.panelEntries[(selOption - 1)];
              GameMain.menus[GameMain.menuSpells].setActive(false);
              GameMain.menus[GameMain.menuBattle].setActive(false);
              GameMain.battle.phase = 1;
              GameMain.battle.cursor = 0;
          }
          return;
      }
      // Equip panel: item ids of 105 and above go into the armour slot (offset 11), lower ids into
      // the weapon slot (offset 10).
      if ((GameMain.menus[GameMain.menuEquip] != null) && (GameMain.menus[GameMain.menuEquip].isActive()))
      {
          selOption = GameMain.menus[GameMain.menuEquip].handleAction(key);
          if (keyCode == GameMain.rightSoftKey) selOption = 0;
          if (selOption == 0) GameMain.menus[GameMain.menuEquip].setActive(false);
          if (selOption <= 0) return;
          int slot = 0;
          if (GameMain.panelEntries[(selOption - 1)] >= 105) slot = 1;
          byte offset = (byte)(GameMain.currentHero * 27);
          // A worn item is taken off first: each modifier pair (stat offset, amount) is subtracted
          // from the hero, and the item goes back into the shared count. Undoing it this way stops
          // the bonuses from stacking.
          if (GameMain.gameState.stats[(offset + 10 + slot)].value > 0)
          {
              byte itemId = (byte)GameMain.gameState.stats[(offset + 10 + slot)].value;
              for (byte k = 0; k < GameMain.gameState.stats[itemId].modifierCount; k = (byte)(k + 1))
              { 
                  GameMain.gameState.stats[(offset + GameMain.gameState.stats[itemId].modifiers[k][0])].value -= GameMain.gameState.stats[itemId].modifiers[k][1];
              }

              GameMain.gameState.stats[(offset + 10 + slot)].value = 0;
              GameMain.gameState.stats[itemId].value += 1;
          }
          // Equipping the new item adds its modifiers and takes one from its count. Example:
          // modifier {6, 3} raises defense (offset 6) by 3.
          byte itemId2 = GameMain.panelEntries[(selOption - 1)];
          for (byte k = 0; k < GameMain.gameState.stats[itemId2].modifierCount; k = (byte)(k + 1)) 
          {
              GameMain.gameState.stats[(offset + GameMain.gameState.stats[itemId2].modifiers[k][0])].value += GameMain.gameState.stats[itemId2].modifiers[k][1];
          }
          GameMain.gameState.stats[itemId2].value -= 1;
          GameMain.gameState.stats[(offset + 10 + slot)].value = (short)itemId2;
          GameMain.menus[GameMain.menuEquip].setActive(false);
          return;
      } 
      // Hero-choice menu: option n picks hero n - 1, and menuChoice, set by the menu that opened
      // this panel, decides what happens with the choice.
      if (GameMain.menus[GameMain.menuHeroes].isActive())
      {
          selOption = GameMain.menus[GameMain.menuHeroes].handleAction(key);
          if (keyCode == GameMain.rightSoftKey) selOption = 0;
          if (selOption == 0) GameMain.menus[GameMain.menuHeroes].setActive(false);
          if (selOption <= 0) return;

          // The byte cast holds because the index is at most 2, giving at most 54.
          byte offset = (byte)((selOption - 1) * 27);
          
          // In battle the acting hero stays the same; only outside battle does the choice become
          // currentHero.
          if ( (GameMain.statusFlags & GameMain.flagBattle) == 0) GameMain.currentHero = (byte)(selOption - 1);
          
          if (GameMain.menuChoice == GameMain.choiceStatus) 
          {
              ListPanel panel = new ListPanel(20, 0,100, 127);
              panel.addItem("等级:" + GameMain.gameState.stats[offset].value);
              panel.addItem("HP:" + GameMain.gameState.stats[(offset + 1)].value + "/" + GameMain.gameState.stats[(offset + 2)].value);
              panel.addItem("MP:" + GameMain.gameState.stats[(offset + 3)].value + "/" + GameMain.gameState.stats[(offset + 4)].value);
              panel.addItem("攻击力:" + GameMain.gameState.stats[(offset + 5)].value);
              panel.addItem("防御力:" + GameMain.gameState.stats[(offset + 6)].value);
              if (GameMain.gameState.stats[(offset + 10)].value == 0) panel.addItem("武器:无");
              else panel.addItem("武器:" + GameMain.gameState.stats[GameMain.gameState.stats[(offset + 10)].value].name);

              if (GameMain.gameState.stats[(offset + 11)].value == 0) panel.addItem("铠甲:无");
              else panel.addItem("铠甲:" + GameMain.gameState.stats[GameMain.gameState.stats[(offset + 11)].value].name);

              // Steps by 2 and so lists only offsets 12 and 14, each only when it is above 0.
              for (byte p = 12; p < 15; p = (byte)(p + 2)) 
              {
                  if (GameMain.gameState.stats[(offset + p)].value > 0) panel.addItem(GameMain.gameState.stats[(offset + p)].name + ":" + GameMain.gameState.stats[(offset + p)].value);
              }

              panel.setActive(true);
              GameMain.menus[GameMain.menuStatus] = panel;
          }
          if (GameMain.menuChoice == GameMain.choiceMagic) 
          {
              ListPanel panel = new ListPanel(20, 20, 100, 60);
              panel.addItem("返回");
              byte slot = 0;
              for (byte p = 16; p < 26; p = (byte)(p + 2))
              {
                  if (GameMain.gameState.stats[(offset + p)].value > 0) 
                  {
                      panel.addItem(GameMain.gameState.stats[(offset + p)].name + ":" + GameMain.gameState.stats[(offset + p)].value);
                      // Fills panelEntries with the spell offsets (16 to 24) within the block; the
                      // spell branch reduces them again with % 27.
                      GameMain.panelEntries[slot++] = p;
                  }
              }

              panel.setActive(true);
              GameMain.menus[GameMain.menuSpells] = panel;
          }
          // Using an item: outside battle its modifiers go straight to the chosen hero and one is
          // consumed. In battle the target and item are recorded for the round instead. Both cases
          // close the item and hero panels.
          if (GameMain.menuChoice == GameMain.choiceItems) 
          {
              if ((GameMain.statusFlags & GameMain.flagBattle) <= 0)
              {
                  for (byte k = 0; k < GameMain.gameState.stats[GameMain.chosenItem].modifierCount; k = (byte)(k + 1))
                  { 
                      GameMain.gameState.stats[(offset + GameMain.gameState.stats[GameMain.chosenItem].modifiers[k][0])].value += GameMain.gameState.stats[GameMain.chosenItem].modifiers[k][1];
                  }

                  GameMain.gameState.stats[GameMain.chosenItem].value -= 1;
              }
              else 
              {
                  GameMain.battle.actions[GameMain.currentHero][0] = (byte)(selOption - 1);
                  GameMain.battle.actions[GameMain.currentHero][1] = GameMain.chosenItem;
                  GameMain.menus[GameMain.menuHeroes].setActive(false);
                  confirmTarget();
              }
              GameMain.menus[GameMain.menuHeroes].setActive(false);
              GameMain.menus[GameMain.menuItems].setActive(false);
          }

          // Lists the equipment held (ids 100 to 108); the rows map back through panelEntries.
          if (GameMain.menuChoice == GameMain.choiceEquip)
          {
              ListPanel panel = new ListPanel(20, 20, 90, 76);
              panel.addItem("返回");
              byte slot = 0;
              for (byte p = 100; p <= 108; p = (byte)(p + 1)) 
              {
                  if (GameMain.gameState.stats[p].value <= 0) continue;
                  panel.addItem(GameMain.gameState.stats[p].name + " : " + GameMain.gameState.stats[p].value);
                  GameMain.panelEntries[slot++] = p;
              }

              panel.setActive(true);
              GameMain.menus[GameMain.menuEquip] = panel;
              return;
          }
          return;
      } 
      if ((GameMain.menus[GameMain.menuItems] != null) && (GameMain.menus[GameMain.menuItems].isActive())) 
      {
          selOption = GameMain.menus[GameMain.menuItems].handleAction(key);
          if (keyCode == GameMain.rightSoftKey) selOption = 0;
          if (selOption == 0) GameMain.menus[GameMain.menuItems].setActive(false);
          if (selOption > 0) 
          {
              GameMain.menus[GameMain.menuHeroes].setActive(true);
              // Stores the chosen item id in chosenItem for the hero-choice step that follows.
              GameMain.chosenItem = GameMain.panelEntries[(selOption - 1)];
          }
          return;
      } 

      // Battle command menu for hero currentHero; the command chosen is kept in menuChoice for
      // the follow-up panels.
      if (GameMain.menus[GameMain.menuBattle].isActive()) 
      {
          selOption = GameMain.menus[GameMain.menuBattle].handleAction(key);
          if (keyCode == GameMain.rightSoftKey) selOption = 0;
          switch (selOption)
          {
              // Back goes to the previous hero with HP above 0, skipping at most one defeated
              // hero.
              case 0:
                  if (GameMain.currentHero > 0)
                  {
                      if (GameMain.gameState.stats[((GameMain.currentHero - 1) * 27 + 1)].value > 0) 
                      {
                          GameMain.currentHero -= 1;
                      } 
                      else if (GameMain.currentHero > 1 && GameMain.gameState.stats[((GameMain.currentHero - 2) * 27 + 1)].value > 0)
                      {
                          GameMain.currentHero -= 2;
                      }
                  }
                  break;
              // A plain attack stores action id 0, starts target selection and puts the cursor on
              // the first enemy slot whose [1] is above 0.
              case 1: //攻击
                  GameMain.menus[GameMain.menuBattle].setActive(false);
                  GameMain.battle.phase = 1;
                  GameMain.battle.actions[GameMain.currentHero][1] = 0;
                  for (int m = 0; m < GameMain.battle.slotCount; m++) {
                      if (GameMain.battle.slots[m][1] <= 0) continue;
                      GameMain.battle.cursor = (byte)m;
                      break;
                  }
                  break;
              case 2: 
                  {
                      byte offset = (byte)(GameMain.currentHero * 27);
                      ListPanel panel = new ListPanel(20, 20, 100, 60);
                      panel.addItem("返回");
                      byte slot = 0;
                      for (byte p = 16; p < 26; p = (byte)(p + 2)) 
                      {
                          if (GameMain.gameState.stats[(offset + p)].value <= 0) continue;
                          panel.addItem(GameMain.gameState.stats[(offset + p)].name + ":" + GameMain.gameState.stats[(offset + p)].value);
                          GameMain.panelEntries[slot++] = p;
                      }
                      panel.setActive(true);
                      GameMain.menus[GameMain.menuSpells] = panel;
                      break;
                  }
              case 3:
              {
                  ListPanel panel = new ListPanel(20, 20, 90, 76);
                  panel.addItem("返回");
                  byte slot = 0;
                  for (byte p = 109; p <= 118; p = (byte)(p + 1))
                  {
                      if (GameMain.gameState.stats[p].value <= 0) continue;
                      panel.addItem(GameMain.gameState.stats[p].name + " : " + GameMain.gameState.stats[p].value);
                      GameMain.panelEntries[slot++] = p;
                  }
                  panel.setActive(true);
                  GameMain.menus[GameMain.menuItems] = panel;
                  break;
              }
          }
          // Every choice here, including 0, sets menuChoice.
          GameMain.menuChoice = (byte)selOption;
          return;
      } 
      // Field menu opened with FIRE on the map. Options 1, 2 and 4 open hero choice in their own
      // menuChoice mode, 3 opens the item list and 5 the system menu.
      if (GameMain.menus[GameMain.menuField].isActive()) 
      {
          selOption = GameMain.menus[GameMain.menuField].handleAction(key);
          if (keyCode == GameMain.rightSoftKey) selOption = 0;
          switch (selOption)
          {
              case 0: 
                  GameMain.menus[GameMain.menuField].setActive(false);
                  break;
              case 1: 
                  GameMain.menus[GameMain.menuHeroes].setActive(true);
                  break;
              case 2: 
                  GameMain.menus[GameMain.menuHeroes].setActive(true);
                  break;
              case 3: 
              {
                  ListPanel panel = new ListPanel(20, 20, 90, 76);
                  panel.addItem("返回");
                  byte slot = 0;
                  for (byte p = 109; p <= 118; p = (byte)(p + 1))
                  {
                      if (GameMain.gameState.stats[p].value <= 0) continue;
                      panel.addItem(GameMain.gameState.stats[p].name + " : " + GameMain.gameState.stats[p].value);
                      GameMain.panelEntries[slot++] = p;
                  }
                  panel.setActive(true);
                  GameMain.menus[GameMain.menuItems] = panel;
                  break;
              }
              case 4: 
                  GameMain.menus[GameMain.menuHeroes].setActive(true);
                  break;
              case 5: 
                  GameMain.menus[GameMain.menuSystem].setActive(true);
                  break;
          }
          GameMain.menuChoice = (byte)selOption;
          return;
      }
      // Walking is taken only on the map, and only while the hero is idle with no step pending, so
      // a press during a step does nothing.
      if (((GameMain.statusFlags & GameMain.flagMap) > 0) && (GameMain.gameState.state == GameMain.heroIdle) && (GameMain.gameState.walkHeld == 0)) 
      {
          // Direction codes: 1 up, 2 down, 3 left, 4 right; drawWorld reads the same codes.
          switch (key)
          {
              case Canvas.UP:
                  GameMain.gameState.moveDirection = 1;
                  GameMain.gameState.walkHeld = 1;
                  break;
              case Canvas.LEFT:
                  GameMain.gameState.moveDirection = 3;
                  GameMain.gameState.walkHeld = 1;
                  break;
              case Canvas.RIGHT:
                  GameMain.gameState.moveDirection = 4;
                  GameMain.gameState.walkHeld = 1;
                  break;
              case Canvas.DOWN:
                  GameMain.gameState.moveDirection = 2;
                  GameMain.gameState.walkHeld = 1;
                  break;
          }
          // A blocked move only turns the hero to face that way; walkHeld is cleared so no step
          // starts.
          if (GameMain.gameState.walkHeld == 1) 
          {
              if (GameMain.currentMap.canMove(GameMain.gameState) == 1) 
              {
                  GameMain.gameState.state = GameMain.heroWalking;
                  GameMain.gameState.stepFrame = 0;
              } 
              else 
              {
                  GameMain.gameState.walkHeld = 0;
              }
          }
      }
      // Enemy target selection in battle: UP and DOWN move by 1, LEFT and RIGHT by 3, always
      // within 0 to slotCount - 1.
      if (((GameMain.statusFlags & GameMain.flagBattle) > 0) && (GameMain.battle.phase == 1)) 
      {
          switch (key)
          {
              case Canvas.UP:
                  if (GameMain.battle.cursor - 1 >= 0) GameMain.battle.cursor = (byte)(GameMain.battle.cursor - 1);
                  break;
              case Canvas.LEFT:
                  if (GameMain.battle.cursor - 3 >= 0) GameMain.battle.cursor = (byte)(GameMain.battle.cursor - 3);
                  break;
              case Canvas.RIGHT:
                  if (GameMain.battle.cursor + 3 < GameMain.battle.slotCount) GameMain.battle.cursor = (byte)(GameMain.battle.cursor + 3);
                  break;
              case Canvas.DOWN:
                  if (GameMain.battle.cursor + 1 < GameMain.battle.slotCount) GameMain.battle.cursor = (byte)(GameMain.battle.cursor + 1);
                  break;
              // Only a slot whose [1] is above 0 can be chosen; otherwise a message is shown and
              // selection goes on.
              case Canvas.FIRE:
                  if (GameMain.battle.slots[GameMain.battle.cursor][1] > 0) 
                  {
                      GameMain.battle.actions[GameMain.currentHero][0] = GameMain.battle.cursor;
                      confirmTarget();
                  } 
                  else 
                  {
                      GameMain.showMessage("该敌人已不存在!");
                  }
                  break;
          }
      }
      // FIRE on the map first tries talk. It opens a menu only if the hero is still idle
      // afterwards, so an interaction that changes the state stops the menu.
      if ((key == Canvas.FIRE) && ((GameMain.statusFlags & GameMain.flagMap) > 0)) 
      {
          if (GameMain.gameState.state == GameMain.heroIdle) GameMain.currentMap.talk(GameMain.gameState);
          if (GameMain.gameState.state == GameMain.heroIdle) 
          {
              if (keyCode == GameMain.leftSoftKey) 
              {
                  GameMain.menus[GameMain.menuSystem].setActive(true);
                  return;
              }
              GameMain.menus[GameMain.menuField].setActive(true);
          }
      }
  }

  /**
   * Releasing a direction during a step clears walkHeld, so the step in progress finishes and
   * no further step starts; this does not apply while a dialog is up.
   */
  public void keyReleased(int i)
  {
    int key = getGameAction(i);
    if ((GameMain.gameState.state == GameMain.heroWalking) && (GameMain.gameState.walkHeld == 1) && (GameMain.statusFlags != GameMain.flagDialog)) 
    {
      switch (key)
      {
        case Canvas.UP: case Canvas.LEFT: case Canvas.RIGHT: case Canvas.DOWN: GameMain.gameState.walkHeld = 0;
      }
    }
  }

  /**
   * Moves to the next actor through nextHero and reopens the command menu with selection reset.
   * Once currentHero passes 2, the last of the three hero blocks, it calls startRound.
   */
  private void confirmTarget() {
    GameMain.battle.nextHero();
    GameMain.menus[GameMain.menuBattle].setActive(true);
    GameMain.battle.phase = 0;
    GameMain.battle.cursor = 0;
    if (GameMain.currentHero > 2) GameMain.battle.startRound();
  }

  /**
   * While introActive, each call draws one intro frame and returns. After that, each frame clamps
   * hero HP and MP, then draws layers in order: map, battle overlay, story sprite, main menu,
   * widgets, message box and curtain. Later layers cover earlier ones.
   */
  public void paint(Graphics g)
  {
      if (introActive)
      {
          // Centres the 90 by 81 splash image.
          int p = (GameMain.screenWidth - 90) / 2;
          int q = (GameMain.screenHeight - 81) / 2;
          // frames 1 and 2 show the loading screen
          loading:
          {
              switch (introFrame)
              {
                  // Frame 0 only shows the splash image, so it is on screen before the slow
                  // loading in frame 1.
                  case 0:
                      g.drawImage(GameMain.splashImage, p, q, 0);
                      introFrame += 1;
                      return;
                  case 1:
                      frameTimer = System.currentTimeMillis();
                      gameMain.loadNpcImages();
                      frameTimer = (System.currentTimeMillis() - frameTimer);
                      // The splash image is dropped only when NPC loading took under 1000 ms.
                      if (frameTimer<1000)
                      {
                          try
                          {
                              GameMain.splashImage = null;
                              System.gc();
                          }
                          catch (Exception e)
                          {
                          }
                      }
                      break loading;
                  case 2:
                      break loading;
                  // Frame 3 drops the loading image and then falls through to the tile loading
                  // steps shared with frames 4 to 9.
                  case 3:
                      try
                      {
                          GameMain.loadingImage = null;
                          System.gc();
                      }
                      catch (Exception e) {
                      }
                  case 4:
                  case 5:
                  case 6:
                  case 7:
                  case 8:
                  case 9:
                      gameMain.loadTileSet(g, introFrame, p); 
                      introFrame += 1;
                      return;
                  // Ends the intro; introFrame restarts at 1 for later use by drawWorld.
                  case 10:
                      introActive = false;
                      introFrame = 1;
                      return;
                  default:
                      introFrame += 1; 
                      return; 
              }
          }
          // Frames 1 and 2 reach here: a black screen with the loading image centred on an 80 by
          // 105 area, plus a tile set step.
          int loadX = (GameMain.screenWidth - 80) / 2;
          int loadY = (GameMain.screenHeight - 105) / 2;
          g.setColor(0);
          g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
          g.drawImage(GameMain.loadingImage, loadX, loadY, 0);
          g.setColor(16777215);
          gameMain.loadTileSet(g, introFrame, loadX);
          introFrame += 1;
          return;
      }
    int x;
    // Clamps HP (offset 1) and MP (offset 3) of all three heroes to the range 0 to their maximum
    // before anything is drawn.
    for (int i = 0; i < 3; i++) 
    {
      x = (byte)(i * 27);
      if (GameMain.gameState.stats[(x + 1)].value < 0) GameMain.gameState.stats[(x + 1)].value = 0;
      if (GameMain.gameState.stats[(x + 3)].value < 0) GameMain.gameState.stats[(x + 3)].value = 0;
      if (GameMain.gameState.stats[(x + 1)].value > GameMain.gameState.stats[(x + 2)].value) GameMain.gameState.stats[(x + 1)].value = GameMain.gameState.stats[(x + 2)].value;
      if (GameMain.gameState.stats[(x + 3)].value > GameMain.gameState.stats[(x + 4)].value) GameMain.gameState.stats[(x + 3)].value = GameMain.gameState.stats[(x + 4)].value;
    }
    g.setColor(0);
    g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
    if ((GameMain.statusFlags & GameMain.flagMap) > 0) drawWorld(g);
  
    if ((GameMain.statusFlags & GameMain.flagBattle) > 0) GameMain.battle.paint(g);
  
    if ((GameMain.statusFlags & GameMain.flagStory) > 0) drawStorySprite(g);
  
    // The main menu is drawn only when statusFlags equals flagMainMenu exactly, not when that bit is
    // merely set.
    if (GameMain.statusFlags == GameMain.flagMainMenu) 
    {
        g.setColor(75, 175, 250);
        g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight); 
        // Draws 25 bands of 6 px, 150 px in all, darkest at the top; the fill above covers any
        // screen below that.
        for (int y = 0; y < 25; y++) 
        { 
            g.setColor(3 * y, 7 * y, y * 10); 
            g.fillRect(0, 6 * y, GameMain.screenWidth, 6); 
        } 
 
        // Loaded lazily, because starting or loading a game sets it to null to free memory.
        if (GameMain.mainMenuImage == null) GameMain.mainMenuImage = GameMain.loadPackedImage("mainmenu.png"); 
        g.drawImage(GameMain.mainMenuImage, 19, 5, 0); 
        // Clearing this here ties key input to the main menu having been shown once.
        if (firstRun == 1) firstRun = 0;

        drawSprite(g, 12, 58, 9, 0); 
        drawSprite(g, 102, 58, 12, 0); 

        GameMain.menus[GameMain.menuMain].paint(g);
    }
    drawWidgets(g);
    drawDialog(g);
    // Curtain effect: bars of height curtainHeight at the top and bottom close in by 6 px per frame.
    // Example: a 128 px screen starts at 64 and is clear after 11 frames, at -2.
    if (GameMain.curtain == GameMain.curtainOn)
    {
      g.fillRect(0, 0, GameMain.screenWidth, GameMain.curtainHeight); 
      g.fillRect(0, GameMain.screenHeight - GameMain.curtainHeight, GameMain.screenWidth, GameMain.curtainHeight); 
      GameMain.curtainHeight -= 6; 
      if (GameMain.curtainHeight <= 0) GameMain.curtain = GameMain.curtainOff;
    }
  }

  /**
   * Drives the game loop: each pass paints one frame and blocks until it is done, then sleeps 50
   * ms, so frame time is paint time plus 50 ms.
   */
  public void run()
  {
    while (GameMain.running)
    {
        requestRepaint();
        try {
            Thread.yield();
            Thread.sleep(50L);
        } catch (Exception e) {
        }
    }
    // Ends the MIDlet once running turns false, set by the exit option of the main menu.
    if (GameMain.midlet != null) GameMain.midlet.notifyDestroyed();
  }

  /**
   * serviceRepaints blocks until paint has run, so the loop never queues a second frame before the
   * first is drawn.
   */
  private void requestRepaint()
  {
    repaint();
    serviceRepaints();
  }
}
