import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Map tile at a grid position with a kind, health and damage stage; base class of GameUnit.
public class Tile {
   // ── Tile fields ──────────────────────────────────────────────────────────
   byte col, row;
   byte kind;
   public Image image;
   // Current and full health; the stage drops to 2/3 and 1/3 of maxStage as health falls.
   byte health, maxHealth;
   byte stage, maxStage;
   byte layers;
   // Size of one frame of a sprite that holds three damage frames side by side.
   private byte imageHeight, frameWidth;

   static GameMap world;

   // ── Constructor ─────────────────────────────────────────────────────────────

   public Tile(byte col, byte row, Image img_, byte kind_, byte depotSlot_) {
      this.kind=kind_;
      this.image=img_;
      this.col=col; this.row=row;
      // Returns before the switch, so a unit never gets the kind-based health, stage or frame
      // size, and Renderer.addTileToCell is not called for it.
      if (this instanceof GameUnit) {
          // units set up their own state
          return;
      }
      switch (kind_) {
       case 0: case 16: case 17: case 18: case 24:
         health=maxHealth=125;
         // Randomizes starting health so these tiles begin the map partly damaged; the stage below
         // is set from that random value.
         health=(byte)Mid.game.random(health); //zero or greater
         layers=3;
         maxStage=50;
         if (health<maxHealth/3)
            stage=(byte)(maxStage/3); //33%
         else if (health<maxHealth*2/3)
            stage=(byte)(maxStage*2/3); //66%
         else
            stage=maxStage;
         // Integer division drops any leftover pixels, so the sprite width should be a multiple of
         // three; the byte cast also keeps the frame width and height within 127.
         frameWidth=(byte)(image.getWidth()/3); // 3 horizontal damage frames
         imageHeight=(byte)image.getHeight();
         break;
       case 1: case 3: case 4: case 5: case 15: case 20: case 22: case 23:
         health=maxHealth=125;
         layers=1;
         stage=maxStage=10; break;
       case 2: case 6: case 14:
         health=maxHealth=125;
         layers=3;
         stage=maxStage=20; break;
       case 7: case 8: case 9: case 19: case 21:
         health=maxHealth=125;
         layers=3;
         stage=maxStage=60;
         frameWidth=(byte)(image.getWidth()/3); // 3 horizontal damage frames
         imageHeight=(byte)image.getHeight();
         break;
       case 10: case 11: case 12: case 13:
         health=maxHealth=125;
         layers=3;
         stage=maxStage=70; break;
       default:
         break;
      } // switch(kind_)
      // Runs for every non-unit kind, including kinds the switch leaves at zero health and stage.
      Renderer.addTileToCell(this, depotSlot_);
   } // Tile(…)

   // Lightweight constructor: position and kind only, no image.
   public Tile(byte col_, byte row_, byte kind_) {
      this.col=col_; this.row=row_; this.kind=kind_;
   }

   // ── Passability ─────────────────────────────────────────────────────────────

   public final boolean isSolid() {
      switch (this.kind) {
       case 0: case 2: case 6: case 7: case 8: case 9: case 10: case 11: case 12:
       case 13: case 14: case 16: case 17: case 18: case 19: case 20: case 21: case 24: return false;
       case 1: case 3: case 4: case 5: case 15: case 22: case 23: return true;
       default: return false;
      } // switch(kind)
   } // Tile.isSolid

   // ── Resources ──────────────────────────────────────────────────────────────
   public void releaseImage() {
      this.image=null;
   }

   // ── Rendering ───────────────────────────────────────────────────────────────

   // Draws the tile at its grid cell (30 px) relative to the renderer's scroll position.
   public final void draw(Graphics g, Renderer r) {
      switch (kind) {
       case 1: case 2: case 3: case 4: case 5: case 6: case 10: case 11:
       case 12: case 13: case 14: case 15: case 20: case 22: case 23:
         // Clips to the whole image anchored at the cell's bottom edge, so images taller than 30
         // px reach up into the rows above.
         g.setClip(col*30-r.camX, (row+1)*30-image.getHeight()-r.camY, image.getWidth(), image.getHeight());
         g.drawImage(image, col*30-r.camX, (row+1)*30-r.camY, Graphics.BOTTOM|Graphics.LEFT);
         break;
       case 0: case 7: case 8: case 9: case 16: case 17: case 18: case 19: case 21: case 24:
         // Three-frame tiles: the source X picks the damage frame by remaining health.
         int sx;
         // The same bands as the stage in takeDamage and the constructor: with maxHealth 125,
         // health 83 still draws frame 0 and keeps the full stage.
         if (this.health>=this.maxHealth*2/3) sx=0;
         else if (this.health>=this.maxHealth/3) sx=frameWidth;
         else sx=frameWidth*2;
         g.setClip(this.col*30-r.camX, (this.row+1)*30-imageHeight-r.camY, frameWidth, imageHeight);
         // Shifts the image left by sx so the chosen frame lands inside the one-frame clip.
         g.drawImage(this.image, this.col*30-r.camX-sx, (this.row+1)*30-r.camY, Graphics.BOTTOM|Graphics.LEFT);
         return;
       default:
         break;
      } //switch()
   } //Tile.draw

   //binds the world instance shared by all tiles
   static final void bindWorld() {
      // Must run before takeDamage or updateNeighbors, since both read world.
      world=Mid.game.map;
   }

   //passes this tile's stage on to a unit standing on it
   private void updateNeighbors() {
      GameUnit unit;
      if ( (unit=world.getUnitOnSideA(col,row))!=null )
         unit.stage=stage;
      else if ( (unit=world.getUnitOnSideB(col,row))!=null )
         unit.stage=stage;
   } //updateNeighbors

   // ── Business ────────────────────────────────────────────────────────────────

   //generic tile-damaging routine, depleting #health and lowering #stage
   public final void takeDamage(byte firePower) {
      // Subtracts in byte arithmetic, so the value is checked after the damage is applied; zero or
      // below counts as destroyed.
      if ( (this.health-=firePower)<=0) {
         if (this instanceof GameUnit) {
            GameUnit self=(GameUnit)this;
            // A unit already destroyed by an earlier hit is not scored or queued again.
            if (this.health+firePower<=0) { this.health=0; return; }
            this.health=0;
            // Which side owns the unit decides the flag passed to adjustScore.
            if (world.sideBUnits.contains(this))
               GameCanvas.adjustScore(self.kind,false,true);
            else
               GameCanvas.adjustScore(self.kind,true,true);
            // The destroyed unit is queued in events rather than removed here.
            world.events.addElement(self);
         } else {
            this.health=0; //prevents a negative value
            // A destroyed plain tile keeps its place and only drops to the lowest stage, which it
            // passes to a unit standing on it.
            this.stage=(byte)(this.maxStage/3); //33%
            updateNeighbors();
         }
         return;
      } //destroyed
      //still there
      if (this instanceof GameUnit) {}
      else if (this.kind==0||this.kind==16||this.kind==19||this.kind==7||this.kind==8||this.kind==9||this.kind==17||this.kind==18||this.kind==21||this.kind==24) {
         // From 2/3 health up the stage is left as it is.
         if (this.health>=this.maxHealth*2/3) ;
         else if (this.health>=this.maxHealth/3) {
            this.stage=(byte)(this.maxStage*2/3); //66%
            // Passes the new stage to a unit on side A, or else on side B, at this cell.
            updateNeighbors();
         } else {
            this.stage=(byte)(this.maxStage/3); //33%
            updateNeighbors();
         }
      }
   } //takeDamage

   // ── State string ────────────────────────────────────────────────────────────
   // Localized name of the tile kind.
   public String toString() {
      // Kinds outside the switch return an empty string.
      String be="";
      switch (this.kind) {
       case 0:
       case 16:
         be=LocalizedText.kind0Name; break;
       case 1:
         be=LocalizedText.kind1Name; break;
       case 2:
       case 6:
         be=LocalizedText.kind2Name; break;
       case 3:
       case 5:
       case 15:
         be=LocalizedText.kind3Name; break;
       case 4:
         be=LocalizedText.kind4Name; break;
       case 7:
         be=LocalizedText.kind7Name; break;
       case 8:
       case 9:
         be=LocalizedText.kind8Name; break;
       case 10:
       case 11:
       case 12:
       case 13:
         be=LocalizedText.kind10Name; break;
       case 14:
         be=LocalizedText.kind14Name; break;
       case 17:
       case 18:
         // Kinds 17 and 18 use a different name only in mission 1.
         if (GameCanvas.missionIndex!=1)
            be=LocalizedText.kind17Name;
         else
            be=LocalizedText.kind17MissionOneName;
         break;
       case 19:
         be=LocalizedText.kind19Name; break;
       case 20:
         be=LocalizedText.kind20Name; break;
       case 21:
         be=LocalizedText.kind21Name; break;
       case 22:
       case 23:
         be=LocalizedText.kind22Name; break;
       case 24:
         be=LocalizedText.kind24Name; break;
       default:
         break;
      } // switch(kind)
      return be;
   } //Tile.toString

}
//class Tile
