/*
 * Represents both image templates and on-screen game objects: a template holds an image sliced
 * into frames, and an instance of any type other than 6 points at a template and draws its current
 * frame through it, while type 6 carries a text string instead. Each game tick calls tick(), which
 * sends type 0 to updateAi, type 1 to think, and effect types to timer checks, move and a lifetime
 * countdown. think either picks an attack action or steps over the cost grid, and move advances
 * the animation and moves actors in small slices checked against level bounds and blocking tests.
 * Alert and rage timers set or clear the alerted and noticed flags of sprites within 60 px of
 * sprite 0. paint places attached effect sprites over their target and draws through the template,
 * offset by the camera.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite{
    /**
     * Decides most behaviour: tick sends 0 to updateAi and 1 to think, 6 marks a text sprite, 8 to
     * 11 are effects that follow their target, and only 0 and 1 get halved hit boxes and
     * collision-checked movement.
     */
    public byte type;
    public byte direction;
    public byte height;
    public byte width;
    /**
     * In a template posX and posY hold the frame cell width and height; in an instance they are
     * the world pixel position of the top-left corner.
     */
    public short posX;
    public short posY;
    public short spawnX;
    public Image image;
    /**
     * Frame ids indexed by frameIndex; each id is passed to template.draw as the frame to show.
     */
    public byte[] frames;
    public byte[] frameOffsetX;
    public byte[] frameOffsetY;
    public byte[] frameWidths;
    public byte tileHeight;
    /**
     * Per-frame codes for grid templates: the high byte is the cell number in the sheet and the
     * low three bits, when non-zero, request a horizontal mirror.
     */
    public short[] frameCodes;
    /**
     * A negative speed yields no vertical step, so players and enemies never reach the 3 px
     * threshold in move.
     */
    public byte speed;
    /**
     * In an instance this is the current position in frames; in a grid template it instead holds
     * the number of cell columns in the image.
     */
    public byte frameIndex;
    /**
     * Counts move calls since the last real step, so the step length grows with the wait and is
     * reset to zero after each step.
     */
    public byte moveTicks;
    public boolean alive = true;
    public boolean visible = true;
    public Sprite target;
    /**
     * For types 0 and 1, mode 2 stops all movement, 1 walks toward low-cost tiles and 3 toward
     * high-cost tiles; for effect types it is the number of ten-frame animation cycles left to
     * live.
     */
    public byte mode;
    /**
     * Value 3 selects the offset-table template built by the third constructor; any other value
     * uses the fixed-size grid of the first.
     */
    public int drawMode = -1;
    /**
     * Indexes both Game.level.rangeTable and Game.level.moveMasks in think.
     */
    public byte rangeIndex;
    public boolean initialized = false;
    public static byte sharedCounter;
    public short attackKind;
    public byte slotId;
    /**
     * Slot table where -1 marks a free entry; addSlot fills the first free one.
     */
    public byte[] slots;
    public Sprite template;
    /**
     * think only engages the player when this differs from the player's side.
     */
    public byte side;
    public boolean locked;
    public boolean busy;
    public boolean urgent;
    public boolean swingLeft;
    public boolean swingRight;
    public boolean bounceDown;
    public boolean bobUp;
    private String text;
    public int textColor;
    public byte offsetX;
    public byte offsetY;
    /**
     * Ticks since the last action start or direction change; tick raises it and think compares it
     * with the attack wind-up delay.
     */
    public byte ageTicks;
    /**
     * These four hold System.currentTimeMillis() at the start of a timed status and -1 when
     * inactive; code only treats values above zero as running.
     */
    public long healStart = -1;
    public long boostStart = -1;
    public long alertStart = -1;
    public long rageStart = -1;
    public boolean pendingMove;
    public boolean alerted = false;
    public boolean noticed = false;

    public byte[] frameFlags;
    
    public short slowTicks = 0;
    public short rageTicks = 0;
    public short freezeTicks = 0;
    public short stunTicks = 0;


    /**
     * Grid template: width and height are the cell size, stored in posX and posY, and codes maps
     * frame numbers to cells.
     */
    public Sprite(Image image,short width,short height,short[] codes,byte drawMode,boolean[] argFlags){
        this.drawMode = drawMode;
            this.image = image;
            this.posX = width;
            this.posY = height;
            if(image!=null){
                // Column count used by draw to turn a cell number into row and column; a 64 px
                // wide image with 16 px cells gives 4.
                this.frameIndex = (byte)(image.getWidth()/this.posX);
            }
            this.frameCodes=codes;
    }


    /**
     * Instance constructor: data must be a String for type 6 and a template Sprite otherwise,
     * since the size calls below read one or the other.
     */
    public Sprite(byte type,Object data){
        this.type = type;
        if(type==6){//文字
            this.text = (String)data;
            this.width = (byte)Util.font.stringWidth(this.text);
            this.height = (byte)Util.font.getHeight();
        }else{
            this.template = (Sprite)data;
        }

        this.offsetX=0;
        this.offsetY=0;
        // For text, getWidth reads the byte back unsigned, so a string up to 255 px wide keeps its
        // width; other types take the template size.
        this.width = (byte)getWidth();
        this.height = (byte)getHeight();
    }

    /**
     * Offset-table template: each frame is a rectangle at (wx, wy) with width ww and the shared
     * height, and flags holds mirror bits per frame id.
     */
    public Sprite(Image image, byte[] wx,byte[] wy,byte[] ww,byte height,byte[] flags,byte drawMode,boolean[] argFlags){
        this.drawMode = drawMode;
        this.image = image;
        this.frameOffsetX = wx;
        this.frameOffsetY = wy;
        this.frameWidths = ww;
        this.tileHeight = height;
        this.frameIndex = 0;
        // Stored in posY so getHeight on instances, which reads template.posY, gives the tile
        // height for this kind of template too.
        this.posY = height;
        this.frameFlags = flags;
    }


    /**
     * Returns false without change when the sprite's slotId is already present before the first
     * free entry, or when no entry is -1.
     */
    public boolean addSlot(Sprite sprite){
      for(int i=0;i<slots.length;i++){
        if(slots[i]==sprite.slotId){
          return false;
        }else if(slots[i]==-1){
          slots[i]=sprite.slotId;
          return true;
        }
      }
      return false;
    }

    private boolean overlapsRect(int x,int y,int w,int h){
        int left=this.posX+this.offsetX;
        int right=left+this.width;
        int top=this.posY+this.offsetY;
        int bottom=top+this.height;
        //按朝向将碰撞区缩减一半
        if(this.type==1||this.type==0){
          switch(this.direction){
            // Each case flattens the box to one horizontal edge and keeps half its width:
            // direction 0 keeps the right half of the top edge, 3 the left half of the top, 2 the
            // left half of the bottom, 1 the right half of the bottom.
            case 0:bottom=top;left=(left+right)/2;
              break;
            case 3:bottom=top;right=(left+right)/2;
              break;
            case 2:top=bottom;right=(left+right)/2;
              break;
            case 1:top=bottom;left=(left+right)/2;
              break;
          }
        }
        // Comparisons are inclusive, so boxes that only touch along an edge still count as
        // overlapping.
        if(bottom>=y&&top<=y+h&&right>=x&&left<=x+w){
            return true;
        }else{
            return false;
        }
    }

    public final boolean collidesWithBytes(byte[] data, boolean alignLeft){
        if(this.alive&&data[1]!=0){
            // The record supplies x at byte 4, y at byte 6 plus byte 9 less one tile height, width
            // at byte 8, and a height of one level tile; byte 1 being zero means no hit.
            return overlapsRect(Game.readShort(data,4),Game.readShort(data,6)+data[9]-Game.level.tileHeight, data[8],Game.level.tileHeight);
        }else{
            return false;
        }
    }

    public final boolean collidesWithSprite(Sprite target,boolean forward){
        if(this.alive&&target.alive){
            // The other sprite's full offset box is used; only this sprite's box is halved by
            // direction.
            return overlapsRect(target.posX+target.offsetX,target.posY+target.offsetY,target.width,target.height);
        }else{
            return false;
        }
    }

    public void setOffsets(int offsetX, int offsetY,int width,int height) {
        this.offsetX = (byte)offsetX;
        this.offsetY = (byte)offsetY;
        this.width = (byte)width;
        this.height = (byte)height;
    }

    /**
     * adjustedX and adjustedY are screen coordinates; the clip is narrowed to the frame rectangle
     * so only that cell of the sheet shows, then restored for the caller.
     */
    public void draw(Graphics g,int frame,int adjustedX,int adjustedY){
         if(this.drawMode!=3){
            // For example, code 0x0501 with 4 columns gives cell 5, row 1, column 1, and mirrors
            // because its low bits are 1.
            byte cell = (byte)(this.frameCodes[frame] >> 8);
            int row = cell / this.frameIndex;
            int column = cell % this.frameIndex;
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();
            if((this.frameCodes[frame]&0x7)!=0){//逐列翻转绘制
                for(int i=0;i<this.posX;i++){
                    g.setClip(adjustedX+i,adjustedY,1,this.posY);
                    // Each one-pixel clip column i shows source column posX-1-i of the cell, which
                    // mirrors the frame; with a 16 px cell, screen column 0 shows source column
                    // 15.
                    g.drawImage(this.image,adjustedX+i-this.posX*column-(this.posX-i)+1,adjustedY-this.posY*row,Graphics.TOP|Graphics.LEFT);
                }
            }else{
                g.setClip(adjustedX,adjustedY,this.posX,this.posY);
                g.drawImage(this.image,adjustedX-this.posX*column,adjustedY-this.posY*row,Graphics.TOP|Graphics.LEFT);
            }
            g.setClip(oldClipX,oldClipY,oldClipW,oldClipH);
        }else{
            // Offsets and width are looked up by frame modulo the table length, while the mirror
            // bits come from frameFlags at the frame id itself.
            byte idx=(byte)(frame%this.frameOffsetX.length);
            int fflags=this.frameFlags[frame]&7;
            byte offx=this.frameOffsetX[idx];
            byte offy=this.frameOffsetY[idx];
            byte ww=this.frameWidths[idx];
            byte hh=this.tileHeight;
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();
            if(fflags!=0){
                for(int i=0;i<ww;i++){
                    g.setClip(adjustedX+i,adjustedY,1,hh);
                    // Same one-column mirror as the grid case, using the frame's own width ww in
                    // place of the cell width.
                    g.drawImage(this.image,adjustedX+i-offx-(ww-i)+1,adjustedY-offy,Graphics.TOP|Graphics.LEFT);
                }
            }else{
                g.setClip(adjustedX,adjustedY,ww,hh);
                g.drawImage(this.image,adjustedX-offx,adjustedY-offy,Graphics.TOP|Graphics.LEFT);
            }
            g.setClip(oldClipX,oldClipY,oldClipW,oldClipH);
        }
    }

    public int getCodeCount() {
        return this.frameCodes.length;
    }
    public int getFrameCount(){
        // Text sprites have no frames array; a fixed count of 10 lets nextFrame cycle so that tick
        // can count lifetime cycles.
        if(this.type==6){
            return 10;
        }else{
            return this.frames.length;
        }
    }
    public final short getHeight(){
        if(this.type==6){
            return this.height;
        }else{
            return this.template.posY;
        }
    }
    public final short getWidth(){
        if(this.type==6){
            return (short)(this.width&0xff);
        }else{
            // Grid templates have one cell size; offset-table templates have a width per frame,
            // read from the current frame id or from frame 0 before frames are set.
            if(this.template.drawMode!=3){
                return this.template.posX;
            }
            if(this.frames==null){
                return this.template.frameWidths[0];
            }
            byte frameid = this.frames[this.frameIndex];
            return this.template.frameWidths[frameid];
        }
    }
    public void move(){
        if(this.type!=1 && this.type!=0 || this.mode!=2){//模式2的玩家和敌人不移动
          // Types 5 and 6 animate and rise one pixel per call with no collision checks.
          if(this.type==5||this.type==6){
            this.nextFrame();
            this.translate(0,-1);
            return;
          }
          if(this.type==12) {
            this.nextFrame();
            return;
          }
            int dx = 0;
            int dy = 0;
            this.moveTicks++;
            if(this.speed<0){//不动形
              dy=0;
            }else{
              dy = this.moveTicks*this.speed / 2;
              // With speed 2 and difficulty 1 an enemy needs three calls: 2*12/10 is 2, below the
              // threshold, and 3*12/10 is 3.
              if(this.type==1 && Util.difficulty!=0) {
                  dy = this.moveTicks *(this.speed * 5 + Util.difficulty * 2) / 10;//难度影响敌人移动速度
              }
            }
            if(!(this.type == 0 || this.type == 1) || dy >= 3) {//不是玩家、敌人或动力大于3
              // The horizontal step is twice the vertical one, and the signs below set the
              // diagonal.
              dx = dy + dy;
              // Facing is one of four diagonals with the horizontal step twice the vertical: 0
              // right and up, 1 right and down, 2 left and down, 3 left and up.
              switch(this.direction) {//四个斜向朝向
                case 0:
                    dy = -dy;
                    break;
                case 3:
                    dy = -dy;
                    dx = -dx;
                    break;
                case 2:
                    dx = -dx;
                    break;
              }
              // Cleared only once a step happens; until then moveTicks keeps growing so the next
              // try is longer.
              this.moveTicks=0;
              if (!busy){
                this.nextFrame();
              }if (this.type!=0 && this.type!=1 ) {
                  this.translate(dx,dy);
                  return;
              }
              int slice;
              // Moves in slices of at most 4 px, shortening the last one; dx 10 becomes 4, 4 and
              // 2, each tested before the next.
              for (slice = dx < 0 ? -4 : 4; dx * slice > 0; dx -= slice){
                  if ((dx < 0 && dx - slice > 0) || (dx > 0 && dx - slice < 0)){
                      slice = dx;
                  }
                  this.translate(slice, 0);
                  int x1 = this.posX;
                  int x2 = this.posX + this.getWidth();
                  // Blocking is tested only on a one-tile-high strip at the sprite's feet.
                  int y1 = this.posY + this.getHeight() - Game.level.tileHeight;
                  int y2 = this.posY + this.getHeight();
                  if(x1 < 0) {
                      this.translate(-x1, 0);
                  } else if(x2 >= Game.level.rightBound) {
                      this.translate(Game.level.rightBound - x2, 0);
                  } else if(Game.level.isBlocked(x1, y1, x2, y2, this.direction) || Game.level.isBlockedBySprite(this)) {
                      // A blocked slice is undone, but the loop still tries the remaining slices.
                      this.translate(-slice, 0);
                  }
              }
              // Vertical motion uses 3 px slices after all horizontal slices, so a diagonal
              // blocked on one axis can still slide along the other.
              for (slice = dy < 0 ? -3 : 3; dy * slice > 0; dy -= slice){
                  if ((dy < 0 && dy - slice > 0) || (dy > 0 && dy - slice < 0)){
                      slice = dy;
                  }
                  this.translate(0, slice);
                  int x1 = this.posX;
                  int x2 = this.posX + this.getWidth();
                  int y1 = this.posY + this.getHeight() - Game.level.tileHeight;
                  int y2 = this.posY + this.getHeight();
                  if(y1 < 0) {
                      this.translate(0, -y1);
                  } else if(y2 >= Game.level.bottomBound) {
                      this.translate(0, Game.level.bottomBound - y2);
                  } else if(Game.level.isBlocked(x1, y1, x2, y2, this.direction) || Game.level.isBlockedBySprite(this)) {
                      this.translate(0, -slice);
                  }
              }
            }
        }else{
          return;
        }
    }
    /**
     * Handles the player's timed alert and rage auras for sprites 1 to 50, then plays out a
     * running action or a queued move.
     */
    public void updateAi(){
        // After more than 30 seconds, or when this sprite is dead, the alert ends and every live
        // on-screen sprite loses its alerted flag.
        if(this.alertStart>0&&(System.currentTimeMillis()-this.alertStart)/1000>30||!this.alive){
            this.alertStart=-1;
            this.rageTicks=0;
            for (int i = 1; i < 51; i++){
                if(Game.level.sprites[i]!=null&&Game.level.sprites[i].alive&&Game.level.sprites[i].alerted&&Game.level.isOnScreen(Game.level.sprites[i])){
                    Game.level.sprites[i].alerted = false;
                }
            }
        }else if(this.alertStart>0){
            for (int i = 1; i < 51; i++) {
                if(Game.level.sprites[i]!=null&&Game.level.sprites[i].alive&&Game.level.isOnScreen(Game.level.sprites[i])){
                    // Squared pixel distance from sprite 0; above 3600 means more than 60 px away,
                    // so the flag is dropped.
                    if((Game.level.sprites[0].posX-Game.level.sprites[i].posX)*(Game.level.sprites[0].posX-Game.level.sprites[i].posX)+(Game.level.sprites[0].posY-Game.level.sprites[i].posY)*(Game.level.sprites[0].posY-Game.level.sprites[i].posY)>3600){
                        Game.level.sprites[i].alerted = false;
                    }else if(!Game.level.sprites[i].alerted){
                        // The alerted flag keeps alertSprite from running again for a sprite that
                        // is already marked.
                        Game.level.alertSprite(Game.level.sprites[i],(byte)9,this.alertStart);
                        Game.level.sprites[i].alerted = true;
                    }
                }
            }
        }
        if(this.rageStart>0&&(System.currentTimeMillis()-this.rageStart)/1000>30||!this.alive){
            this.rageStart=-1;
            this.freezeTicks=0;
            for (int i = 1; i < 51; i++) {
                if(Game.level.sprites[i]!=null&&Game.level.sprites[i].alive&&Game.level.sprites[i].noticed&&Game.level.isOnScreen(Game.level.sprites[i])){
                    Game.level.sprites[i].noticed = false;
                }
            }
        }else if(this.rageStart>0){
            for (int i = 1; i < 51; i++) {
                if(Game.level.sprites[i]!=null&&Game.level.sprites[i].alive&&Game.level.isOnScreen(Game.level.sprites[i])){
                    if((Game.level.sprites[0].posX-Game.level.sprites[i].posX)*(Game.level.sprites[0].posX-Game.level.sprites[i].posX)+(Game.level.sprites[0].posY-Game.level.sprites[i].posY)*(Game.level.sprites[0].posY-Game.level.sprites[i].posY)>3600){
                        Game.level.sprites[i].noticed = false;
                    }else if(!Game.level.sprites[i].noticed){
                        Game.level.alertSprite(Game.level.sprites[i],(byte)10,this.rageStart);
                        Game.level.sprites[i].noticed = true;
                    }
                }
            }
        }
        // Advances the action one frame per tick; on the last frame it ends the action and
        // forceAnim reloads the direction's frame set.
        if(this.busy){
            if(this.ageTicks>=0){
                if(this.frameIndex+1>=this.getFrameCount()){
                    this.busy=false;
                    this.setDirection(this.direction,true);
                }else{
                    if(this.frameIndex==this.getFrameCount()-2){
                        // The effect is spawned once, as the animation passes its second-to-last
                        // frame.
                        Game.level.spawnSprite((byte)14,this,this.direction,(byte)1,(byte)1,(short)0);
                    }
                    this.nextFrame();
                }
            }
        }else if(pendingMove) {
            // The queued move runs only when no action is in progress, and only once.
            this.move();
            pendingMove = false;
        }
    }
    /**
     * Turns to the diagonal toward the player; if the two share an x or a y, no case matches and
     * the facing stays.
     */
    public void faceTowardPlayer(boolean forceAnim){
        Sprite player = Game.level.sprites[0];
        if(this.posX<player.posX&&this.posY<player.posY){
          this.setDirection((byte)1,forceAnim);
        }else if(this.posX>player.posX&&this.posY<player.posY){
          this.setDirection((byte)2,forceAnim);
        }else if(this.posX<player.posX&&this.posY>player.posY){
          this.setDirection((byte)0,forceAnim);
        }else if(this.posX>player.posX&&this.posY>player.posY){
          this.setDirection((byte)3,forceAnim);
        }
    }
    /**
     * ageTicks rises before dispatch, so the first tick after startAction already sees 1.
     */
    public void tick(){
        this.ageTicks++;
        switch(this.type){
            case 0:
                this.updateAi();
                break;
            case 1:
                this.think();
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
                // These checks read target.alive, so effects of types 8 to 11 need a target; heal
                // and boost run 60 seconds, alert and rage 30, and the latter two also end once
                // the target's flag is gone.
                if((this.type==8)&&(this.healStart>0&&(System.currentTimeMillis()-this.healStart)/1000>60||!target.alive)){
                    this.healStart=-1;
                    this.target.slowTicks=0;
                    this.alive=false;
                }
                if((this.type==11)&&(this.boostStart>0&&(System.currentTimeMillis()-this.boostStart)/1000>60||!target.alive)){
                    this.boostStart=-1;
                    this.target.stunTicks=0;
                    this.alive=false;
                }
                if((this.type==9)&&(this.alertStart>0&&(System.currentTimeMillis()-this.alertStart)/1000>30||!target.alive||!target.alerted)){
                    this.alertStart=-1;
                    this.target.alerted = false;
                    this.alive=false;
                }
                if((this.type==10)&&(this.rageStart>0&&(System.currentTimeMillis()-this.rageStart)/1000>30||!target.alive||!target.noticed)){
                    this.rageStart=-1;
                    this.target.noticed = false;
                    this.alive=false;
                }
                this.move();
                // frameIndex returns to 0 once per cycle through the frames, so each full cycle
                // uses up one unit of mode.
                if(this.frameIndex==0){
                    this.mode--;
                    if(this.mode<=0){
                        // An effect whose timer is still running is kept alive one cycle at a
                        // time.
                        if((this.type==8&&this.healStart>0)||(this.type==9&&this.alertStart>0)||(this.type==10&&this.rageStart>0)||(this.type==11&&this.boostStart>0)){
                            this.mode = 1;
                        } else {
                          this.alive=false;
                        }
                    }
                }
                break;
            case 12:
              this.move();
              break;
        }
    }
    /**
     * Enemy logic: keeps the alert and rage flags on the player based on distance to this enemy,
     * plays any running attack, then chooses to attack, walk over the cost grid or wander.
     */
    public void think(){
        Sprite player = Game.level.sprites[0];
        if(this.alertStart>0&&(System.currentTimeMillis()-this.alertStart)/1000>30||!this.alive){
            this.alertStart=-1;
            this.rageTicks=0;
            Game.level.sprites[0].alerted = false;
        }else if(this.alertStart>0&&(Game.level.sprites[0]!=null&&Game.level.sprites[0].alive)){
            // More than 60 px between this enemy and the player removes the player's flag; within
            // that distance it is set once.
            if((Game.level.sprites[0].posX-this.posX)*(Game.level.sprites[0].posX-this.posX)+(Game.level.sprites[0].posY-this.posY)*(Game.level.sprites[0].posY-this.posY)>3600){
                Game.level.sprites[0].alerted = false;
            }else if(!Game.level.sprites[0].alerted){
                Game.level.alertSprite(Game.level.sprites[0],(byte)9,this.alertStart);
                Game.level.sprites[0].alerted = true;
            }
        }
        if(this.rageStart>0&&(System.currentTimeMillis()-this.rageStart)/1000>30||!this.alive){
            this.rageStart=-1;
            this.freezeTicks=0;
            Game.level.sprites[0].noticed = false;
        }else if(this.rageStart>0&&(Game.level.sprites[0]!=null&&Game.level.sprites[0].alive)){
            if((Game.level.sprites[0].posX-this.posX)*(Game.level.sprites[0].posX-this.posX)+(Game.level.sprites[0].posY-this.posY)*(Game.level.sprites[0].posY-this.posY)>3600){
                Game.level.sprites[0].noticed = false;
            }else if(!Game.level.sprites[0].noticed){
                Game.level.alertSprite(Game.level.sprites[0],(byte)10,this.rageStart);
                Game.level.sprites[0].noticed = true;
            }
        }
        if(this.busy){
            // With stats[10] 5 and difficulty 1 the delay is 1+254/18 =
            // 15 ticks. nextFrame leaves ageTicks alone, so after the delay one frame advances per
            // tick.
            int delay = 1+127*2/((Game.stats[10]+Util.difficulty)*3);
            if(this.ageTicks>=delay){
                // An urgent action skips the animation and ends at once once the delay has passed.
                if(this.frameIndex+1<this.getFrameCount() && !this.urgent){
                    if(this.frameIndex==this.getFrameCount()-2){
                        if(this.attackKind==4){
                            // attackKind 4 spawns type 13 and 0 spawns type 4; any other kind
                            // spawns type 3.
                            Game.level.spawnSprite((byte)13,this,this.direction,(byte)2,(byte)1,(short)0);
                        }else if(this.attackKind==0){
                            Game.level.spawnSprite((byte)4,this,this.direction,(byte)2,(byte)1,(short)0);
                        }else{
                          Game.level.spawnSprite((byte)3,this,this.direction,(byte)2,(byte)1,(short)0);
                        }
                    }
                    this.nextFrame();
                }else{
                    this.busy=false;
                    this.setDirection(this.direction,true);
                }
                return;
            }else if(!this.urgent){
                return;
            }
        }

        // Tiles are taken at the horizontal centre, 4 px above the bottom. The distance is squared,
        // so range 5 accepts up to 24.
        int tileX = (player.posX + player.getWidth() / 2) / Game.level.tileWidth;
        int tileY = (player.posY + player.getHeight() - 4) / Game.level.tileHeight;
        int myTileX = (this.posX + this.getWidth() / 2) / Game.level.tileWidth;
        int myTileY = (this.posY + this.getHeight() - 4) / Game.level.tileHeight;
        int distanceSquared = (tileX - myTileX) * (tileX - myTileX) + (tileY - myTileY) * (tileY - myTileY);
        // Masked to 0..255 so table bytes above 127 are not read as negative.
        int range = Game.level.rangeTable[this.rangeIndex] & 255;
        if (this.side != player.side && distanceSquared < range * range) {
            byte chosenAction = -2;
            // Mode 3 never attacks and goes straight to choosing a tile.
            if (this.mode != 3) {
                int distX = myTileX - tileX;
                int distY = myTileY - tileY;
                if (distX < 0) {
                    distX = -distX;
                }if (distY < 0) {
                    distY = -distY;
                }boolean near = distX <= 2 && distY <= 2;
                // Diagonal needs equal tile offsets on both axes, such as 3 and 3.
                boolean diagonal = distX == distY && distX * distX + distY * distY < 3600;
                short actionMask = Game.level.moveMasks[this.rangeIndex];
                short bit = 1;
                byte[] candidates = new byte[17];
                int count = 0;//number of usable actions
                // Bits 0 to 13 of the mask enable actions, but only 0 and 2 to 5, needing near,
                // and 1 and 6, needing diagonal, can qualify; canMove must also not return -1.
                for (byte action = 0; action < 14; action++){
                    if ((actionMask & bit) != 0) {
                        boolean condition=false;
                        switch(action){
                          case 0:case 2:case 3:case 4:case 5:condition=near;break;
                          case 1:case 6:condition=diagonal;break;
                        }
                        if(condition){
                          if(Game.level.canMove(this,action,false)!=-1){
                            candidates[count++] = action;
                          }
                        }
                    }bit <<= 1;
                }
                if (count > 0 || near) {
                    if (count > 0) {
                      // Only one draw in five picks a candidate, each with equal chance; with 2
                      // candidates, values 0 and 1 out of 0 to 9 succeed.
                      int pick = Util.randomInt(0, count * 5 - 1);
                      if (pick < count) {
                        chosenAction = candidates[pick];
                      }
                    }if (chosenAction == -2 && near) {
                      chosenAction = -1;
                    }if (chosenAction != -2) {
                      this.faceTowardPlayer(false);
                    }
                }
            }
            // With no action the enemy drops any running action and steps toward a neighbouring
            // tile chosen from Game.costs.
            if (chosenAction == -2) {
              busy = false;
              this.urgent = false;
              int bestX = myTileX;
              int bestY = myTileY;
              //模式1找代价最低的格子，模式3找代价最高的格子
              byte bestCost = mode == 1 ? (byte)20 : (byte)0;
              // The scan starts on the player's side in mode 1 and on the far side in mode 3; with
              // strict comparison the first of equal costs wins, so ties lean that way.
              int stepX = tileX > myTileX ? -1 : 1;
              int stepY = tileY > myTileY ? -1 : 1;
              if (mode == 3) {
                  stepX = -stepX;
                  stepY = -stepY;
              }
              // Walks exactly three rows and three columns around the own tile, the own tile
              // included.
              for (int row = myTileY - stepY; row != myTileY + stepY + stepY; row += stepY){
                  for (int col = myTileX - stepX; col != myTileX + stepX + stepX; col += stepX){
                      if (row >= 0 && col >= 0 && row < Game.level.mapRows && col < Game.level.mapCols){
                          byte cost = Game.costs[row][col];
                          // Tiles with cost 0 or 1 are ignored; in mode 2 neither test passes, so
                          // the own tile remains.
                          if (cost > 1 && ((mode == 1 && cost < bestCost) || (mode == 3 && cost > bestCost))){
                              bestCost = cost;
                              bestX = col;
                              bestY = row;
                          }
                      }
                  }
              }
              // Numbers the 3x3 neighbourhood 0 to 8 with 4 in the centre; a best tile one column
              // right on the same row gives 5.
              int cell = (bestY - myTileY + 1) * 3 + (bestX - myTileX + 1);
              if (mode == 2) {
                  cell = 4;
              }
              // Each of the eight neighbours maps to one of the four diagonal facings, for example
              // 5 to direction 1, right and down.
              switch(cell) {
                  case 0:
                  case 3:
                      this.setDirection((byte)3, false);
                      break;
                  case 1:
                  case 2:
                      this.setDirection((byte)0, false);
                      break;
                  case 5:
                  case 8:
                      this.setDirection((byte)1, false);
                      break;
                  case 6:
                  case 7:
                      this.setDirection((byte)2, false);
                      break;
              }
              if (cell != 4) {
              this.move();
              }
              return;
            } else if (this.urgent) {
                if (!this.busy) {
                  // Urgent responses go straight to the level's attack, but not while an action is
                  // still running.
                  Game.level.attack(this, chosenAction);
                }
            } else {
              // A normal response starts a wind-up that the busy branch above plays on later
              // ticks.
              this.startAction(false);
            }
        } else {
            // Out of range or on the same side, half the ticks try a move, one in ten picks a
            // random facing and the rest do nothing.
            int rand = Util.randomInt(0, 9);
            if (rand < 5){
              this.move();
            }
            else if (rand == 5){
              this.setDirection((byte)Util.randomInt(0,3),false);
            }
        }
    }
    public void translate(int dx, int dy){
        // Compound assignment narrows the int sum back to short.
        this.posX += dx;
        this.posY += dy;
    }
    public void nextFrame() {
        this.frameIndex++;
        // Wraps to 0 after the last frame; move, nextFrame and tick rely on this return to 0.
        if(this.frameIndex>=this.getFrameCount())this.frameIndex=0;
    }
    public boolean isInRect(int x, int y, int width, int height){
        // Uses the raw position and current size, ignoring collision offsets; edges are inclusive.
        if(this.posY+this.getHeight()>=y&&this.posY<=y+height&&this.posX+this.getWidth()>=x&&this.posX<=x+width){
            return true;
        }else{
            return false;
        }
    }
    /**
     * Positions are converted to screen space by subtracting the camera.
     */
    public final void paint(Graphics g) throws Exception {
        if(!this.alive)return;
        if(this.type==6){
            g.setFont(Util.font);
            Util.drawString(g,this.text,this.posX-Game.cameraX,this.posY-Game.cameraY,this.textColor);
        }else{
            byte frame = this.frames[this.frameIndex];
               if(this.type==8){
                   if(this.healStart>0&&target.alive){
                       this.posX=(short)(this.target.posX+(this.target.getWidth()-this.getWidth())/2);
                       // A triangle wave: bobUp flips each time the phase wraps to 0, so the lift
                       // runs 16 down to 1, then 0 up to 15.
                       byte phase = (byte)((Game.level.frameTicks)%16);
                       if(phase==0)this.bobUp=!this.bobUp;
                       this.posY = (short)(this.target.posY-this.getHeight()-4+(this.bobUp?16-phase:phase));
                   }else{
                       // Once the timer has lapsed or the target has died the effect is marked
                       // dead, yet it is still drawn this once.
                       this.alive = false;
                   }
               }
               if(this.type==11){
                   if(this.boostStart>0&&target.alive){
                       // Same centring with a 30-step bounce starting 10 px lower.
                       this.posX=(short)(this.target.posX+(this.target.getWidth()-this.getWidth())/2);
                       byte phase = (byte)((Game.level.frameTicks)%30);
                       if(phase==0)this.bounceDown=!this.bounceDown;
                       this.posY = (short)(this.target.posY-this.getHeight()+10+(this.bounceDown?30-phase:phase));
                   }else{
                       this.alive = false;
                   }
               }
               if(this.type==9){
                   if(this.alertStart>0&&target.alive){
                       byte phase = (byte)(Game.level.frameTicks%10);
                       if(phase==0)this.swingLeft=!this.swingLeft;
                       // Alert and rage markers sway 0 to 10 px sideways, 5 px above the target.
                       this.posX = (short)(this.target.posX+(this.target.getWidth()-this.getWidth())/2+(this.swingLeft?10-phase:phase));
                       this.posY = (short)(this.target.posY-this.getHeight()-5);
                   }else{
                       this.alive = false;
                   }
               }
               if(this.type==10){
                   if(this.rageStart>0&&target.alive){
                       byte phase = (byte)(Game.level.frameTicks%10);
                       if(phase==0)this.swingRight=!this.swingRight;
                       this.posX = (short)(this.target.posX+(this.target.getWidth()-this.getWidth())/2+(this.swingRight?10-phase:phase));
                       this.posY = (short)(this.target.posY-this.getHeight()-5);
                   }else{
                       this.alive = false;
                   }
               }
            this.template.draw(g, frame, this.posX-Game.cameraX, this.posY-Game.cameraY);
            if(this.type==0){
                short barWidth = this.getWidth();
                // Bars scale to the sprite width and are capped at it; a 24 px sprite at 50 of 100
                // HP gets a 12 px red bar.
                int hpfill = Game.hpCurrent*barWidth/Game.stats[4];
                if(hpfill>barWidth)hpfill=barWidth;
                int mpfill = Game.mpCurrent*barWidth/Game.stats[5];
                if(mpfill>barWidth)mpfill=barWidth;
                g.setColor(0xff0000);
                g.fillRect(this.posX-Game.cameraX,this.posY-Game.cameraY-8,hpfill,3);
                g.setColor(0x0000ff);
                g.fillRect(this.posX-Game.cameraX,this.posY-Game.cameraY-4,mpfill,3);
            }
        }
    }

    /**
     * Marks an action as running and resets its tick count; a non-urgent action loads the
     * direction's frame set for the player or enemy, which think then plays after its delay.
     */
    public void startAction(boolean urgent){
        this.busy=true;
        this.urgent=urgent;
        this.ageTicks=0;
        if(this.urgent){
          this.setDirection(this.direction,true);
        }else{
        switch(this.direction){
          case 1:
            if(this.type!=0){
              this.setFrames(Game.enemyLeft);}
            else{
              this.setFrames(Game.playerLeft);}
            break;
          case 2:
          if(this.type!=0){
             this.setFrames(Game.enemyUp);}
           else{this.setFrames(Game.playerUp);}break;
          case 3:
          if(this.type!=0){
             this.setFrames(Game.enemyRight);}
           else{this.setFrames(Game.playerRight);}break;
          case 0:
          if(this.type!=0){
             this.setFrames(Game.enemyDown);}
           else{this.setFrames(Game.playerDown);}break;
        }}
    }
    /**
     * Only a changed direction or forceAnim reloads frames, so repeated calls with the same facing
     * keep the animation running.
     */
    public void setDirection(byte direction, boolean forceAnim) {
        if(direction != this.direction || forceAnim) {
            this.direction = direction;
            switch(this.direction){
                case 1:
                  if(this.type!=0){
                    this.setFrames(Game.enemyAttackLeft);}
                  else{this.setFrames(Game.playerAttackLeft);}break;
                case 2:
                  if(this.type!=0){
                     this.setFrames(Game.enemyAttackUp);}
                   else{this.setFrames(Game.playerAttackUp);}break;
                case 3:
                  if(this.type!=0){
                     this.setFrames(Game.enemyAttackRight);}
                   else{this.setFrames(Game.playerAttackRight);}break;
                case 0:
                  if(this.type!=0){
                     this.setFrames(Game.enemyAttackDown);}
                   else{this.setFrames(Game.playerAttackDown);}break;
            }
            // Resetting moveTicks drops any distance built up, and resetting ageTicks restarts
            // think's attack delay.
            this.ageTicks=0;
            this.moveTicks=0;
        }
    }
    public void setFrames(byte[] frames) {
        // Always restarts from the first frame of the new set.
        this.frames = frames;
        this.frameIndex=0;
    }
    public void setPosition(int x, int y) {
        // Coordinates are narrowed to short.
        this.posX = (short)x;
        this.posY = (short)y;
    }
}
