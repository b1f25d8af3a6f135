/*
 * Loads a level from resources and runs its world: a tile map, scenery objects and a fixed table
 * of 100 sprite slots. load reads /level.dat in one fixed order and must finish before update or
 * paint; it also fills Game.stats and Game.costs. Each update ticks the sprites, frees the slots
 * of dead ones, lets attack effects damage characters of the other side, and recentres the camera.
 * paint then draws tiles, objects and sprites relative to that camera. Effects and markers enter
 * through place, which takes the first free slot from 51, so slots 0 to 50 keep their characters.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Level {
    /** MP cost of each action, 0 to 6. */
    private static final byte[] ACTION_COSTS = {2, 5, 10, 10, 3, 15, 15};

    public byte tileWidth;
    public byte tileHeight;
    public byte mapRows;
    public byte mapCols;
    /**
     * Map size in pixels: columns times tile width, and rows times tile height. With 16-pixel
     * tiles and 40 columns the width is 640. The camera is clamped so the view never passes these
     * bounds.
     */
    public short rightBound;
    public short bottomBound;
    /** 0 the player, 1 to 50 the characters, from 51 on decorations and spawned effects. */
    public Sprite[] sprites = new Sprite[100];
    /**
     * Counts calls to update.
     */
    public int frameTicks;
    /** By character kind: range in tiles and action mask (bit n enables action n). */
    public byte[] rangeTable;
    /**
     * Indexed by character kind, like rangeTable, and read together with it in load.
     */
    public short[] moveMasks;
    /** Each tile's kind, by row and column. */
    private byte[][] tiles;
    /** 10-byte records as Sprite.collidesWithBytes reads them; [0] is the cell in the object sheet. */
    private byte[][] objects;
    /** The characters' hit points, by slot. */
    public short[] hitPoints = new short[100];
    /**
     * Frame i draws tile kind i, so tile kinds are cells of /tiles.png.
     */
    private Sprite tileSheet;
    private Sprite objectSheet;
    private Sprite effectSheet;
    private int viewWidth;
    private int viewHeight;

    public Level(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        // A failed read becomes an unchecked exception, so the Game that builds this level fails
        // with it.
        try {
            load();
        } catch (IOException e) {
            throw new RuntimeException("/level.dat: " + e);
        }
    }

    /**
     * /level.dat, big-endian:
     * 11 shorts, the player's stats;
     * bytes tile width, tile height, map columns, map rows;
     * byte kinds, then a byte cost for each tile kind;
     * rows * columns bytes, the tile kinds row by row;
     * byte character kinds, then for each a byte range and a short action mask;
     * byte count, then for each sprite: byte type (0 player, 1 character, 12 decoration),
     * short x, short y, byte kind, byte mode, byte side, byte speed, short attackKind, short hit
     * points;
     * byte count, then the 10-byte object records.
     */
    private void load() throws IOException {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/level.dat"));
        Game.stats = new short[11];
        for (int i = 0; i < 11; i++) {
            Game.stats[i] = in.readShort();
        }
        tileWidth = in.readByte();
        tileHeight = in.readByte();
        mapCols = in.readByte();
        mapRows = in.readByte();
        rightBound = (short)(mapCols * tileWidth);
        bottomBound = (short)(mapRows * tileHeight);
        // Costs are looked up by tile kind, so every kind used in the map must be below this
        // count.
        byte[] kindCosts = new byte[in.readByte()];
        in.readFully(kindCosts);
        tiles = new byte[mapRows][mapCols];
        Game.costs = new byte[mapRows][mapCols];
        for (int row = 0; row < mapRows; row++) {
            in.readFully(tiles[row]);
            for (int col = 0; col < mapCols; col++) {
                // Each tile's cost is copied out once here, so isBlocked reads Game.costs without
                // going back through tile kinds.
                Game.costs[row][col] = kindCosts[tiles[row][col]];
            }
        }
        // The number of character kinds sets the size of rangeTable, moveMasks and the characters
        // array alike.
        rangeTable = new byte[in.readByte()];
        moveMasks = new short[rangeTable.length];
        for (int i = 0; i < rangeTable.length; i++) {
            rangeTable[i] = in.readByte();
            moveMasks[i] = in.readShort();
        }

        tileSheet = gridSheet("/tiles.png", 16, 16);
        objectSheet = gridSheet("/objects.png", 16, 32);
        effectSheet = gridSheet("/effects.png", 16, 16);
        // Eight 16x24 frames a row, one row per kind; ids 8 to 15 draw frames 0 to 7 mirrored.
        Image image = Image.createImage("/characters.png");
        byte[] offsetsX = new byte[8];
        byte[] widths = new byte[16];
        byte[] flags = new byte[16];
        for (int i = 0; i < 16; i++) {
            // i % 8 writes each column offset twice with the same value, leaving frame n at x 16n;
            // frames 8 to 15 reuse those columns with flag 1.
            offsetsX[i % 8] = (byte)(i % 8 * 16);
            widths[i] = 16;
            flags[i] = (byte)(i / 8);
        }
        // One strip sheet per character kind.
        Sprite[] characters = new Sprite[rangeTable.length];
        for (int kind = 0; kind < characters.length; kind++) {
            byte[] offsetsY = new byte[8];
            for (int i = 0; i < 8; i++) {
                // Each kind has its own 24-pixel strip; kind 2's strip starts at y 48.
                offsetsY[i] = (byte)(kind * 24);
            }
            characters[kind] = new Sprite(image, offsetsX, offsetsY, widths, (byte)24, flags, (byte)3, null);
        }

        // Characters take slots from 1 in file order, and the player always goes to slot 0.
        byte next = 1;
        for (int i = in.readByte(); i > 0; i--) {
            byte type = in.readByte();
            short x = in.readShort();
            short y = in.readShort();
            byte kind = in.readByte();
            Sprite s;
            if (type == 12) {
                s = new Sprite(type, effectSheet);
                // Decorations go through place like effects, so they land from slot 51 up with
                // frames 48 to 51 (4 times type 12). setPosition below then replaces the centring
                // that place does.
                place(s, s, (byte)0);
            } else {
                s = new Sprite(type, characters[kind]);
                s.slotId = type == 0 ? 0 : next++;
                sprites[s.slotId] = s;
                // Gives the character its starting frames before it is positioned.
                s.setDirection((byte)0, true);
            }
            s.setPosition(x, y);
            s.rangeIndex = kind;
            s.mode = in.readByte();
            s.side = in.readByte();
            s.speed = in.readByte();
            s.attackKind = in.readShort();
            // Stored by slot, so a decoration's value lands in its slot from 51 up.
            hitPoints[s.slotId] = in.readShort();
        }
        objects = new byte[in.readByte()][10];
        for (int i = 0; i < objects.length; i++) {
            in.readFully(objects[i]);
        }
        in.close();
    }

    /** A grid sheet whose frame code i draws cell i. */
    private Sprite gridSheet(String name, int cellWidth, int cellHeight) throws IOException {
        Image image = Image.createImage(name);
        // Partial cells are dropped: a 70 by 40 image with 16 by 16 cells gives 4 * 2 = 8 codes.
        short[] codes = new short[image.getWidth() / cellWidth * (image.getHeight() / cellHeight)];
        for (int i = 0; i < codes.length; i++) {
            // The cell index goes in the high byte, with the low byte 0.
            codes[i] = (short)(i << 8);
        }
        return new Sprite(image, (short)cellWidth, (short)cellHeight, codes, (byte)0, null);
    }

    /**
     * Puts s in the first free slot from 51, centred on owner and on its side, with frames 4 * type
     * to 4 * type + 3 of the effect sheet; returns null, and puts nothing, when no slot is free.
     */
    private Sprite place(Sprite s, Sprite owner, byte mode) {
        // Slots below 51 are never handed out here, so a spawned sprite cannot take a character's
        // slot. Once slots 51 to 99 are all taken, new effects are not placed.
        for (byte i = 51; i < sprites.length; i++) {
            if (sprites[i] == null) {
                byte[] frames = new byte[4];
                for (int f = 0; f < 4; f++) {
                    // Four consecutive frames per type; type 7, for example, uses frames 28 to 31.
                    frames[f] = (byte)(s.type * 4 + f);
                }
                s.setFrames(frames);
                s.slotId = i;
                s.mode = mode;
                s.side = owner.side;
                s.target = owner;
                // Centres s on owner: a 16 by 24 owner and an 8 by 8 effect put s 4 right and 8
                // down of the owner's corner.
                s.setPosition(owner.posX + (owner.getWidth() - s.getWidth()) / 2, owner.posY + (owner.getHeight() - s.getHeight()) / 2);
                sprites[i] = s;
                return s;
            }
        }
        return null;
    }

    public boolean isBlocked(int x1, int y1, int x2, int y2, byte direction) {
        // x2 and y2 are exclusive: a box from x 16 to 32 with 16-pixel tiles checks only column 1.
        // Rows and columns are not clamped, so the box must lie inside the map.
        for (int row = y1 / tileHeight; row <= (y2 - 1) / tileHeight; row++) {
            for (int col = x1 / tileWidth; col <= (x2 - 1) / tileWidth; col++) {
                // A cost of 0, taken from the tile kind's cost, marks a wall.
                if (Game.costs[row][col] == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isBlockedBySprite(Sprite s) {
        // Only slots 0 to 50, the player and the characters, block movement; effects and
        // decorations never do.
        for (int i = 0; i < 51; i++) {
            if (sprites[i] != null && sprites[i] != s && s.collidesWithSprite(sprites[i], false)) {
                return true;
            }
        }
        // Every object record is tested, however far away it is.
        for (int i = 0; i < objects.length; i++) {
            if (s.collidesWithBytes(objects[i], false)) {
                return true;
            }
        }
        return false;
    }

    public boolean isOnScreen(Sprite s) {
        return s.isInRect(Game.cameraX, Game.cameraY, viewWidth, viewHeight);
    }

    /** A new effect in front of owner, on its facing diagonal. */
    public void spawnSprite(byte type, Sprite owner, byte direction, byte mode, byte speed, short attackKind) {
        Sprite s = place(new Sprite(type, effectSheet), owner, mode);
        if (s != null) {
            s.direction = direction;
            s.speed = speed;
            s.attackKind = attackKind;
            // One entry for each character slot 0 to 50, all starting at -1; update's addSlot call
            // checks these entries so the effect hurts each character only once.
            s.slots = new byte[51];
            for (int i = 0; i < s.slots.length; i++) {
                s.slots[i] = -1;
            }
            // Directions 0 and 1 face right, 0 and 3 up.
            s.translate(direction < 2 ? owner.getWidth() : -owner.getWidth(), direction == 0 || direction == 3 ? -owner.getHeight() / 2 : owner.getHeight() / 2);
        }
    }

    /** A marker (types 8 to 11) over target, which Sprite.paint keeps placed. */
    public void alertSprite(Sprite target, byte type, long start) {
        Sprite s = place(new Sprite(type, effectSheet), target, (byte)1);
        if (s != null) {
            // Each marker type records its start on the marker itself; a type outside 8 to 11 is
            // placed with no start.
            switch (type) {
                case 8: s.healStart = start; break;
                case 9: s.alertStart = start; break;
                case 10: s.rageStart = start; break;
                case 11: s.boostStart = start; break;
            }
        }
    }

    /** The action's MP cost, or -1 when its timed effect already runs on s or MP is short. */
    public int canMove(Sprite s, byte action, boolean usesMp) {
        // && binds before ||, so the refusals are: action 2 with an alert running, action 3 with
        // rage running, or too little MP when usesMp is set. A start of 0 or below counts as not
        // running. With 4 MP, action 1 at cost 5 gives -1.
        if (action == 2 && s.alertStart > 0 || action == 3 && s.rageStart > 0 || usesMp && Game.mpCurrent < ACTION_COSTS[action]) {
            return -1;
        }
        return ACTION_COSTS[action];
    }

    /** s does the action at once: -1, 0 and 4 strike, 1 shoots, 2 and 3 start auras, 5 and 6 markers. */
    public void attack(Sprite s, byte action) {
        long now = System.currentTimeMillis();
        switch (action) {
            // Shoots a type 7 effect in mode 2 at speed 4 along the facing diagonal.
            case 1:
                spawnSprite((byte)7, s, s.direction, (byte)2, (byte)4, (short)0);
                break;
            case 2:
                s.alertStart = now;
                break;
            case 3:
                s.rageStart = now;
                break;
            case 5:
                alertSprite(s, (byte)8, now);
                break;
            case 6:
                alertSprite(s, (byte)11, now);
                break;
            // Covers actions -1, 0 and 4: attackKind 4 strikes with type 13, attackKind 0 with
            // type 4, and any other kind with type 3, all at speed 1.
            default:
                // The same choice as Sprite.think's by attackKind.
                spawnSprite(s.attackKind == 4 ? (byte)13 : s.attackKind == 0 ? (byte)4 : (byte)3, s, s.direction, (byte)2, (byte)1, (short)0);
        }
        // Cleared after any action, so a character's pending strike-back is used up by this one.
        s.urgent = false;
    }

    public void update() {
        frameTicks++;
        for (int i = 0; i < sprites.length; i++) {
            Sprite s = sprites[i];
            // The player is ticked even when dead; other dead sprites are not.
            if (s != null && (i == 0 || s.alive)) {
                s.tick();
            }
            // A sprite that dies during its tick loses its slot in this same pass. Slot 0 is never
            // cleared, so sprites[0] stays valid for the camera below.
            if (s != null && !s.alive && i != 0) {
                sprites[i] = null;
            }
        }
        // Each live attack effect hits each live character of the other side that it overlaps, once.
        for (int i = 51; i < sprites.length; i++) {
            Sprite a = sprites[i];
            // Only types 3, 4, 7, 13 and 14 deal damage; texts, markers, death effects and
            // decorations are skipped.
            if (a == null || a.type != 3 && a.type != 4 && a.type != 7 && a.type != 13 && a.type != 14) {
                continue;
            }
            for (int j = 0; j < 51; j++) {
                Sprite c = sprites[j];
                if (c != null && c.side != a.side && a.collidesWithSprite(c, false) && a.addSlot(c)) {
                    // Damage is 5 to 10 inclusive, whatever the stats or difficulty.
                    int damage = Util.randomInt(5, 10);
                    // A type 6 sprite shows the number over the victim; if no slot is free, the
                    // damage still applies.
                    Sprite text = place(new Sprite((byte)6, String.valueOf(damage)), c, (byte)1);
                    if (text != null) {
                        text.textColor = j == 0 ? 0xff0000 : 0xffff00;
                        text.translate(0, -c.getHeight() / 2);
                    }
                    if (j == 0) {
                        // For example, at 1 HP a 5-point hit leaves -4 and the player dies.
                        Game.hpCurrent -= damage;
                        if (Game.hpCurrent <= 0) {
                            c.alive = false;
                        }
                    } else {
                        // For example, 30 hit points and a 7-point hit leave 23 and a flinch; at 1
                        // hit point any hit kills and drops a type 5 effect. The dead character's
                        // slot is freed in the first pass of a later update.
                        hitPoints[j] -= damage;
                        if (hitPoints[j] <= 0) {
                            c.alive = false;
                            place(new Sprite((byte)5, effectSheet), c, (byte)2);
                        } else {
                            // The flinch; once it is over, Sprite.think strikes back through attack.
                            c.startAction(true);
                        }
                    }
                }
            }
        }
        Sprite player = sprites[0];
        // Centres the player, then clamps between 0 and the far edge. With a view of 240, a bound
        // of 640, player x 300 and width 16, this gives 300 + 8 - 120 = 188. At x 20 it gives -92,
        // clamped to 0. A map narrower than the view also gives 0.
        Game.cameraX = Math.max(0, Math.min(rightBound - viewWidth, player.posX + player.getWidth() / 2 - viewWidth / 2));
        Game.cameraY = Math.max(0, Math.min(bottomBound - viewHeight, player.posY + player.getHeight() / 2 - viewHeight / 2));
    }

    public void paint(Graphics g) throws Exception {
        // Draws only the visible tiles, plus one extra row and column for partial tiles: cameraY
        // 188, view height 320 and 16-pixel tiles give rows 11 to 31, cut off at mapRows.
        for (int row = Game.cameraY / tileHeight; row <= (Game.cameraY + viewHeight) / tileHeight && row < mapRows; row++) {
            for (int col = Game.cameraX / tileWidth; col <= (Game.cameraX + viewWidth) / tileWidth && col < mapCols; col++) {
                tileSheet.draw(g, tiles[row][col], col * tileWidth - Game.cameraX, row * tileHeight - Game.cameraY);
            }
        }
        for (int i = 0; i < objects.length; i++) {
            // Record bytes 4-5 and 6-7 are the object's x and y in map pixels; every object is
            // drawn, whether visible or not.
            objectSheet.draw(g, objects[i][0], Game.readShort(objects[i], 4) - Game.cameraX, Game.readShort(objects[i], 6) - Game.cameraY);
        }
        // Slot order is drawing order: the player first, characters over it, then effects and
        // decorations from 51 on top.
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                sprites[i].paint(g);
            }
        }
    }
}
