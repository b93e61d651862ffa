/*
 * Runs the menu screens as one ScreenScene, with the scene id choosing what is drawn and how keys
 * act: splash logo, main menu, option lists, message screens, the character stat screens and a
 * loading bar. keyPressed moves the shared select index within the entry count in menuCount and,
 * on fire, passes id and select to menuSelect, which starts, continues or ends the game, switches
 * scene or quits. drawScene reads the same select to highlight entries, and showScene resets
 * select or progress when a scene opens. A loader reports progress through setMaximum, incMaximum
 * and loadingStep, and scene 7 draws it as a bar.
 */
package rpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Menu implements ScreenScene {

    /**
     * Selectable entries per scene id, indexed by id; keyPressed wraps select inside this count,
     * so each value must match the entries drawScene gives select values 0 upward.
     */
    private static int[] menuCount = {
        0, 3, 2, 1, 3, 4, 4, 0, 3, 2, 2, 1
    };
    /**
     * Splash deadline in milliseconds; 0 means the splash has not been drawn yet.
     */
    private long logoTime = 0;
    private Image logo = null;
    /**
     * Highlighted entry, written by keyPressed, menuSelect and showScene and read when drawing to
     * pick the highlight font.
     */
    public int select = 0;
    private int progress = 0;
    private int progressMax = 0;

    /**
     * Loads the logo from file 0; any exception is ignored and logo stays null.
     */
    public Menu() {
        try {
            byte[] dat = Main.getFile(0);
            logo = Image.createImage(dat, 0, dat.length);
            dat = null;
        } catch (Exception e) {
        }
    }

    /**
     * Draws one stat row at y percent of screen height, label at left and value right-aligned. A
     * selectable row (sel not -1) gets a [-] prefix when prop is above propmin and a [+] suffix
     * while bonus points remain: prop 5, propmin 4, bonus 2 gives "[-] 5 [+]".
     */
    private void drawLevelUpProp(GameScreen screen, Graphics g, int y, String s, int prop, int propmin, int bonus, int sel) {
        String s1 = Integer.toString(prop);
        int w = screen.width;

        if (select == sel) {
            screen.font.setCurrentFont(GameScreen.FONT_HI);
        }

        if (sel != -1) {
            if (propmin < prop) {
                s1 = "[-] " + s1;
            }
        }

        String ss = " [+]";
        // The width of " [+]" and 8 pixels are reserved whether or not the suffix is shown, so
        // values keep their place as points are spent.
        w -= screen.font.getTextWidth(s1) + screen.font.getTextWidth(ss) + 8;

        if (sel != -1) {
            if (bonus > 0) {
                s1 += ss;
            }
        }

        screen.font.textOut(g, 15, y * screen.height / 100, s);
        screen.font.textOut(g, w, y * screen.height / 100, s1);

        if (select == sel) {
            screen.font.setCurrentFont(GameScreen.FONT_NORM);
        }
    }

    /**
     * Acts on a chosen entry keyed as id * 10 + select, unique because no scene has more than 4
     * entries; scene 1 entry 2 gives 12. Combinations without a case do nothing.
     */
    private void menuSelect(GameScreen screen, int id, int select) {
        switch (id * 10 + select) {
            case 30:
                Main.gameEnd(true, false, false);
                break;
            case 80:
                screen.setScene(Main.gameScreen, 0);
                break;
            case 81:
                this.select = 0;
                Main.gameEnd(true, false, true);
                break;
            // Continue on a stat screen acts only once every bonus point is spent.
            case 53:
            case 63:
                if (Main.chara.bonus != 0) {
                    return;
                }

                this.select = 0;

                Main.chara.levelUpEndNotify();
                break;

            case 90:
            case 100:
                this.select = 0;
                Main.gameInit();
                break;

            case 91:
            case 101:
                this.select = 0;
                screen.setScene(this, 1);
                break;

            case 82:
            case 110:
            case 12:
                Main.quitApp();
                break;

            // New game: when a saved game could be continued, scene 10 is shown first; otherwise
            // this takes the same path as new game in scene 9.
            case 10:
                this.select = 0;
                if (Main.gameCanContinue()) {
                    screen.setScene(this, 10);
                } else {
                    menuSelect(screen, 9, 0);
                }
                break;

            case 11:
                this.select = 0;
                if (!Main.gameContinue()) {
                    screen.setScene(this, 9);
                }
                break;
        }
    }

    @Override
	public void drawScene(GameScreen screen, Graphics g, int id) {
        // The small top logo is left out on the splash, which draws it centred, and on stat
        // screens 5 and 6.
        screen.drawOutline(g);

        if (id != 5 && id != 6 && id != 0) {
            g.drawImage(logo, screen.width2, 10, Graphics.TOP | Graphics.HCENTER);
        }

        switch (id) {
            case 0:
                {
                    // show the logo for three seconds, then open the menu
                    g.drawImage(logo, screen.width2, screen.height2, Graphics.VCENTER | Graphics.HCENTER);
                    if (logoTime == 0) {
                        logoTime = System.currentTimeMillis() + 3000;
                    } else {
                        if (logoTime < System.currentTimeMillis()) {
                            screen.setScene(this, 1);
                        }
                    }
                    break;
                }
            case 1:
                {
                    // drawTextCenter gets the vertical position as a percentage of screen height
                    // and, last, the select value of the entry; titles pass -1.
                    screen.drawTextCenter(g, Main.get(Main.MENU_NEW), 40, 0);
                    screen.drawTextCenter(g, Main.get(Main.MENU_CONT), 60, 1);
                    screen.drawTextCenter(g, Main.get(Main.MENU_EXIT), 80, 2);
                    break;
                }
            case 2:
                {
                    screen.drawTextCenter(g, Main.get(Main.MENU_LANG), 40, -1);
                    screen.drawTextCenter(g, Main.get(Main.MENU_LANG_CZ), 60, 0);
                    screen.drawTextCenter(g, Main.get(Main.MENU_LANG_EN), 80, 1);
                    break;
                }
            case 3:
                {
                    screen.font.textOutRect(g, 15, screen.height * 3 / 10, screen.width - 30, screen.height, Main.get(Main.TEXT_DEATH));
                    screen.drawTextCenter(g, Main.get(Main.MENU_TOMENU), 85, 0);
                    break;
                }
            case 4:
                {
                    screen.drawTextCenter(g, Main.get(Main.MENU_LANG), 40, -1);
                    screen.drawTextCenter(g, Main.get(Main.MENU_LANG_CZ), 60, 0);
                    screen.drawTextCenter(g, Main.get(Main.MENU_LANG_EN), 70, 1);
                    screen.drawTextCenter(g, Main.get(Main.MENU_BACK), 80, 2);
                    break;
                }
            case 7:
                {
                    screen.drawTextCenter(g, Main.get(Main.LOADING), 40, -1);
                    screen.drawBar(g, 20, 47 * screen.height / 100, screen.width - 40, 13, progress, progressMax, 0xC000);
                    break;
                }
            case 8:
                {
                    screen.drawTextCenter(g, Main.get(Main.MENU_CONT), 40, 0);
                    screen.drawTextCenter(g, Main.get(Main.MENU_TOMENU), 52, 1);
                    screen.drawTextCenter(g, Main.get(Main.MENU_EXIT), 64, 2);
                    break;
                }

            case 9:
            case 10:
                {
                    screen.font.textOutRect(g, 15, screen.height * 3 / 10, screen.width - 30, screen.height, Main.get(id == 9 ? Main.MENU_NOCONT : Main.MENU_WARNINGNEW));
                    screen.drawTextCenter(g, Main.get(Main.MENU_NEW), 70, 0);
                    screen.drawTextCenter(g, Main.get(Main.MENU_BACK), 85, 1);
                    break;
                }
            // Stat screen for scenes 5 and 6: rows 0 to 2 edit the three properties with their
            // current values as minimum, and the continue row 3 is drawn only when no bonus points
            // remain.
            case 5:
            case 6:
                {
                    Chara ch = Main.chara;
                    screen.drawTextCenter(g, Main.get(id == 5 ? Main.MENU_NEWCHAR : Main.MENU_LEVELUP), 10, -1);
                    drawLevelUpProp(screen, g, 25, Main.get(Main.MENU_FREEPOINTS), ch.bonus, -1, -1, -1);
                    drawLevelUpProp(screen, g, 40, Main.get(Main.PROP_STR), ch.propsLevelUp[Chara.P_STR], ch.props[Chara.P_STR], ch.bonus, 0);
                    drawLevelUpProp(screen, g, 50, Main.get(Main.PROP_MAG), ch.propsLevelUp[Chara.P_MAG], ch.props[Chara.P_MAG], ch.bonus, 1);
                    drawLevelUpProp(screen, g, 60, Main.get(Main.PROP_DEF), ch.propsLevelUp[Chara.P_DEF], ch.props[Chara.P_DEF], ch.bonus, 2);
                    if (ch.bonus == 0) {
                        screen.drawTextCenter(g, Main.get(Main.MENU_CONT), 80, 3);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Any key ends the splash. Scenes 1 to 6 and 8 to 10 move select with up and down and hand it
     * to menuSelect on fire; the stat scenes also change the selected property with left and
     * right.
     */
    @Override
	public void keyPressed(GameScreen screen, int key, int id) {

        if (id == 0) {
            screen.setScene(this, 1);
        }

        if ((id >= 1 && id <= 6) || (id >= 8 && id <= 10)) {
            if (key == GameScreen.K_DOWN) {
                select++;
                if (id == 5 || id == 6) {
                    // the last entry is only selectable once all bonus points are spent
                    if (Main.chara.bonus != 0) {
                        // With points left, down from row 2 steps over row 3 and wraps: 2 becomes
                        // 3, then 4, which equals menuCount[5] and resets to 0.
                        if (select == menuCount[id] - 1) {
                            select++;
                        }
                    }
                }
                if (select == menuCount[id]) {
                    select = 0;
                }
            }

            if (key == GameScreen.K_UP) {
                select--;
                // Up from row 0 wraps to the last entry, or to row 2 on a stat screen while points
                // remain.
                if (select == -1) {
                    select = menuCount[id] - 1;

                    if (id == 5 || id == 6) {
                        if (Main.chara.bonus != 0) {
                            select--;
                        }
                    }

                }
            }

            if (key == GameScreen.K_FIRE) {
                menuSelect(screen, id, select);
            }

        }

        if (id == 5 || id == 6) {
            if (key == GameScreen.K_LEFT) {
                Main.chara.levelUpIncProp(select, -1);
            } else {
                if (key == GameScreen.K_RIGHT) {
                    Main.chara.levelUpIncProp(select, 1);
                }
            }
        }

        // Pound in scene 8 acts as its first entry, case 80, returning to the game screen.
        if (id == 8 && key == GameScreen.K_POUND) {
            menuSelect(screen, id, 0);
        }
    }

    public void setMaximum(int progress, int max) {
        progressMax = max;
        this.progress = progress;
    }

    public void incMaximum(int amount) {
        progressMax += amount;
    }

    /**
     * Adds amount and returns true only once the sum passes progressMax, clamping it there: max
     * 10, progress 8, a step of 2 gives 10 and false; the next step gives 10 and true.
     */
    public synchronized boolean loadingStep(int amount) {
        progress += amount;
        if (progress > progressMax) {
            progress = progressMax;
            return true;
        } else {
            return false;
        }
    }

    /**
     * The main menu preselects entry 1 when a game can be continued, scene 7 restarts progress at
     * 0 keeping its maximum, and scenes 3 and 11 start at entry 0.
     */
    @Override
	public void showScene(GameScreen screen, int id) {

        if (id == 1) {
            if (Main.gameCanContinue()) {
                select = 1;
            }
        }

        if (id == 7) {
            progress = 0;
        }

        if (id == 3 || id == 11) {
            select = 0;
        }
    }
}
