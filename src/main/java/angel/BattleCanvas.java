/*
 * Runs a turn-based battle screen. The constructor fills a per-enemy stat table, addEnemy places
 * enemies into up to ten slots, and each paint call draws the scene and advances one frame of the
 * current animation through updateBattle. The field phase drives the flow: 0 while the menu
 * collects one queued action per hero in actions, 1 while a target cursor is shown, 2 while
 * startRound plays the heroes' actions in order, and 3 while each living enemy attacks a hero.
 * Hero stats live in GameMain.gameState.stats in blocks of 27 per hero, with offset 1 as current HP.
 * The battle stops through endBattle once every slot's HP is gone, or through a game-over reset
 * once every hero's HP is gone.
 */
package angel;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class BattleCanvas {
	/**
	 * Per-enemy stats indexed by enemy id. The columns are used as: 0 normal attack, 1 defense
	 * subtracted from hero damage, 2 starting HP, 3 attack used on a rolled hit, 4 chance passed
	 * to GameMain.rollChance for that hit, 5 experience, 6 and 8 entry indices of drop items with
	 * chances 7 and 9, and 10 an index into GameMain.enemyImages. Rows 10 to 12 stay all zero.
	 */
	private short enemyTable[][];
	/**
	 * Set to 1 when the enemy acting in phase 3 won its column-4 roll at frame 0. A hit selects
	 * column 3 over column 0 as the attack and draws the charge bar red.
	 */
	byte hit;
	/** 当前槽位数量 */
	byte slotCount;
	/**
	 * One row per enemy in battle: [0] is the enemy id into enemyTable and [1] is current HP,
	 * starting at enemyTable column 2. HP at or below zero marks a dead enemy, which is not drawn
	 * and is skipped when picking targets.
	 */
	short slots[][];
	/**
	 * Holds 1 while the battle runs. paint draws nothing at 0, which endBattle and the
	 * all-heroes-dead path set.
	 */
	public byte active;
	/**
	 * Animation step of the current action. updateBattle adds one per paint and returns it to 0
	 * when the action ends, at frame 11 for heroes and 12 for enemies.
	 */
	byte frame;
	Graphics graphics;
	/**
	 * Queued action per hero index. [0] is the target: an enemy slot for attacks and offensive
	 * skills, a hero index otherwise. [1] is 0 for a plain attack, or else a skill or item entry
	 * id.
	 */
	public byte actions[][];
	/**
	 * Number shown and applied by the current action: damage for attacks and enemy hits, the heal
	 * amount for action 20, or an effect amount for items.
	 */
	short damage;
	/**
	 * Enemy attack taken from enemyTable column 0 or 3 in phase 3, before hero defense is
	 * subtracted.
	 */
	short baseDamage;
	public byte phase;
	/**
	 * Enemy slot index: the highlighted target in phase 1, and the enemy currently attacking in
	 * phase 3.
	 */
	public byte cursor;
	/**
	 * Hero index struck by the enemy attack in phase 3; drawParty shakes this hero.
	 */
	byte struckHero;
	/**
	 * Scratch screen position shared by all draw steps and recomputed before each use. Every
	 * position used stays under 128, so it fits a byte.
	 */
	byte drawX;
	byte drawY;

	/**
	 * Registers this instance as GameMain.battle, which startRound writes through, then fills
	 * rows 0 to 9 of enemyTable.
	 */
	public BattleCanvas() {
		active = 1;
		enemyTable = new short[13][11];
		slotCount = 0;
		slots = new short[10][2];
		actions = new byte[3][2];
		frame = 0;
		hit = 0;
		GameMain.battle = this;
		for (byte i = 0; i < 13; i++)
			for (byte j = 0; j < 11; j++)
				enemyTable[i][j] = 0;

		int enemy = 0;
		enemyTable[enemy][0] = 12;
		enemyTable[enemy][1] = 6;
		enemyTable[enemy][2] = 10;
		enemyTable[enemy][5] = 3;
		enemyTable[enemy][6] = 114;
		enemyTable[enemy][7] = 400;
		enemyTable[enemy][8] = 117;
		enemyTable[enemy][9] = 60;
		enemyTable[enemy][10] = 3;
		enemy = 1;
		enemyTable[enemy][0] = 16;
		enemyTable[enemy][1] = 8;
		enemyTable[enemy][2] = 15;
		enemyTable[enemy][5] = 6;
		enemyTable[enemy][6] = 114;
		enemyTable[enemy][7] = 400;
		enemyTable[enemy][8] = 117;
		enemyTable[enemy][9] = 120;
		enemyTable[enemy][10] = 4;
		enemy = 2;
		enemyTable[enemy][0] = 35;
		enemyTable[enemy][1] = 25;
		enemyTable[enemy][2] = 30;
		enemyTable[enemy][3] = 40;
		enemyTable[enemy][4] = 100;
		enemyTable[enemy][5] = 5;
		enemyTable[enemy][6] = 114;
		enemyTable[enemy][7] = 600;
		enemyTable[enemy][8] = 117;
		enemyTable[enemy][9] = 300;
		enemyTable[enemy][10] = 1;
		enemy = 3;
		enemyTable[enemy][0] = 55;
		enemyTable[enemy][1] = 55;
		enemyTable[enemy][2] = 40;
		enemyTable[enemy][3] = 60;
		enemyTable[enemy][4] = 100;
		enemyTable[enemy][5] = 10;
		enemyTable[enemy][6] = 114;
		enemyTable[enemy][7] = 500;
		enemyTable[enemy][8] = 117;
		enemyTable[enemy][9] = 500;
		enemyTable[enemy][10] = 8;
		enemy = 4;
		enemyTable[enemy][0] = 75;
		enemyTable[enemy][1] = 40;
		enemyTable[enemy][2] = 100;
		enemyTable[enemy][3] = 110;
		enemyTable[enemy][4] = 100;
		enemyTable[enemy][5] = 15;
		enemyTable[enemy][6] = 114;
		enemyTable[enemy][7] = 700;
		enemyTable[enemy][8] = 102;
		enemyTable[enemy][9] = 80;
		enemyTable[enemy][10] = 2;
		enemy = 5;
		enemyTable[enemy][0] = 150;
		enemyTable[enemy][1] = 80;
		enemyTable[enemy][2] = 200;
		enemyTable[enemy][3] = 150;
		enemyTable[enemy][4] = 100;
		enemyTable[enemy][5] = 25;
		enemyTable[enemy][6] = 110;
		enemyTable[enemy][7] = 20;
		enemyTable[enemy][8] = 111;
		enemyTable[enemy][9] = 20;
		enemyTable[enemy][10] = 7;
		enemy = 6;
		enemyTable[enemy][0] = 250;
		enemyTable[enemy][1] = 150;
		enemyTable[enemy][2] = 300;
		enemyTable[enemy][3] = 300;
		enemyTable[enemy][4] = 300;
		enemyTable[enemy][5] = 40;
		enemyTable[enemy][6] = 116;
		enemyTable[enemy][7] = 400;
		enemyTable[enemy][8] = 117;
		enemyTable[enemy][9] = 120;
		enemyTable[enemy][10] = 0;
		enemy = 7;
		enemyTable[enemy][0] = 400;
		enemyTable[enemy][1] = 250;
		enemyTable[enemy][2] = 450;
		enemyTable[enemy][3] = 500;
		enemyTable[enemy][4] = 150;
		enemyTable[enemy][5] = 70;
		enemyTable[enemy][6] = 116;
		enemyTable[enemy][7] = 500;
		enemyTable[enemy][8] = 118;
		enemyTable[enemy][9] = 500;
		enemyTable[enemy][10] = 5;
		enemy = 8;
		enemyTable[enemy][0] = 600;
		enemyTable[enemy][1] = 500;
		enemyTable[enemy][2] = 700;
		enemyTable[enemy][3] = 800;
		enemyTable[enemy][4] = 150;
		enemyTable[enemy][5] = 40;
		enemyTable[enemy][6] = 104;
		enemyTable[enemy][7] = 15;
		enemyTable[enemy][8] = 112;
		enemyTable[enemy][9] = 25;
		enemyTable[enemy][10] = 6;
		enemy = 9;
		enemyTable[enemy][0] = 800;
		enemyTable[enemy][1] = 700;
		enemyTable[enemy][2] = 9999;
		enemyTable[enemy][3] = 9999;
		enemyTable[enemy][4] = 250;
		enemyTable[enemy][5] = 0;
		enemyTable[enemy][6] = 114;
		enemyTable[enemy][7] = 0;
		enemyTable[enemy][8] = 117;
		enemyTable[enemy][9] = 0;
		enemyTable[enemy][10] = 9;
	}

	/**
	 * Appends an enemy at full HP taken from enemyTable column 2. id must be a row of enemyTable,
	 * and slots holds at most 10 enemies.
	 */
	public void addEnemy(byte id) {
		slots[slotCount][0] = id;
		slots[slotCount][1] = enemyTable[id][2];
		slotCount++;
	}

	/**
	 * Returns to the command menu. It opens the menu for GameMain.menuBattle, points the selection at
	 * hero 0, and clears phase, cursor and frame.
	 */
	public void reset() {
		GameMain.statusFlags = GameMain.flagBattle;
		GameMain.currentHero = 0;
		GameMain.menus[GameMain.menuBattle].setActive(true);
		active = 1;
		phase = 0;
		cursor = 0;
		frame = 0;
	}

	/**
	 * Starts playing the queued actions. Setting currentHero to -1 and then calling nextHero
	 * lands on the first living hero. Phase 2 makes updateBattle animate that hero's action, and
	 * the menu is hidden meanwhile.
	 */
	public void startRound() {
		GameMain.currentHero = -1;
		nextHero();
		GameMain.battle.phase = 2;
		GameMain.menus[GameMain.menuBattle].setActive(false);
	}

	private void drawUnits() {
		for (byte i = 0; i < slotCount; i++) {
			// Slots fill a grid three rows high: slot i sits in column i/3 and row i%3. For
			// example, slot 4 is drawn at x 1+26 = 27, y 15+27 = 42.
			drawX = (byte) ((16 + (i / 3) * 26) - 15);
			drawY = (byte) ((i % 3) * 27 + 15);
			if (slots[i][1] > 0) {
				// In phase 2, the target of the acting hero's plain attack or offensive skill (id
				// not 20 and under 27) shakes by -4, +4, -2 and +2 pixels over frames 8 to 11.
				if (phase == 2 && frame >= 8 && i == actions[GameMain.currentHero][0]
						&& (actions[GameMain.currentHero][1] == 0 || (actions[GameMain.currentHero][1] != 20 && actions[GameMain.currentHero][1] < 27)))
					switch (frame) {
						case 8:
							drawX -= 4;
							break;
						case 9:
							drawX += 4;
							break;
						case 10:
							drawX -= 2;
							break;
						case 11:
							drawX += 2;
							break;
						default:
							break;
					}
				graphics.drawImage(GameMain.enemyImages[enemyTable[slots[i][0]][10]], drawX, drawY, 0);
			}
			// In phase 1 the cursor slot gets red corner brackets, 5 pixels long, around its
			// 25-pixel square. They are drawn even when that enemy is dead.
			if (phase == 1 && cursor == i) {
				graphics.setColor(0xff0000);
				graphics.drawLine(drawX, drawY, drawX + 5, drawY);
				graphics.drawLine(drawX, drawY, drawX, drawY + 5);
				graphics.drawLine(drawX + 25, drawY, (drawX + 25) - 5, drawY);
				graphics.drawLine(drawX + 25, drawY, drawX + 25, drawY + 5);
				graphics.drawLine(drawX, drawY + 25, drawX + 5, drawY + 25);
				graphics.drawLine(drawX, drawY + 25, drawX, (drawY + 25) - 5);
				graphics.drawLine(drawX + 25, drawY + 25, (drawX + 25) - 5, drawY + 25);
				graphics.drawLine(drawX + 25, drawY + 25, drawX + 25, (drawY + 25) - 5);
			}
		}

	}

	/**
	 * Keeps gfx for the helpers, then draws from back to front. updateBattle both draws the
	 * animation overlay and advances the battle state, so the battle only moves when paint runs.
	 * Any exception is printed and the rest of that frame is skipped.
	 */
	public void paint(Graphics gfx) {
		graphics = gfx;
		if (active == 1)
			try {
				drawBackground();
				drawUnits();
				drawParty();
				updateBattle();
				drawStats();
			}
			catch (Exception exception) {
				exception.printStackTrace();
			}
	}

	private void updateBattle() {
		if (phase == 2) {
			// Plain attack by hero currentHero.
			if (actions[GameMain.currentHero][1] == 0) {
				// If the target has died, the attack switches to the first living slot. If none is
				// left, frame 100 skips every animation case, and the check after the branch ends
				// the battle.
				if (slots[actions[GameMain.currentHero][0]][1] <= 0) {
					byte i;
					for (i = 0; i < slotCount; i++)
						if (slots[i][1] > 0) {
							actions[GameMain.currentHero][0] = i;
							break;
						}

					if (i == slotCount)
						frame = 100;
				}
				frame++;
				drawY = (byte) ((GameMain.currentHero * 27 + 18));
				drawX = 80;
				graphics.setColor(0xffffff);
				// Frames 1 to 4: a white arc beside the hero sweeps 45 degrees per frame, reaching
				// a half circle at frame 4.
				if (frame <= 4)
					graphics.fillArc(drawX, drawY - 4, 25, 25, 90, frame * 45);
				if (frame >= 4) {
					drawX = (byte) ((16 + (actions[GameMain.currentHero][0] / 3) * 26) - 15);
					drawY = (byte) ((actions[GameMain.currentHero][0] % 3) * 27 + 15);
					byte heroBase = (byte) (GameMain.currentHero * 27);
					// Damage is (attack + attack*offset12/10) * offset9/10 minus enemy defense,
					// clamped at 0, plus 1, using integer division. Example: attack 20, offset 12
					// at 5, offset 9 at 10, defense 6 gives (20+10)*10/10 = 30, then 30-6 = 24,
					// then 25. The value is recomputed on every frame.
					short attackDamage = (short) ((short) ((GameMain.gameState.stats[heroBase + 5].value + (GameMain.gameState.stats[heroBase + 5].value * GameMain.gameState.stats[heroBase + 12].value) / 10)
							* GameMain.gameState.stats[heroBase + 9].value / 10) - enemyTable[slots[actions[GameMain.currentHero][0]][0]][1]);
					attackDamage = (short) ((attackDamage >= 0 ? attackDamage : 0) + 1);
					// Frames 4 to 8 blank the screen and flash GameMain.daoImage on frames 5 and 8.
					// Frames 9 to 11 show the damage number over the target.
					switch (frame) {
						case 4:
							graphics.setColor(0);
							graphics.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
						//$FALL-THROUGH$
						default:
							break;
						case 5:
							graphics.setColor(0);
							graphics.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
							graphics.drawImage(GameMain.daoImage, 20, 15, 0);
							break;
						case 6:
							graphics.setColor(0);
							graphics.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
							break;
						case 7:
							graphics.setColor(0);
							graphics.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
							break;
						case 8:
							graphics.setColor(0);
							graphics.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
							graphics.drawImage(GameMain.daoImage, 20, 15, 0);
							break;
						case 9:
						case 10:
						case 11:
							graphics.drawString(String.valueOf(attackDamage), drawX, drawY, 0);
							break;
					}
					// Damage lands once, on frame 11, and the hero's offset 12 entry is trained.
					if (frame == 11) {
						slots[actions[GameMain.currentHero][0]][1] -= attackDamage;
						GameMain.gameState.checkLevelUp((byte) (heroBase + 12));
					}
				}
			}
			else {
				// 攻击类技能：既不是 20 号，也小于 27
				boolean offensive = false;
				if (actions[GameMain.currentHero][1] != 20 && actions[GameMain.currentHero][1] < 27)
					offensive = true;
				// Only offensive actions switch targets; heals and items keep their hero target.
				if (offensive && slots[actions[GameMain.currentHero][0]][1] <= 0) {
					byte i;
					for (i = 0; i < slotCount; i++)
						if (slots[i][1] > 0) {
							actions[GameMain.currentHero][0] = i;
							break;
						}

					if (i >= slotCount)
						frame = 100;
				}
				frame++;
				drawY = (byte) ((GameMain.currentHero * 27 + 18));
				drawX = 80;
				graphics.setColor(0xffffff);
				// Frames 1 to 4: four sparkles around the hero alternate each frame between corner
				// and edge positions.
				if (frame <= 4) {
					if (frame % 2 == 0) {
						graphics.fillArc(drawX, drawY, 3, 3, 0, 360);
						graphics.fillArc(drawX + 15, drawY, 3, 3, 0, 360);
						graphics.fillArc(drawX, drawY + 27, 3, 3, 0, 360);
						graphics.fillArc(drawX + 15, drawY + 27, 3, 3, 0, 360);
					}
					else {
						graphics.fillArc(drawX + 7, drawY, 3, 3, 0, 360);
						graphics.fillArc(drawX + 15, drawY + 13, 3, 3, 0, 360);
						graphics.fillArc(drawX + 7, drawY + 27, 3, 3, 0, 360);
						graphics.fillArc(drawX, drawY + 13, 3, 3, 0, 360);
					}
				}
				if (frame >= 4) {
					byte heroBase = (byte) (GameMain.currentHero * 27);
					// Offensive skills and action 20 multiply stats[id].modifiers[0][0] by the
					// hero's own value at offset id of its block, then by offset 7 and divide by
					// 10. Offensive ones then subtract defense, clamp at 0 and add 1. Example: 3 ×
					// 4 = 12, then 12 × 10 / 10 = 12, minus defense 6 is 6, plus 1 gives 7.
					if (offensive || actions[GameMain.currentHero][1] == 20) {
						damage = (short) (GameMain.gameState.stats[actions[GameMain.currentHero][1]].modifiers[0][0] * GameMain.gameState.stats[heroBase
								+ actions[GameMain.currentHero][1]].value);
						damage = (short) ((damage * GameMain.gameState.stats[heroBase + 7].value) / 10);
						if (offensive) {
							drawX = (byte) ((16 + (actions[GameMain.currentHero][0] / 3) * 26) - 15);
							drawY = (byte) ((actions[GameMain.currentHero][0] % 3) * 27 + 15);
							damage -= enemyTable[slots[actions[GameMain.currentHero][0]][0]][1];
							damage = damage < 0 ? 0 : damage;
							damage++;
						}
						System.out.println(damage);
					}
					// Heals and items are drawn at the target hero's position instead of at an
					// enemy slot.
					if (!offensive) {
						drawY = (byte) ((actions[GameMain.currentHero][0] * 27 + 18));
						drawX = 98;
					}
					// For items (any non-offensive id other than 20), from frame 8 the shown
					// number is the last effect amount of entry GameMain.chosenItem.
					if (frame == 8 && !offensive && actions[GameMain.currentHero][1] != 20) {
						for (byte k = 0; k < GameMain.gameState.stats[GameMain.chosenItem].modifierCount; k++)
							damage = GameMain.gameState.stats[GameMain.chosenItem].modifiers[k][1];

					}
					byte heroY = (byte) ((GameMain.currentHero * 27 + 18));
					int heroX = 70;
					// The effect image moves from the hero at x 70 toward the target in four equal
					// steps over frames 4 to 7.
					int stepX = (heroX - drawX) / 4;
					int stepY = (heroY - drawY) / 4;
					int effectImage = 0;
					switch (frame) {
						case 4:
							if (offensive) {
								// Skills 16, 18 and 22 select effectImages 1, 3 and 2; any other
								// offensive id uses 0.
								switch (actions[GameMain.currentHero][1]) {
									case 16:
										effectImage = 1;
										break;
									case 18:
										effectImage = 3;
										break;
									case 22:
										effectImage = 2;
										break;
								}
								graphics.drawImage(GameMain.effectImages[effectImage], heroX - 3, heroY + 5, 0);
								break;
							}
							graphics.drawImage(GameMain.effectImages[0], drawX, drawY + 5, 0);
							break;
						case 5:
							if (offensive) {
								switch (actions[GameMain.currentHero][1]) {
									case 16:
										effectImage = 1;
										break;
									case 18:
										effectImage = 3;
										break;
									case 22:
										effectImage = 2;
										break;
								}
								graphics.drawImage(GameMain.effectImages[effectImage], heroX - stepX, heroY + 5 - stepY, 0);
							}
							break;
						case 6:
							if (offensive) {
								switch (actions[GameMain.currentHero][1]) {
									case 16:
										effectImage = 1;
										break;
									case 18:
										effectImage = 3;
										break;
									case 22:
										effectImage = 2;
										break;
								}
								graphics.drawImage(GameMain.effectImages[effectImage], (heroX - 3 - stepX) - stepX, (heroY + 5 - stepY) - stepY, 0);
								break;
							}
							graphics.drawImage(GameMain.effectImages[0], drawX, drawY + 5, 0);
							break;
						case 7:
							if (offensive) {
								switch (actions[GameMain.currentHero][1]) {
									case 16:
										effectImage = 1;
										break;
									case 18:
										effectImage = 3;
										break;
									case 22:
										effectImage = 2;
										break;
								}
								graphics.drawImage(GameMain.effectImages[effectImage], ((heroX - stepX) - stepX) - stepX, ((heroY + 5 - stepY) - stepY) - stepY, 0);
							}
							break;
						case 8:
						case 9:
						case 10:
						case 11:
							graphics.drawString(String.valueOf(damage), drawX, drawY, 0);
							break;
					}
					if (frame == 11)
						if (offensive) {
							// Offensive skill: the target loses damage, the hero pays
							// modifiers[0][1] from offset 3, and the skill entry is trained.
							slots[actions[GameMain.currentHero][0]][1] -= damage;
							GameMain.gameState.stats[heroBase + 3].value -= GameMain.gameState.stats[actions[GameMain.currentHero][1]].modifiers[0][1];
							GameMain.gameState.checkLevelUp((byte) (GameMain.currentHero * 27 + actions[GameMain.currentHero][1]));
						}
						else
							if (actions[GameMain.currentHero][1] != 20) {
								// Item: each effect adds modifiers[k][1] to the target hero's offset
								// modifiers[k][0]. The item entry's count then drops by one, and
								// GameMain.chosenItem keeps the item id.
								GameMain.chosenItem = actions[GameMain.currentHero][1];
								for (byte k = 0; k < GameMain.gameState.stats[GameMain.chosenItem].modifierCount; k++) {
									damage = GameMain.gameState.stats[GameMain.chosenItem].modifiers[k][1];
									GameMain.gameState.stats[actions[GameMain.currentHero][0] * 27 + GameMain.gameState.stats[GameMain.chosenItem].modifiers[k][0]].value += damage;
								}

								GameMain.gameState.stats[GameMain.chosenItem].value--;
							}
							else {
								// Action 20: adds damage to the target hero's HP, takes entry 20's
								// cost from the caster's offset 3, and trains the skill.
								GameMain.gameState.stats[actions[GameMain.currentHero][0] * 27 + 1].value += damage;
								GameMain.gameState.stats[heroBase + 3].value -= GameMain.gameState.stats[20].modifiers[0][1];
								GameMain.gameState.checkLevelUp((byte) (GameMain.currentHero * 27 + actions[GameMain.currentHero][1]));
							}
				}
			}
			// The action is finished. If every slot is dead, the battle ends. Otherwise play moves
			// to the next living hero. Once no hero is left (currentHero above 2), phase 3
			// starts with the cursor on the first living enemy, which must exist because the check
			// above passed.
			if (frame >= 11) {
				byte i;
				for (i = 0; i < slotCount && slots[i][1] <= 0; i++);
				if (i >= slotCount) {
					endBattle();
					return;
				}
				frame = 0;
				nextHero();
				if (GameMain.currentHero > 2) {
					phase = 3;
					cursor = 0;
					for (; slots[cursor][1] <= 0; cursor++);
					return;
				}
			}
		}
		else
			if (phase == 3) {
				// Frame 0 of each enemy's turn rolls column 4 once, so the same hit value decides
				// both the bar colour and the damage.
				if (frame == 0) {
					if (GameMain.rollChance(enemyTable[slots[cursor][0]][4]))
						hit = 1;
					else
						hit = 0;
				}
				frame++;
				drawX = (byte) ((16 + (cursor / 3) * 26) - 15);
				drawY = (byte) ((cursor % 3) * 27 + 15);
				// Frames 1 to 3: a bar with a round cap grows 3 pixels per frame from the enemy,
				// drawn red on a rolled hit.
				if (frame <= 3) {
					if (hit == 0)
						graphics.setColor(0xffffff);
					else
						graphics.setColor(0xff0000);
					graphics.fillRect(drawX + 18, drawY + 7, 3 * frame, 7);
					graphics.fillArc((drawX + 18 + 3 * frame) - 3, drawY + 7, 7, 7, 270, 180);
				}
				drawY = (byte) ((struckHero * 27 + 18));
				drawX = 98;
				graphics.setColor(0xffffff);
				switch (frame) {
					default:
						break;

					case 3:
						// Picks hero 0 to 2 at random. If that hero is dead, the countdown loop
						// keeps the last living hero it meets, which is the lowest-index one.
						// Example: random 1 is dead, heroes 0 and 2 are alive, so hero 0 is
						// picked.
						struckHero = (byte) Math.abs(GameMain.random.nextInt() % 3);
						if (GameMain.gameState.stats[struckHero * 27 + 1].value <= 0)
							for (byte i = 2; i >= 0; i--)
								if (GameMain.gameState.stats[i * 27 + 1].value > 0)
									struckHero = i;

						// Defense follows the hero attack formula: (def + def*offset14/10) *
						// offset8/10. Damage is the chosen attack minus defense, at least 1, and
						// is applied on frame 3 before the animation shows it. Example: attack 55
						// against defense 40 deals 15; attack 12 against defense 40 deals 1.
						short defense = (short) ((short) (GameMain.gameState.stats[struckHero * 27 + 6].value + (GameMain.gameState.stats[struckHero * 27 + 6].value * GameMain.gameState.stats[struckHero * 27 + 14].value) / 10)
								* GameMain.gameState.stats[struckHero * 27 + 8].value / 10);
						baseDamage = hit == 0 ? enemyTable[slots[cursor][0]][0] : enemyTable[slots[cursor][0]][3];
						damage = (short) (baseDamage - defense);
						damage = damage > 0 ? damage : 1;
						GameMain.gameState.stats[struckHero * 27 + 1].value -= damage;
						break;

					// The cases fall through: frames 4 and 5 draw two slash lines, frames 6 to 8
					// draw one, and frames 4 to 12 all draw the number. When damage is exactly
					// 9999, a fixed text is drawn instead of the number.
					case 4:
					case 5:
						graphics.drawLine(drawX, drawY + 7, drawX + 16, drawY + 7);
						//$FALL-THROUGH$

					case 6:
					case 7:
					case 8:
						graphics.drawLine(drawX, drawY + 14, drawX + 16, drawY + 14);
						//$FALL-THROUGH$

					case 9:
					case 10:
					case 11:
					case 12:
						if (damage != 9999)
							graphics.drawString(String.valueOf(damage), drawX, drawY, 0);
						else
							graphics.drawString("\u5FC5\u6740\uFF01", drawX, drawY, 0);
						break;
				}
				// After frame 12, if no hero has HP left, the slots, game state and current map
				// are cleared, a new Hero is created, and the game-over message is shown.
				if (frame >= 12) {
					byte i;
					for (i = 0; i < 3 && GameMain.gameState.stats[i * 27 + 1].value <= 0; i++);
					if (i > 2) {
						slotCount = 0;
						active = 0;
						GameMain.statusFlags = GameMain.flagMainMenu | GameMain.flagMessage;
						GameMain.runningEvent = -1;
						GameMain.statusFlags = GameMain.flagMainMenu;
						GameMain.gameState = null;
						if (GameMain.currentMap != null) {
							GameMain.currentMap.tileData = null;
							GameMain.currentMap = null;
						}
						new Hero();
						GameMain.showMessage("惨烈的死亡,所有人战死,请重新来过!");
						return;
					}
					// Otherwise the cursor moves to the next living enemy. When it passes the last
					// slot the round is over: the menu reopens for the first living hero in phase
					// 0.
					frame = 0;
					for (cursor++; cursor < slotCount && slots[cursor][1] <= 0; cursor++);
					if (cursor >= slotCount) {
						GameMain.currentHero = -1;
						nextHero();
						GameMain.menus[GameMain.menuBattle].setActive(true);
						phase = 0;
						cursor = 0;
						frame = 0;
					}
					return;
				}
			}
	}

	private void drawParty() {
		for (byte i = 0; i < 3; i++) {
			// Dead heroes are not drawn. Hero i sits at x 98, y 18+27i, and steps 10 pixels left
			// on its turn. In phase 3 the hero being struck shakes by +4, -4, +2 and -2 over
			// frames 8 to 11.
			if (GameMain.gameState.stats[i * 27 + 1].value <= 0)
				continue;
			drawY = (byte) ((i * 27 + 18));
			drawX = 98;
			if (i == GameMain.currentHero)
				drawX -= 10;
			if (phase == 3) {
				if (struckHero == i)
					switch (frame) {
						case 8:
							drawX += 4;
							break;
						case 9:
							drawX -= 4;
							break;
						case 10:
							drawX += 2;
							break;
						case 11:
							drawX -= 2;
							break;
						default:
							break;
					}
			}
			// Hero 0 uses sprite 6; heroes 1 and 2 use sprites 12 and 13.
			if (i == 0)
				GameScreen.drawSprite(graphics, drawX, drawY, 6, 0);
			else
				GameScreen.drawSprite(graphics, drawX, drawY, 11 + i, 0);
		}

	}

	/**
	 * Bottom panel with a highlighted 43-pixel column for the current hero. Each hero shows
	 * offsets 1/2 on the first line and 3/4 on the second.
	 */
	private void drawStats() {
		graphics.setColor(144, 174, 238);
		graphics.fillRoundRect(1, 102, 126, 29, 10, 10);
		graphics.setColor(11149858);
		graphics.fillRect(GameMain.currentHero * 43, 102, 43, 29);
		graphics.setColor(1118481);
		graphics.setFont(Font.getFont(0, 0, 0));
		for (byte i = 0; i < 3; i++) {
			graphics.drawString(GameMain.gameState.stats[i * 27 + 1].value + "/" + GameMain.gameState.stats[i * 27 + 2].value, 42 * i + 2, 103, 0);
			graphics.drawString(GameMain.gameState.stats[i * 27 + 3].value + "/" + GameMain.gameState.stats[i * 27 + 4].value, 42 * i + 2, 114, 0);
		}

	}

	private void drawBackground() {
		// 顶行与下方各行所用的图块
		int tileImage1 = 0;
		int tileImage2 = 0;

		// Picks tile images by map, one for the top row and one for the rows below. Scenes not
		// listed use tile 0 for both.
		switch (GameMain.gameState.mapId) {
			case 0:
			case 5:
			case 7:
				tileImage1 = 16;
				tileImage2 = 6;
				break;
			case 4:
			case 13:
			case 14:
				tileImage1 = 20;
				tileImage2 = 19;
				break;
			case 9:
				tileImage1 = 3;
				tileImage2 = 6;
				break;
			case 10:
				tileImage1 = 3;
				tileImage2 = 8;
				break;
			case 11:
				tileImage1 = 5;
				tileImage2 = 6;
				break;
		}
		// Uses 16-pixel tiles: row 0 gets the top tile, and rows 1 through mapTileRows-3 get the
		// other, leaving the last two rows undrawn.
		for (byte col = 0; col < GameMain.mapTileCols; col++) {
			graphics.drawImage(GameMain.tileImages[tileImage1], col * 16, 0, 0);
			for (byte row = 1; row < GameMain.mapTileRows - 2; row++)
				graphics.drawImage(GameMain.tileImages[tileImage2], col * 16, row * 16, 0);

		}

	}

	/**
	 * Runs only once every slot is dead. It totals experience over all slots and rolls each
	 * enemy's two drop chances, adding one to each dropped entry and naming it in the message. The
	 * experience is then split among living heroes with integer division: 9 experience over 2
	 * living heroes gives 4 each. Setting active to 0 stops the battle drawing.
	 */
	private void endBattle() {
		String s = "战斗结束！";
		short experience = 0;
		for (byte i = 0; i < slotCount; i++) {
			experience = (short) (experience + enemyTable[slots[i][0]][5]);
			if (GameMain.rollChance(enemyTable[slots[i][0]][7])) {
				GameMain.gameState.stats[enemyTable[slots[i][0]][6]].value++;
				s = s + "获得" + GameMain.gameState.stats[enemyTable[slots[i][0]][6]].name + "。";
			}
			if (GameMain.rollChance(enemyTable[slots[i][0]][9])) {
				GameMain.gameState.stats[enemyTable[slots[i][0]][8]].value++;
				s = s + "获得" + GameMain.gameState.stats[enemyTable[slots[i][0]][8]].name + "。";
			}
		}

		byte alive = 0;
		for (byte i = 0; i < 3; i++)
			if (GameMain.gameState.stats[i * 27 + 1].value > 0)
				alive++;

		for (byte i = 0; i < 3; i++)
			if (GameMain.gameState.stats[i * 27 + 1].value > 0)
				s = s + GameMain.gameState.gainExperience(i, (short) (experience / alive));

		GameMain.showMessage(s);
		active = 0;
	}

	/**
	 * Empties the slots and sets flagMap. When GameMain.runningEvent is 0 or more, that event in
	 * GameMain.runningEventMap is set to questApply and executed for the game state.
	 */
	public void leave() {
		slotCount = 0;
		GameMain.statusFlags = GameMain.flagMap;
		if (GameMain.runningEvent >= 0) {
			GameMain.runningEventMap.events[GameMain.runningEvent].questState = GameMain.questApply;
			GameMain.runningEventMap.events[GameMain.runningEvent].execute(GameMain.gameState);
		}
	}

	/**
	 * Moves currentHero to the next hero whose HP is above 0, stopping at 3 when no later hero
	 * is alive. Callers start it from -1 to reach the first living hero.
	 */
	public void nextHero() {
		GameMain.currentHero++;
		for (; GameMain.gameState.stats[GameMain.currentHero * 27 + 1].value <= 0 && GameMain.currentHero < 3; GameMain.currentHero++);
	}
}
