/*
 * Every game object is one Actor: the player characters, walkers, jumping soldiers, shots,
 * particles, items, breakable blocks, hazards, vehicles, barriers and invisible trigger zones. The
 * constructor registers the actor with GameCanvas.addActor and then fills per-type fields from its
 * type code and args array. Each tick, updateState dispatches on type to a per-type update method,
 * updateFlags recomputes overlapMask, and updateAndDraw applies per-type palette and visibility
 * tweaks before draw renders the frame and advances the animation. Positions and velocities are
 * 8.8 fixed point: posX >> 8 is a pixel and posX >> 11 is an 8-pixel tile column for
 * GameCanvas.getTileAttr. The static dirX, dirY and distance carry results from probeWall to
 * collideWall.
 */
import javax.microedition.lcdui.Graphics;

final class Actor {
   /**
    * Index of the current animation; animation n's frame count is sheet.frameGroups[n * 2] and its
    * first frameTable entry is sheet.frameGroups[n * 2 + 1].
    */
   int animIndex;
   /**
    * Frame within the current animation; each frameTable entry is 4 bytes: image, delay, event
    * tick and event code.
    */
   int frameIndex;
   /**
    * Draws spent on the current frame; draw advances frameIndex once this reaches the frame's
    * delay byte.
    */
   int frameTick;
   /**
    * Per-type scratch storage; the constructor picks its size, and each update method reads the
    * slots that its own type's constructor branch filled.
    */
   int[] params;
   /**
    * Per-type on/off switch: a zone or timer that is armed, a transport that can be used, a hazard
    * that is currently live.
    */
   boolean active = false;
   /**
    * Bit 16777216 mirrors the sprite horizontally and marks "facing left" for most types, 33554432
    * mirrors vertically, 67108864 hides the sprite, 134217728 freezes animation and 536870912
    * makes updateFlags treat the actor as in range.
    */
   int flags;
   int extra;
   /**
    * Hit points for fighters, but a tick counter for particles, shots, items, timers, blocks and
    * hazards.
    */
   int health;
   /**
    * Direction key combination remembered by updateGround from one tick to the next, so it can
    * tell a held key from a fresh press.
    */
   int lastDirectionKeys;
   /**
    * Parent in a chain; draw and updateFlags add every ancestor's pixel position to this actor's
    * own, so moving the owner moves all of its children on screen.
    */
   Actor owner;
   /**
    * 8.8 fixed point: 256 units are one pixel.
    */
   int posX;
   int posY;
   /**
    * Reused result array of getBounds; callers edit it in place, so the next getBounds call on the
    * same actor overwrites any such edit.
    */
   int[] bounds;
   SpriteSheet sheet;
   /**
    * Bit 1 selects the low stance (frames 3, 4, 10 and 11 and lower wall probes), bit 2 requests
    * one hit-flash draw, bit 4 is a random per-walker trait and bit 16 means airborne.
    */
   int stateFlags;
   /**
    * Output of probeWall read by collideWall: the direction, opposite to velocity, in which the
    * actor must be pushed. Shared by all actors, so each probeWall result must be read before
    * another actor probes.
    */
   static int dirX;
   static int dirY;
   static int distance;
   int type;
   int state;
   int velX;
   int velY;
   /**
    * Bits 1, 2 and 4, read through hasFlag; updateFlags recomputes them each tick, and many loops
    * skip actors whose hasFlag(0) is false.
    */
   int overlapMask;
   int tag;

   /**
    * Builds an actor at pixel (x, y), registers it, then interprets args by type; args layout
    * differs per type and most branches read fixed indices, so each caller must pass an array long
    * enough for its type.
    */
   Actor(int type, int sheetId, Actor owner, int x, int y, int state, int tag, int[] args) {
      int tries = 0;
      this.lastDirectionKeys = 0;
      // Pixel arguments become 8.8 fixed point here; callers that pass posX >> 8 round a
      // fixed-point position down to a whole pixel.
      this.posX = x << 8;
      this.posY = y << 8;
      this.type = type;
      // Starting at 7 makes a new actor count as in range until updateFlags first runs.
      this.overlapMask = 7;
      this.state = state;
      this.owner = owner;
      this.sheet = SpriteSheet.getInstance(sheetId);
      this.bounds = new int[4];
      this.tag = tag;
      // Registration happens before the switch so that every branch, including the early returns,
      // leaves the actor in GameCanvas's list.
      GameCanvas.addActor(this);
      switch(this.type) {
      case 1:
         this.params = new int[6];
         return;
      case 3:
         // args[1] nonzero sets the horizontal-mirror flag; args[3] picks the sheet palette.
         if (args[1] != 0) {
            this.flags |= 16777216;
         }

         this.setFrame(0);
         this.sheet.animIndex = args[3];
         return;
      case 6:
         // velX doubles as the load this block takes before breaking; a zero threshold leaves it
         // active, any other value sets the freeze flag and returns.
         this.active = (this.velX = args[0]) == 0;
         if (!this.active) {
            this.flags |= 0x8000000;
            return;
         }
         break;
      case 11:
         // params[0] is a removal latch: updateState sets it when the animation ends and removes
         // the actor on the following tick.
         this.params = new int[1];
         this.params[0] = 0;
         // sheet.animIndex is the palette used for the next draw, so the impact sprite takes its
         // palette from args[2].
         this.sheet.animIndex = args[2];
         if (args != null) {
            this.setFrame(args[0]);
            this.flags |= args[1];
            return;
         }
         break;
      case 12:
         // Static sprite: args[0] picks the animation and args[1] the frame; it has no updateState
         // branch, and updateAndDraw only hides it on frame 1.
         this.params = new int[1];
         this.setFrame(args[0]);
         this.frameIndex = args[1];
         this.health = 1;
         this.extra = args[3];
         this.params[0] = args[4];
         return;
      case 15:
         // Shot: params[0] is the kind, params[1] gravity added to velY each tick, params[2] a
         // draw counter, params[6] a skip-one-draw request and params[7] the spawn x used to clip
         // friendly hit boxes.
         this.params = new int[8];
         this.setFrame(args[1]);
         this.params[0] = args[1];
         this.velX = args[2];
         this.velY = args[3];
         this.params[1] = args[4];
         this.params[2] = 0;
         this.flags |= 536870912;
         this.flags |= args[5];
         // args[0] nonzero marks the shot hostile, so updateAttack tests it against the focus
         // actor and lets it pass through actors with type bit 65536.
         if (args[0] != 0) {
            this.flags |= 1073741824;
         }

         this.params[7] = this.posX;
         if (args.length >= 7) {
            this.params[6] = args[6];
         } else {
            this.params[6] = 0;
         }

         // Firing alerts every live, in-range walker-class actor (type bit 262144 without bit
         // 2097152) that is not already fast-patrolling at speed 768 or in state 1, by putting it
         // into state 19 with a fresh alert counter.
         for(int i = 0; i < GameCanvas.actorCount; ++i) {
            Actor other;
            if ((other = GameCanvas.actors[i]) != null && (other.type & 262144) != 0 && (other.type & 2097152) == 0 && other.health > 0 && other.hasFlag(0) && other.params[8] != 768 && other.state != 1) {
               other.params[5] = 0;
               other.state = 19;
            }
         }

         // params[5] keeps the spawn x; the position is then moved back by one velocity step so
         // the first updateAttack tick, which adds velX and velY before testing hits, starts at
         // the muzzle.
         this.params[5] = this.posX;
         this.posX -= this.velX;
         this.posY -= this.velY;
         // Lifetime in ticks: kind 2 lives 6 ticks; otherwise 128 divided by the whole-pixel
         // speed, so velX 2048 (8 px per tick) lives 16 ticks and velX -4096 lives 8; speeds under
         // one pixel per tick live 15.
         if (args[1] == 2) {
            this.health = 6;
            return;
         }

         if (this.velX >> 8 != 0) {
            this.health = Math.abs(128 / (this.velX >> 8));
            return;
         }

         this.health = 15;
         break;
      case 18:
         // Pickup: extra holds the reward kind that updateItem applies and later shows as the
         // rising frame; health counts ticks in the rise and fade states.
         this.extra = args[0];
         this.setFrame(0);
         this.health = 0;
         return;
      case 22:
         // Particle: params[0..1] hold the exact 8.8 position, health is the lifetime in ticks and
         // velX/velY the drift per tick.
         this.params = new int[2];
         this.params[0] = this.posX;
         this.params[1] = this.posY;
         this.setFrame(args[0]);
         this.health = args[1];
         this.velX = args[2];
         this.velY = args[3];
         this.flags |= 536870912;
         return;
      case 458754:
         // Snaps the feet to the nearest 16-pixel row, one pixel above it: y = 37 gives 9472, plus
         // 2048 is 11520, masked to 8192 (32 px), minus 256 puts the feet at 31 px.
         this.posY = (this.posY + 2048 & -4096) - 256;
         // Walker: params[0] and params[1] are the left and right patrol limits in pixels,
         // params[3] and params[2] the waits at each end, params[5] a general counter, params[6]
         // the patrol phase, params[8] the walk speed, params[10] the palette and params[12] the
         // hit cooldown used by attackNearby.
         this.params = new int[13];
         this.params[0] = args[0];
         this.params[1] = args[1];
         this.params[3] = args[2];
         this.params[2] = args[3];
         // With no launch speed the walker is dropped to the floor here, at most 100 steps, so it
         // starts standing; otherwise it is thrown upward at args[8] pixels per tick.
         if (args[8] == 0) {
            // drop onto the ground before the first frame
            while(this.updateFalling() && ++tries < 100) {
            }
         } else {
            this.velY = -args[8] << 8;
         }

         this.raiseOutOfFloor();
         // nextInt() & 3 is 0..3, so only a value of 3 sets the trait: about one walker in four.
         if ((GameCanvas.random.nextInt() & 3) > 2) {
            this.stateFlags |= 4;
         }

         // args[4] picks the patrol mode: speed 256 (one pixel per tick), speed 768, speed 0, no
         // change, or speed 0 starting in low-stance state 1.
         switch(args[4]) {
         case 0:
            this.params[8] = 256;
            break;
         case 1:
            this.params[8] = 768;
            break;
         case 2:
            this.params[8] = 0;
            this.setFrame(0);
            break;
         case 3:
         default:
            break;
         case 4:
            this.params[8] = 0;
            this.stateFlags |= 1;
            this.setFrame(10);
            this.state = 1;
         }

         // Patrol phase 6 or 4 is turned by the first updateAndDraw into 3 or 1 (minus 3), i.e.
         // walking left or right to match the facing chosen here.
         if (args[5] != 0) {
            this.flags |= 16777216;
            this.params[6] = 6;
         } else {
            this.params[6] = 4;
         }

         // Health comes from args[6], defaulting to 1; cheat flag 0 adds 3, but the value 255 is
         // always forced back to 1, cheat or not.
         if (args[6] != 0) {
            this.health = args[6];
         } else {
            this.health = 1;
         }

         if (GameCanvas.cheatFlags[0]) {
            this.health += 3;
         }

         if (args[6] == 255) {
            this.health = 1;
         }

         this.params[11] = args[7];
         this.params[7] = this.posY;
         // Chapter picks the walker palette pair: chapters 1 and 4 use 0, 2 and 3 use 2, 5 and 6
         // use 4, 7 uses 6; walkers with more than one hit point use the next palette up.
         switch(GameCanvas.chapter) {
         case 1:
         case 4:
            this.params[10] = 0;
            break;
         case 2:
         case 3:
            this.params[10] = 2;
            break;
         case 5:
         case 6:
            this.params[10] = 4;
            break;
         case 7:
            this.params[10] = 6;
            break;
         default:
            break;
         }

         if (this.health > 1) {
            ++this.params[10];
            return;
         }
         break;
      case 1048584:
         // Animated hazard cycling four frames: params[0], params[1] and params[2] are per-frame
         // durations, params[3] the tick counter and params[4] extra height added below its box in
         // updateFlags.
         this.params = new int[6];
         this.params[0] = args[0];
         this.params[1] = args[1];
         this.params[2] = args[2];
         this.params[4] = args[3];
         this.extra = args[4];
         this.active = true;
         // A zero height argument falls back to 48 pixels.
         if (this.params[4] == 0) {
            this.params[4] = 48;
         }

         this.params[3] = 0;
         this.flags |= 0x8000000;
         this.setFrame(0);
         return;
      case 1048590:
         // Trigger zone: params[0..1] are the bottom-right corner in 8.8 and the position the
         // top-left; params[2..3] are event and message numbers, or a start position; params[4]
         // nonzero removes the zone after it fires; params[5] is the fired latch.
         this.params = new int[6];
         this.params[0] = args[0] << 8;
         this.params[1] = args[1] << 8;
         this.params[2] = args[2];
         this.params[3] = args[3];
         this.params[4] = args[4];
         // args[6] nonzero creates the zone disarmed; args[7] nonzero keeps it always in range.
         this.active = args[6] == 0;
         this.params[5] = 0;
         this.extra = args[5];
         if (args[7] != 0) {
            this.flags |= 536870912;
            return;
         }
         break;
      case 1048595:
         // Transport: params[0..1] are the destination in 8.8; it shows frame 1 when usable and
         // frame 0 when not.
         this.params = new int[2];
         this.params[0] = args[0] << 8;
         this.params[1] = args[1] << 8;
         this.extra = args[2];
         this.active = args[3] == 0;
         this.setFrame(this.active ? 1 : 0);
         return;
      case 1048596:
         // Timer trigger: updateState counts health up to params[0] and then fires event params[1]
         // and message params[2] - 1; params[4] nonzero rearms instead of removing.
         this.params = new int[5];
         // The constructor's x and y land in params[0] and params[1], which the timer reads as its
         // tick count and event number.
         this.params[0] = x;
         this.params[1] = y;
         this.params[2] = args[0];
         this.active = args[2] != 0;
         this.params[4] = args[3];
         this.extra = args[1];
         if (this.active) {
            this.flags |= 536870912;
         }

         this.health = 0;
         return;
      case 1048597:
         // Camera hold: params[0] is the duration, params[1] the event fired on the first tick and
         // params[2] the mode, where 1 recenters on the focus actor when done.
         this.params = new int[3];
         this.active = false;
         this.params[0] = args[0];
         this.params[1] = args[2];
         this.params[2] = args[3];
         this.extra = args[1];
         this.health = 0;
         return;
      case 1048599:
         // Hazard: params[1] nonzero makes it switch on and off every 31 ticks, counted in health.
         this.params = new int[3];
         this.active = true;
         this.extra = args[0];
         this.params[1] = args[1];
         this.health = args[2];
         return;
      case 1179653:
         // Barrier with 9999 health so ordinary hits never destroy it; with args[0] zero it is
         // changed into type 1048581, which updateState has no branch for, so it stays inert on
         // frame 1.
         this.health = 9999;
         this.setFrame(0);
         if (args[0] == 0) {
            this.frameIndex = 1;
            this.type = 1048581;
            this.active = false;
         } else {
            this.active = true;
         }

         this.extra = args[1];
         return;
      case 2293785:
         // Vehicle: params[2..3] are the base position, params[1] and params[4] vertical and
         // horizontal offsets added to it, params[0] the phase tick, params[5] the state to return
         // to, params[6] the event fired on destruction, params[7] walkers left to drop and
         // params[8] the hit-flash countdown.
         this.params = new int[9];
         this.setFrame(0);
         this.flags |= 536870912;
         this.health = args[1];
         this.params[6] = args[2];
         this.params[2] = this.posX;
         this.params[3] = this.posY;
         this.params[5] = 30;
         return;
      case 2555908:
         // Jumping soldier: params[0] is the projectile kind, params[2] the countdown to its next
         // decision, params[3] the queued next state, params[4] the death event, params[5..6] its
         // x range in 8.8 and params[8] the hit cooldown.
         this.params = new int[9];
         this.setFrame(0);
         this.health = args[0];
         this.params[0] = args[1];
         this.params[4] = args[2];
         this.params[5] = args[3] << 8;
         this.params[6] = args[4] << 8;
         this.params[3] = 4;
         this.params[2] = 60;
         this.flags |= 16777216;
         return;
      default:
         break;
      }

   }

   /**
    * Bare actor with no sheet, params or registration; getBounds returns a point box for it while
    * sheet is null.
    */
   Actor() {
   }

   /**
    * Returns the shared bounds array as {left, top, right, bottom} in 8.8 world units, built from
    * the current frame's image size and anchor.
    */
   final int[] getBounds() {
      if (this.bounds == null) {
         this.bounds = new int[4];
      }

      if (this.sheet != null) {
         // frameInfo holds 6 values per image (width, height, anchor x, anchor y, ...), so the
         // image number from byte 0 of the frame entry is multiplied by 6 to reach its first
         // value.
         int frame = (this.sheet.frameTable[(this.sheet.frameGroups[this.animIndex * 2 + 1] + this.frameIndex) * 4] & 255) * 6 & 4095;
         int width = this.sheet.frameInfo[frame + 0] << 8;
         int height = this.sheet.frameInfo[frame + 1] << 8;
         int anchorX = this.sheet.frameInfo[frame + 2] << 8;
         int anchorY = this.sheet.frameInfo[frame + 3] << 8;
         // Mirrored sprites extend left of the anchor: at posX 100 px with width 20 and anchor x
         // 5, the box is 95..115 px unmirrored and 85..105 px mirrored.
         if ((this.flags & 16777216) != 0) {
            this.bounds[0] = this.posX + anchorX - width;
            this.bounds[2] = this.posX + anchorX;
         } else {
            this.bounds[0] = this.posX - anchorX;
            this.bounds[2] = this.posX - anchorX + width;
         }

         if ((this.flags & 33554432) != 0) {
            this.bounds[1] = this.posY + anchorY - height;
            this.bounds[3] = this.posY + anchorY;
         } else {
            this.bounds[1] = this.posY - anchorY;
            this.bounds[3] = this.posY - anchorY + height;
         }

         // The transport box is widened right by one more image width; the vehicle box is extended
         // 21 pixels (5376) downward.
         if (this.type == 1048595) {
            this.bounds[2] += this.sheet.frameInfo[frame] << 8;
         } else if (this.type == 2293785) {
            this.bounds[3] += 5376;
         }
      } else {
         this.bounds[0] = this.posX;
         this.bounds[1] = this.posY;
         if (this.type == 1048590) {
            this.bounds[2] = this.params[0];
            this.bounds[3] = this.params[1];
         } else {
            this.bounds[2] = this.posX;
            this.bounds[3] = this.posY;
         }
      }

      return this.bounds;
   }

   /**
    * Returns byte 3 of the current frame's entry, masked to 0..255, on the draw tick whose number
    * equals byte 2; every other tick returns 255, the value callers treat as "no event".
    */
   final short getFrameEvent() {
      if (this.sheet.frameTable[(this.sheet.frameGroups[this.animIndex * 2 + 1] + this.frameIndex) * 4 + 2] == 255) {
         return 255;
      } else {
         return this.sheet.frameTable[(this.sheet.frameGroups[this.animIndex * 2 + 1] + this.frameIndex) * 4 + 2] != this.frameTick ? 255 : (short)(this.sheet.frameTable[(this.sheet.frameGroups[this.animIndex * 2 + 1] + this.frameIndex) * 4 + 3] & 255);
      }
   }

   /**
    * Applies a hit of the given amount by type and reports whether the hit was taken; for the
    * player and walkers it always reports true, and types without a branch ignore the hit and
    * report true.
    */
   final boolean damage(int amount) {
      switch(this.type) {
      case 1:
         this.receiveHit(amount);
         return true;
      case 458754:
         this.applyHit(amount);
         return true;
      case 2293785:
         break;
      case 2555908:
         // Soldier: hits of zero or less, or during the dying state 30, are ignored and report
         // false.
         if (amount > 0 && this.state != 30) {
            // In animation 9 the soldier loses health but reports false; the params[8] cooldown of
            // 2 lets at most one hit through per countdown, which updateAndDraw decrements.
            if (this.animIndex == 9) {
               if (this.params[8] == 0) {
                  this.health -= amount;
                  this.params[8] = 2;
               }

               return false;
            }

            // A grounded soldier flinches into animation 3 and state 4; whether airborne or not,
            // the queued next state becomes run (1) one time in four, otherwise jump (10).
            if ((this.stateFlags & 16) == 0) {
               this.setFrame(3);
               this.state = 4;
            }

            // nextInt() & 3 is 0 in one case of four, giving state 1; 1, 2 and 3 give state 10.
            this.params[3] = (GameCanvas.random.nextInt() & 3) == 0 ? 1 : 10;
            break;
         }

         return false;
      default:
         return true;
      }

      // Shared path for the vehicle and the soldier: positive hits play sound 9 and, when the
      // params[8] cooldown is clear, take health and restart a 2-tick cooldown.
      if (amount <= 0) {
         return false;
      }

      GameCanvas.instance.playMusic(9);
      if (this.params[8] == 0) {
         this.health -= amount;
         this.params[8] = 2;
      }

      return true;
   }

   /**
    * Player melee and stomp check: finds the first in-range, live actor of type class 786432 whose
    * box, narrowed to 6 pixels either side of its x, overlaps this actor's box narrowed the same
    * way, applies the hit and knockback, and returns true when a contact was handled.
    */
   protected final boolean attackNearby(int amount) {
      if (this.health > 0 && this.animIndex != 5) {
         int[] box;
         (box = this.getBounds())[0] = this.posX - 1536;
         box[2] = this.posX + 1536;

         for(int i = 0; i < GameCanvas.actorCount; ++i) {
            Actor other;
            // While this actor is in state 10, targets in state 1 are skipped.
            if ((other = GameCanvas.actors[i]) != null && other.hasFlag(0) && (other.type & 786432) != 0 && (this.state != 10 || other.state != 1) && other.health > 0) {
               int[] otherBox;
               (otherBox = other.getBounds())[0] = other.posX - 1536;
               otherBox[2] = other.posX + 1536;
               if (overlaps(box, otherBox)) {
                  // The jumping soldier is handled before the cooldown: in animation 9 contact
                  // hurts this actor instead, unless it is airborne, and throws it 6 px per tick
                  // away and 7 px per tick up.
                  if (other.type == 2555908) {
                     if (other.animIndex == 9) {
                        if ((this.stateFlags & 16) != 0) {
                           return false;
                        }

                        this.damage(1);
                        this.velX = (box[0] > otherBox[0] ? -6 : 6) << 8;
                        this.velY = -1792;
                        return true;
                     }

                     other.damage(amount);
                     return true;
                  }

                  // Outside animation 11 each target has a 30-tick cooldown in params[12]: while
                  // it is positive the target is skipped and the count drops by one, so contact
                  // hits it at most once per 31 ticks.
                  if (this.animIndex != 11) {
                     if (other.params[12] > 0) {
                        --other.params[12];
                        continue;
                     }

                     other.params[12] = 30;
                  }

                  // In animation 11, a target facing the same way as this actor takes 3 instead of
                  // amount.
                  if (this.animIndex == 11 && (this.flags & 16777216) == (other.flags & 16777216)) {
                     other.damage(3);
                  } else {
                     other.damage(amount);
                  }

                  // A surviving target is thrown 6 px per tick away from this actor and 4 px per
                  // tick up; a grounded attacker stops and enters state 11, while an airborne one
                  // deals 3 more when it is at least 16 pixels right of the target.
                  if (other.health > 0) {
                     if ((this.stateFlags & 16) == 0) {
                        this.velX = 0;
                        this.setFrame(0);
                        this.state = 11;
                     } else if (this.posX - 4096 >= other.posX) {
                        other.damage(3);
                     }

                     other.velX = (box[0] < otherBox[0] ? 6 : -6) << 8;
                     other.velY = -1024;
                     other.flags |= 16;
                     // State 26 is the knocked-back state handled by updateWalker; targets in
                     // state 1 keep their state.
                     if (other.type != 2555908 && other.state != 1) {
                        other.state = 26;
                     }
                  }

                  return true;
               }
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Player hit: params[0] is an invulnerability countdown of 5 ticks, decremented by
    * updatePlayer; while it is running only hits of 500 or more get through, so the 1000 from a
    * breaking block always lands.
    */
   final boolean receiveHit(int amount) {
      if (this.params[0] != 0 && amount < 500) {
         return true;
      } else {
         // Setting params[0] before the health check restarts invulnerability on every accepted
         // hit, fatal or not.
         this.params[0] = 5;
         this.health -= amount;
         this.velX = 0;
         GameCanvas.hudState = 0;
         int[] box = this.getBounds();
         // If the feet are more than 4 pixels below the bottom of the current frame's box, they
         // are pulled back to that point, stopped and lifted out of any floor.
         if (this.posY > box[3] + 1024) {
            this.posY = box[3] + 1024;
            this.velX = 0;
            this.velY = 0;
            this.raiseOutOfFloor();
            GameCanvas.cameraOffsetY = 0;
         }

         // On death: with params[2] negative the player stays in state 0 unfrozen; otherwise it
         // shows frame 9 frozen in state 17, where updatePlayer runs the fall and calls
         // handleDeath. Returns false on death and true when the player survives.
         if (this.health <= 0) {
            if (this.params[2] < 0) {
               this.flags &= -134217729;
               this.state = 0;
            } else {
               this.setFrame(9);
               this.flags |= 134217728;
               this.state = 17;
            }

            return false;
         } else {
            GameCanvas.instance.playMusic(7);
            this.setFrame(9);
            this.flags &= -134217729;
            this.state = 11;
            return true;
         }
      }
   }

   /**
    * Walker hit: forces it in range and unfreezes it, then either flashes and staggers it or
    * starts its death.
    */
   private void applyHit(int amount) {
      this.flags |= 536870912;
      this.flags &= -134217729;
      this.health -= amount;
      // A survivor gets one hit-flash draw (stateFlags bit 2) and enters recovery state 11 with
      // animation 5, except in state 1, where it keeps its state.
      if (this.health > 0) {
         this.stateFlags |= 2;
         GameCanvas.instance.playMusic(9);
         if (this.state == 1) {
            return;
         }

         this.setFrame(5);
         this.state = 11;
      } else {
         // A kill plays sound 8, adds to stats[1], lowers spawnCount and enters state 30 with
         // animation 6, which updateAndDraw removes when it finishes.
         GameCanvas.instance.playMusic(8);
         GameCanvas.stats[1]++;
         this.setFrame(6);
         --GameCanvas.spawnCount;
         this.state = 30;
      }

   }

   /**
    * Respawns this actor as a player at (x, y) in 8.8: full health 5, idle state, fall-start
    * marker params[2] = -1, then drops it to the floor; params must already hold at least 4 slots
    * and owner must be set.
    */
   final void reset(int x, int y, boolean facingLeft) {
      this.type = 1;
      this.health = 5;
      this.state = 0;
      this.stateFlags = 0;
      this.params[2] = -1;
      this.params[0] = 0;
      this.params[1] = 0;
      this.setFrame(0);
      this.velX = 0;
      this.velY = 0;
      this.posX = x;
      this.posY = y;
      this.params[3] = this.owner.posY;
      this.flags = facingLeft ? 16777216 : 0;
      this.flags |= 536870912;

      // applyGravity returns false only from the grounded branch when a floor is under the feet,
      // so this loop falls until landing and then runs one more call that confirms the floor.
      while(this.applyGravity()) {
      }

      // For the focus actor the owner offset is set so the player appears at screen pixel (96, 80)
      // when facing left or (32, 80) when facing right; draw adds owner.posX to posX, giving 24576
      // / 256 = 96.
      if (GameCanvas.focusActor == this) {
         this.owner.posX = -this.posX + (facingLeft ? 24576 : 8192);
         this.owner.posY = -this.posY + 20480;
      }

   }

   /**
    * True on the last frame of the animation when that frame has delay 0, or on its final tick:
    * with delay 3, frameTick is 0, 1, 2 between draws and this is true at 2.
    */
   final boolean isAnimFinished() {
      if (this.frameIndex != this.sheet.frameGroups[this.animIndex * 2] - 1) {
         return false;
      } else if (this.sheet.frameTable[(this.sheet.frameGroups[this.animIndex * 2 + 1] + this.frameIndex) * 4 + 1] == 0) {
         return true;
      } else {
         return this.frameTick == (this.sheet.frameTable[(this.sheet.frameGroups[this.animIndex * 2 + 1] + this.frameIndex) * 4 + 1] - 1 & 255);
      }
   }

   /**
    * Argument 1 reads mask bit 1, argument 2 reads bit 2, and every other argument, 0 in all
    * callers here, reads bit 4.
    */
   final boolean hasFlag(int bit) {
      if (bit == 1) {
         return (this.overlapMask & 1) != 0;
      } else if (bit == 2) {
         return (this.overlapMask & 2) != 0;
      } else {
         return (this.overlapMask & 4) != 0;
      }
   }

   /**
    * Inclusive box test: boxes sharing only an edge still count as overlapping.
    */
   private static final boolean overlaps(int[] first, int[] second) {
      if (first[0] > second[2]) {
         return false;
      } else if (first[2] < second[0]) {
         return false;
      } else if (first[1] > second[3]) {
         return false;
      } else {
         return first[3] >= second[1];
      }
   }

   /**
    * Checks whether this enemy sees the player along row y in its facing direction; off-screen
    * enemies see nothing.
    */
   private boolean canSeePlayer(int y) {
      if (!this.hasFlag(0)) {
         return false;
      } else {
         return GameCanvas.focusActor.isPathClear(this.posX, y, (this.flags & 16777216) != 0);
      }
   }

   // true when a viewer at (x, y) facing the given way sees this actor with no solid tile between
   final boolean isPathClear(int x, int y, boolean facingLeft) {
      int[] box;
      // The viewer's row y must lie within this actor's vertical extent, and this actor must be on
      // the side the viewer faces.
      if ((box = this.getBounds())[1] <= y && box[3] >= y) {
         if (facingLeft && x > this.posX || !facingLeft && x < this.posX) {
            // Beyond 96 pixels horizontally nothing is seen.
            if (Math.abs(x - this.posX) >> 8 >= 96) {
               return false;
            } else {
               // span is the pixel distance from the viewer to this box's far edge, rounded up to
               // whole 8-pixel tiles: 20 pixels gives (20 + 7) >> 3 = 3 tiles, checked from the
               // viewer's own tile outward.
               int span = (facingLeft ? x - box[0] : box[2] - x) >> 8;
               int tiles = span + 7 >> 3;
               int tileX = x >> 11;
               int tileY = y >> 11;
               if (facingLeft) {
                  for(int i = 0; i < tiles; ++i) {
                     if (isSolidTile(GameCanvas.getTileAttr(tileX - i, tileY))) {
                        return false;
                     }
                  }

                  return true;
               }

               for(int i = 0; i < tiles; ++i) {
                  if (isSolidTile(GameCanvas.getTileAttr(tileX + i, tileY))) {
                     return false;
                  }
               }

               return true;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Starts walking in the given direction unless a wall blocks the first step; the probe is 4
    * pixels ahead going right and 5 going left.
    */
   private void turnAround(boolean left) {
      int offset = left ? -5 : 4;
      // Low stance checks one point 4 pixels above the feet and, if blocked, only shows frame 3;
      // standing checks 8 and 16 pixels above and, if blocked, only shows frame 0.
      if ((this.stateFlags & 1) != 0) {
         int tile;
         if (isWallTile(tile = GameCanvas.getTileAttrAt((this.posX >> 8) + offset, (this.posY >> 8) - 4)) || tile == -1) {
            this.setFrame(3);
            return;
         }
      } else {
         int low = GameCanvas.getTileAttrAt((this.posX >> 8) + offset, (this.posY >> 8) - 8);
         int high = GameCanvas.getTileAttrAt((this.posX >> 8) + offset, (this.posY >> 8) - 16);
         if (isWallTile(low) || isWallTile(high) || low == -1) {
            this.setFrame(0);
            return;
         }
      }

      // A free step sets 6 px per tick in low stance or 4 px standing, enters walking state 2 and
      // moves once at once through updateWalk.
      if ((this.stateFlags & 1) != 0) {
         this.velX = left ? -1536 : 1536;
         this.state = 2;
         this.updateWalk();
         return;
      }

      this.velX = left ? -1024 : 1024;
      this.state = 2;
      this.updateWalk();
   }

   /**
    * Lifts the actor a pixel at a time while either pixel at its feet is solid, at most 128
    * pixels, and returns how many pixels it rose; callers read a nonzero result as having landed.
    */
   private int raiseOutOfFloor() {
      int pixelX = this.posX >> 8;
      int pixelY = this.posY >> 8;
      int steps = 0;
      int left = GameCanvas.getTileAttrAt(pixelX - 1, pixelY);
      int right = GameCanvas.getTileAttrAt(pixelX, pixelY);
      if (isSolidTile(left) || isSolidTile(right)) {
         do {
            ++steps;
            this.posY -= 256;
            --pixelY;
            left = GameCanvas.getTileAttrAt(pixelX - 1, pixelY);
            right = GameCanvas.getTileAttrAt(pixelX, pixelY);
         } while((isSolidTile(left) || isSolidTile(right)) && steps < 128);
      }

      return steps;
   }

   /**
    * Recomputes overlapMask: always-in-range actors, and walkers still playing their death
    * animation, get all three bits; the rest are tested by position.
    */
   final void updateFlags() {
      if ((this.flags & 536870912) != 0 && this.type != 458754 || this.type == 458754 && this.state == 30 && !this.isAnimFinished()) {
         this.overlapMask = 7;
      } else {
         int offsetX = 0;
         int offsetY = 0;

         // Summing owner positions gives the same screen coordinates that draw uses.
         for(Actor parent = this.owner; parent != null; parent = parent.owner) {
            offsetX += parent.posX >> 8;
            offsetY += parent.posY >> 8;
         }

         int[] box;
         (box = this.getBounds())[0] = offsetX + (box[0] >> 8) - 128;
         box[1] = offsetY + (box[1] >> 8) - 96;
         box[2] = offsetX + (box[2] >> 8);
         box[3] = offsetY + (box[3] >> 8);
         // The four-frame animated hazard also gets 36 pixels on each side and its params[4]
         // height below.
         if (this.type == 1048584) {
            box[0] -= 36;
            box[2] += 36;
            box[3] += this.params[4];
         }

         // All three bits are set when the stretched box contains the origin.
         this.overlapMask = 0;
         if (box[0] <= 0 && box[2] >= 0 && box[1] <= 0 && box[3] >= 0) {
            this.overlapMask = 7;
         }

         // Walker-class types (bit 262144) also get bit 1 when the box comes within 48 pixels
         // horizontally and 16 vertically of the origin.
         if ((this.type & 262144) != 0 && box[0] <= 48 && box[2] >= -48 && box[1] <= 16 && box[3] >= -16) {
            this.overlapMask |= 1;
         }

         // Types with bit 65536 get bit 2 only when the box spans from -8 to 8 horizontally across
         // the origin row; beginAttack and updateShooting require this bit before firing.
         if ((this.type & 65536) != 0 && box[0] <= -8 && box[2] >= 8 && box[1] <= 0 && box[3] >= 0) {
            this.overlapMask |= 2;
         }

      }
   }

   /**
    * Type-specific drawing tweaks, then the shared draw. sheet.animIndex is used as the palette index
    * for the next draw, so each type sets it before drawing.
    */
   final void updateAndDraw(Graphics g) {
      switch(this.type) {
      case 1:
         // Frames 4 on of animation 13 are drawn with the facing flipped, and the flag is flipped
         // back right after the draw so game logic keeps the real facing.
         if (this.animIndex == 13 && this.frameIndex >= 4) {
            this.flags ^= 16777216;
         }

         if (this.animIndex == 13 && this.frameIndex >= 4) {
            this.draw(g);
            this.flags ^= 16777216;
            return;
         } else {
            if (GameCanvas.cheatFlags[0]) {
               this.sheet.animIndex = 1;
            }
            break;
         }
      case 6:
         if (this.active) {
            this.sheet.animIndex = 0;
         } else {
            this.sheet.animIndex = 1;
         }
         break;
      case 12:
         // Frame 1 of this sprite is hidden.
         if (this.frameIndex == 1) {
            this.flags |= 67108864;
         } else {
            this.flags &= -67108865;
         }
         break;
      case 15:
         // Kinds 0 and 1 are hidden for their first two draws, counted in params[2]; other kinds
         // are always shown.
         if (this.params[0] != 1 && this.params[0] != 0 || this.params[2]++ >= 2) {
            this.flags &= -67108865;
         } else {
            this.flags |= 67108864;
         }

         // Hostile shots alternate palette 2 on even health ticks; kind 1 uses palette 1, others
         // palette 0.
         if ((this.flags & 1073741824) != 0 && (this.health & 1) == 0) {
            this.sheet.animIndex = 2;
         } else if (this.params[0] == 1) {
            this.sheet.animIndex = 1;
         } else {
            this.sheet.animIndex = 0;
         }

         // A pending params[6] request skips exactly one draw, and with it the animation advance.
         if (this.params[6] != 0) {
            this.params[6] = 0;
            return;
         }
         break;
      case 18:
         // During state 33 an item with health 4 or more is hidden on event frames, which blinks
         // it while it fades; the palette is reset to 0 after drawing because the sheet is shared.
         if (this.getFrameEvent() != 255) {
            if (this.state == 33 && this.health >= 4) {
               this.flags |= 67108864;
            } else {
               this.flags &= -67108865;
            }
         } else {
            this.flags &= -67108865;
         }

         this.draw(g);
         this.sheet.animIndex = 0;
         return;
      case 22:
         // Particles in animation 7 draw image 60 first unless hidden.
         if (this.animIndex == 7 && (this.flags & 67108864) == 0) {
            this.sheet.draw(g, 60, this.posX >> 8, this.posY >> 8, this.flags);
         }
         break;
      case 458754:
         // A pending hit flash uses palette 9 for a single draw and clears its request; otherwise
         // the walker's chapter palette from params[10] is used.
         if ((this.stateFlags & 2) != 0) {
            this.stateFlags &= -3;
            this.sheet.animIndex = 9;
         } else {
            this.sheet.animIndex = this.params[10];
         }

         // Converts the constructor's patrol phase 6 or 4 to 3 or 1; phases 0..3 are never
         // reduced.
         if (this.params[6] >= 4) {
            this.params[6] -= 3;
         }

         // The death animation spawns one smoke particle on its first tick, hides on event frames
         // and removes the walker once it finishes.
         if (this.animIndex == 6) {
            if (this.frameIndex == 0 && this.frameTick == 0) {
               int[] smoke = new int[]{0, 10, GameCanvas.random.nextInt() % 2 << 8, -512};
               new Actor(22, 8, this.owner, this.posX >> 8, (this.posY >> 8) - 20, 31, 3, smoke);
            }

            if (this.getFrameEvent() != 255) {
               this.flags |= 67108864;
            } else {
               this.flags &= -67108865;
            }

            if (this.isAnimFinished()) {
               GameCanvas.removeActor(this);
               return;
            }
         }
         break;
      case 1048595:
         // The transport is drawn once mirrored here and once more unmirrored by the shared draw
         // after the switch.
         this.flags |= 16777216;
         this.draw(g);
         this.flags &= -16777217;
         break;
      case 2293785: {
         // Palette 1 while the hit countdown runs; at health 3 or less the palette alternates
         // between 0 and 2 on each draw; otherwise 0.
         if (this.params[8] > 0) {
            --this.params[8];
            this.sheet.animIndex = 1;
         } else if (this.health <= 3) {
            this.sheet.animIndex = this.sheet.animIndex != 0 ? 0 : 2;
         } else {
            this.sheet.animIndex = 0;
         }

         // Drawn at the owner-relative pixel position with drawPass added to the owner's vertical
         // offset; only one owner level is added here, unlike draw.
         int drawX = (this.posX >> 8) + (this.owner.posX >> 8);
         int drawY = (this.posY >> 8) + (this.owner.posY + GameCanvas.drawPass >> 8);
         this.sheet.draw(g, 12, drawX, drawY, this.flags);
         // Three extra images are layered before the shared draw: 12, then 24 while the firing
         // flag is set or 18 otherwise, then 30.
         this.sheet.draw(g, ((this.flags & 1073741824) == 0 ? 3 : 4) * 6, drawX, drawY, this.flags);
         this.sheet.draw(g, 30, drawX, drawY, this.flags);
         break;
      }
      case 2555908:
         // Palette 9 while the soldier's hit cooldown runs, palette 8 otherwise.
         if (this.params[8] > 0) {
            --this.params[8];
            this.sheet.animIndex = 9;
         } else {
            this.sheet.animIndex = 8;
         }
      }

      this.draw(g);
   }

   /**
    * Draws the current frame at its screen position (own pixels plus every owner's) and then
    * advances the animation; hidden actors still advance.
    */
   final void draw(Graphics g) {
      if (this.sheet == null) {
         return;
      } else {
         if ((this.flags & 67108864) == 0) {
            int drawX = this.posX >> 8;
            int drawY = this.posY >> 8;

            for(Actor parent = this.owner; parent != null; parent = parent.owner) {
               drawX += parent.posX >> 8;
               drawY += parent.posY >> 8;
            }

            int frame = (this.sheet.frameTable[(this.sheet.frameGroups[this.animIndex * 2 + 1] + this.frameIndex) * 4] & 255) * 6 & 4095;
            this.sheet.draw(g, frame, drawX, drawY + GameCanvas.drawPass, this.flags);
         }

         // Animation is frozen when gameState is 18, and during loading or player death unless
         // flag 268435456 lets the actor keep animating.
         if (GameCanvas.gameState == 18) {
            return;
         } else if (!GameCanvas.loading && !GameCanvas.playerDying || (this.flags & 268435456) != 0) {
            // Animation 3 also waits while a message is showing; the freeze flag 134217728 stops
            // it entirely.
            if (this.animIndex == 3 && GameCanvas.messageActive) {
               return;
            } else if ((this.flags & 134217728) != 0) {
               return;
            } else {
               byte delay;
               // A delay of 0 holds the frame forever; otherwise the frame changes after delay
               // draws: with delay 3, draws 1 and 2 return early and draw 3 resets frameTick and
               // moves on.
               if ((delay = this.sheet.frameTable[(this.sheet.frameGroups[this.animIndex * 2 + 1] + this.frameIndex) * 4 + 1]) == 0) {
                  return;
               } else {
                  ++this.frameTick;
                  if (delay > this.frameTick) {
                     return;
                  } else {
                     this.frameTick = 0;
                     ++this.frameIndex;
                     // Past the last frame the animation wraps to frame 0; nothing here stops a
                     // one-shot animation, so callers test isAnimFinished before the wrap.
                     if (this.sheet.frameGroups[this.animIndex * 2] > this.frameIndex) {
                        return;
                     } else {
                        this.frameIndex = 0;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Bounces the actor off a wall it has moved into and returns a bit set: 1 pushed right, 2
    * pushed left, 4 pushed down (ceiling), 8 pushed up (landed); 0 means no contact.
    */
   protected final int collideWall() {
      // Probes 4 pixels ahead in the direction of velX, at the feet and 16 pixels above.
      int pixelX = (this.posX >> 8) + (this.velX < 0 ? -4 : 4);
      int pixelY = this.posY >> 8;
      int low = GameCanvas.getTileAttrAt(pixelX, pixelY);
      int high = GameCanvas.getTileAttrAt(pixelX, pixelY - 16);
      if (low == 0 && high == 0) {
         return 0;
      }

      // Only tile codes 8, 248, 241, 255 and the value -1 block here; anything else at both probe
      // points counts as free.
      if (low != 8 && low != 248 && low != 241 && low != -1 && low != 255 && high != 8 && high != 248 && high != 241 && high != -1 && high != 255) {
         return 0;
      }

      // probeWall leaves its answer in the static dirX, dirY and distance, so they must be read
      // right after this call.
      this.probeWall(pixelX, pixelY);
      if (distance == 0) {
         return 0;
      }

      int result = 0;
      // Horizontal contact reverses velX and moves the actor out by distance pixels.
      if (dirX == 1) {
         this.velX = -this.velX;
         this.posX += distance << 8;
         result = 1;
      } else if (dirX == -1) {
         this.velX = -this.velX;
         this.posX -= distance << 8;
         result = 2;
      }

      // A ceiling reverses and halves velY; a floor zeroes velY.
      if (dirY == 1) {
         this.velY = -this.velY / 2;
         this.posY += distance << 8;
         result |= 4;
      } else if (dirY == -1) {
         this.velY = 0;
         this.posY -= distance << 8;
         result |= 8;
      }

      return result;
   }

   /**
    * Switches to animation anim, restarting at frame 0 and tick 0; calling it with the current
    * animation does nothing, so update code can call it every tick without restarting, and callers
    * that must restart set animIndex to -1 first.
    */
   final void setFrame(int anim) {
      // Numbers above half the frameGroups length are ignored.
      if (anim > this.sheet.frameGroups.length / 2) {
         return;
      }

      if (anim == this.animIndex) {
         return;
      }

      this.animIndex = anim;
      this.frameIndex = 0;
      this.frameTick = 0;
   }

   /**
    * Turns a walker toward the focus actor and starts an attack, provided bit 2 of overlapMask is
    * set and it is alive.
    */
   private void beginAttack() {
      if (this.hasFlag(2) && this.health > 0) {
         if (this.posX > GameCanvas.focusActor.posX) {
            this.flags |= 16777216;
         } else {
            this.flags &= -16777217;
         }

         this.state = 20;
         this.flags &= -134217729;
         // A walker in animation 5 returns to alert state 19 with a random starting frame from 0
         // to 15 instead of attacking.
         if (this.animIndex == 5) {
            this.setFrame(0);
            this.frameIndex = GameCanvas.random.nextInt() & 15;
            this.state = 19;
            this.stateFlags &= -2;
         } else if (this.animIndex != 3) {
            // A standing walker shoots upright (animation 3, state 20) in chapters up to 3 or when
            // it lacks trait bit 4; otherwise it switches to the low stance, animation 10, and the
            // alert state 19 with a zeroed counter.
            if ((this.stateFlags & 1) == 0 && (GameCanvas.chapter <= 3 || (this.stateFlags & 4) == 0)) {
               this.setFrame(3);
            } else {
               this.stateFlags |= 1;
               this.setFrame(10);
               this.state = 19;
               this.params[5] = 0;
            }

            // Starting from frame 1 skips the first frame of the attack animation.
            this.frameIndex = 1;
            this.frameTick = 0;
         }
      }
   }

   // finds how far the actor must be pushed back out of a wall, against its velocity
   private void probeWall(int x, int y) {
      // The push direction is the opposite of the velocity on each axis, or 0 on an axis with no
      // velocity.
      if (this.velX > 0) {
         dirX = -1;
      } else if (this.velX < 0) {
         dirX = 1;
      } else {
         dirX = 0;
      }

      if (this.velY > 0) {
         dirY = -1;
      } else if (this.velY < 0) {
         dirY = 1;
      } else {
         dirY = 0;
      }

      // Searches from 1 to 15 pixels of push; if none frees the actor, distance is left at 0,
      // which collideWall reads as "do nothing".
      for(distance = 1; distance < 16; ++distance) {
         // When moving diagonally, a push along the vertical axis alone is tried first, then one
         // along the horizontal axis; the first that frees both probe points cancels the other
         // axis.
         if (dirX != 0 && dirY != 0) {
            int low = GameCanvas.getTileAttrAt(x, y + distance * dirY);
            int high = GameCanvas.getTileAttrAt(x, y + distance * dirY - 16);
            if ((low == 0 || low != 8 && low != 248 && low != 241 && low != -1 && low != 255) && (high == 0 || high != 8 && high != 248 && high != 241 && high != -1 && high != 255)) {
               dirX = 0;
               return;
            }

            int sideLow = GameCanvas.getTileAttrAt(x + distance * dirX, y);
            int sideHigh = GameCanvas.getTileAttrAt(x + distance * dirX, y - 16);
            if ((sideLow == 0 || sideLow != 8 && sideLow != 248 && sideLow != 241 && sideLow != -1 && sideLow != 255) && (sideHigh == 0 || sideHigh != 8 && sideHigh != 248 && sideHigh != 241 && sideHigh != -1 && sideHigh != 255)) {
               dirY = 0;
               return;
            }
         }

         // Otherwise the diagonal push by distance on both axes is tested.
         int low = GameCanvas.getTileAttrAt(x + distance * dirX, y + distance * dirY);
         int high = GameCanvas.getTileAttrAt(x + distance * dirX, y + distance * dirY - 16);
         if ((low == 0 || low != 8 && low != 248 && low != 241 && low != -1 && low != 255) && (high == 0 || high != 8 && high != 248 && high != 241 && high != -1 && high != 255)) {
            return;
         }
      }

      distance = 0;
   }

   /**
    * Per-tick update, dispatched by type; small types are handled inline.
    */
   final void updateState() {
      switch(this.type) {
      case 1:
         this.updatePlayer();
         return;
      case 6:
         this.updateBlock();
         return;
      case 11:
         // The impact sprite is removed one tick after its animation finishes, using params[0] as
         // the latch.
         if (this.params[0] != 0) {
            GameCanvas.removeActor(this);
            return;
         }

         if (this.isAnimFinished()) {
            this.params[0] = 1;
            return;
         }
         break;
      case 15:
         this.updateAttack();
         return;
      case 18:
         this.updateItem();
         return;
      case 22:
         // Particles count their lifetime down in health; the exact position in params[0..1]
         // accumulates velocity, and posX/posY are derived from it each tick.
         if (--this.health <= 0) {
            GameCanvas.removeActor(this);
            return;
         }

         this.posX = this.params[0] += this.velX;
         this.posY = this.params[1] += this.velY;
         switch(this.state) {
         // State 31 adds a random jitter of -5..5 pixels to the displayed position only, so the
         // jitter never accumulates.
         case 31:
            this.posX += GameCanvas.random.nextInt() % 6 << 8;
            this.posY += GameCanvas.random.nextInt() % 6 << 8;
            break;
         // State 32 blinks by hiding the particle on even ticks.
         case 32:
            if ((this.health & 1) == 0) {
               this.flags |= 67108864;
            } else {
               this.flags &= -67108865;
            }
         }

         return;
      case 458754:
         this.updateWalker();
         return;
      case 1048584:
         this.advanceFrame();
         return;
      case 1048590:
         this.updateZone();
         return;
      case 1048595:
         this.updateTransport();
         return;
      case 1048596:
         // The timer is paused while disarmed, while gameState is 18, or while the focus actor is
         // dead.
         if (!this.active || GameCanvas.gameState == 18 || GameCanvas.focusActor.health <= 0) {
            return;
         }

         // health counts ticks up to params[0]; at that point the event fires, a nonzero params[2]
         // shows message params[2] - 1, and the timer is either removed or disarmed and reset for
         // a later rearm.
         if (++this.health >= this.params[0]) {
            GameCanvas.handleEvent(this.params[1]);
            if (this.params[2] > 0) {
               GameCanvas.showMessage(this.params[2] - 1);
            }

            if (this.params[4] == 0) {
               GameCanvas.removeActor(this);
               return;
            }

            this.active = false;
            this.health = 0;
            return;
         }

         return;
      case 1048597:
         if (!this.active || GameCanvas.focusActor.health <= 0) {
            return;
         }

         GameCanvas.cameraTarget[0] = this.posX;
         GameCanvas.cameraTarget[1] = this.posY;
         GameCanvas.cameraLocked = true;
         // Every active tick pins the camera target to this actor and locks the camera.
         GameCanvas.introFrame = this.params[2] == 0 ? 0 : 268435456;
         // The event fires only on the first active tick, when health is still 0.
         if (this.health == 0 && this.params[1] != 0) {
            GameCanvas.handleEvent(this.params[1]);
         }

         // After params[0] ticks the lock is released and the actor removed; mode 1 recenters on
         // the focus actor first.
         if (++this.health >= this.params[0]) {
            if (this.params[2] == 1) {
               GameCanvas.centerCamera(GameCanvas.focusActor.posX, GameCanvas.focusActor.posY);
            }

            GameCanvas.cameraLocked = false;
            GameCanvas.removeActor(this);
            return;
         }

         return;
      case 1048599:
         this.updateHazard();
         return;
      case 1179653:
         this.pushPlayer();
         return;
      case 2293785:
         this.updateVehicle();
         return;
      case 2555908:
         this.updateJumpingSoldier();
      }

   }

   /**
    * Jumping soldier AI: on the ground it waits out a countdown, then faces the focus actor and
    * runs its queued state, randomly picking the next one.
    */
   final void updateJumpingSoldier() {
      // States 30 and 17 are terminal; nothing changes after death.
      if (this.state == 30 || this.state == 17) {
         return;
      }

      // Dead: fires the death event once (params[4] is zeroed after use), keeps falling with
      // animation 5, and on landing shows animation 6, counts the kill and goes terminal.
      if (this.health <= 0) {
         if (this.params[4] != 0) {
            GameCanvas.handleEvent(this.params[4]);
            this.params[4] = 0;
         }

         if (this.updateFalling()) {
            this.setFrame(5);
            return;
         }

         this.setFrame(6);
         GameCanvas.stats[1]++;
         this.state = 17;
         return;
      }

      // Only a grounded soldier counts down; updateFalling also applies gravity when airborne, so
      // the countdown freezes during a jump.
      if (!this.updateFalling() && --this.params[2] < 0) {
         if (GameCanvas.focusActor.posX > this.posX) {
            this.flags &= -16777217;
         } else {
            this.flags |= 16777216;
         }

         // The countdown resets to 96 ticks and speed to 3 px per tick toward the focus actor.
         this.params[2] = 96;
         this.velX = (this.flags & 16777216) != 0 ? -768 : 768;
         // Queued state 1 runs, 4 stops and fires for 10..17 ticks, 10 jumps upward at 6 px per
         // tick.
         this.state = this.params[3];
         switch(this.state) {
         case 1:
            this.setFrame(9);
            break;
         case 4:
            this.velX = 0;
            this.params[2] = 10 + (GameCanvas.random.nextInt() & 7);
            this.setFrame(3);
            break;
         case 10:
            this.velY = -1536;
            this.stateFlags |= 16;
            this.setFrame(7);
         }

         int roll;
         // nextInt() % 6 lies in -5..5, so the roll is 0..6: 0..3 queues firing, 4..5 a jump and 6
         // a run.
         if ((roll = Math.abs(1 + GameCanvas.random.nextInt() % 6)) <= 3) {
            this.params[3] = 4;
         } else if (roll <= 5) {
            this.params[3] = 10;
         } else {
            this.params[3] = 1;
         }
      }

      switch(this.state) {
      // Running stops, and the countdown hits 0 so the next grounded tick decides again, when a
      // wall is 8 or 9 pixels ahead or speed is zero.
      case 1:
         this.posX += this.velX;
         int offset = (this.flags & 16777216) != 0 ? -9 : 8;
         int tile;
         if (isWallTile(tile = GameCanvas.getTileAttrAt((this.posX >> 8) + offset, (this.posY >> 8) - 4)) || this.velX == 0) {
            this.velX = 0;
            this.params[2] = 0;
            this.setFrame(0);
            this.state = 0;
            return;
         }

         // Dust is spawned behind the runner on every tick except the first of each frame.
         if (this.frameTick != 0) {
            int[] dust;
            (dust = new int[4])[0] = 3;
            dust[1] = 6;
            dust[2] = 0;
            dust[3] = -1 - ((GameCanvas.random.nextInt() & 3) << 7);
            new Actor(22, 8, this.owner, (this.posX >> 8) + ((this.flags & 16777216) != 0 ? 16 : -16), (this.posY >> 8) - (GameCanvas.random.nextInt() & 3), 30, 3, dust);
         }
         break;
      // While firing it keeps facing the focus actor and shoots whenever the countdown is a
      // multiple of 8, restarting the firing frame each time.
      case 4:
         if (GameCanvas.focusActor.posX > this.posX) {
            this.flags &= -16777217;
         } else {
            this.flags |= 16777216;
         }

         if ((this.params[2] & 7) == 0) {
            this.frameIndex = 0;
            this.frameTick = 0;
            this.spawnProjectile(this.params[0], 1, 1024, false);
         }
         break;
      // In a jump only horizontal motion is applied here; vertical motion comes from
      // updateFalling.
      case 10:
         this.posX += this.velX;
      }

      // Leaving the params[5]..params[6] range undoes the last step and sets the countdown to -10,
      // so the next grounded tick makes a new decision.
      if (this.posX < this.params[5] || this.posX > this.params[6]) {
         this.posX -= this.velX;
         this.velX = 0;
         this.params[2] = -10;
         this.setFrame(0);
         this.state = 0;
      }

      // Airborne soldiers show animation 7; on landing, animation 7 is replaced by 0 and the
      // countdown is zeroed.
      if ((this.stateFlags & 16) != 0) {
         this.setFrame(7);
      } else {
         if (this.animIndex == 7) {
            this.params[2] = 0;
            this.setFrame(0);
         }

      }
   }

   /**
    * Shot update: state 31 flies and tests hits, state 32 resolves the impact and removes the
    * shot.
    */
   private void updateAttack() {
      switch(this.state) {
      case 31: {
         // Kind 3 leaves a trail particle 4 pixels below it every tick.
         if (this.params[0] == 3) {
            int[] trail = new int[]{3, 4, 0, -256};
            new Actor(22, 8, this.owner, this.posX >> 8, (this.posY >> 8) + 4, 30, 3, trail);
         }

         if (--this.health <= 0) {
            GameCanvas.removeActor(this);
            return;
         }

         this.posX += this.velX;
         this.posY += this.velY;
         // Gravity: params[1] is added to velY after each move, so kind 3 with 384 slows its rise
         // by 1.5 px per tick each tick.
         this.velY += this.params[1];
         int[] box = this.getBounds();
         int[] targetBox;
         // Hostile shots test the focus actor, unless it is in animation 11, against a box
         // narrowed to 4 pixels either side of its x and lowered 8 pixels at the top.
         if ((this.flags & 1073741824) != 0 && GameCanvas.focusActor.animIndex != 11) {
            (targetBox = GameCanvas.focusActor.getBounds())[0] = GameCanvas.focusActor.posX - 1024;
            targetBox[1] += 2048;
            targetBox[2] = GameCanvas.focusActor.posX + 1024;
            if (overlaps(box, targetBox)) {
               GameCanvas.focusActor.damage(1);
               // Any kind except 2 stops at the focus actor; kind 2 keeps flying.
               if (this.params[0] != 2) {
                  this.posX = targetBox[0] + targetBox[2] >> 1;
                  this.state = 32;
                  this.params[4] = 1;
                  return;
               }
            }
         }

         // A friendly shot's box is clipped at its spawn x so it cannot hit anything behind the
         // muzzle.
         if ((this.flags & 1073741824) == 0) {
            if ((this.flags & 16777216) != 0) {
               if (box[2] > this.params[7]) {
                  box[2] = this.params[7];
               }
            } else if (box[0] < this.params[7]) {
               box[0] = this.params[7];
            }
         }

         for(int i = 0; i < GameCanvas.actorCount; ++i) {
            Actor target;
            // Targets are live, in-range actors with type bit 131072; hostile shots skip types
            // with bit 65536.
            if ((target = GameCanvas.actors[i]) != null && target.hasFlag(0) && (target.type & 131072) != 0 && target.health > 0 && ((target.type & 65536) == 0 || (this.flags & 1073741824) == 0)) {
               targetBox = target.getBounds();
               // Targets carrying both bits 262144 and 65536 in low-stance animation 10 have their
               // box top lowered 8 pixels.
               if ((target.type & 327680) == 327680 && target.animIndex == 10) {
                  targetBox[1] += 2048;
               }

               // The barrier's hit box is replaced by a 16-pixel strip starting at its x.
               if (target.type == 1179653) {
                  targetBox[0] = target.posX;
                  targetBox[2] = target.posX + 4096;
               }

               if (overlaps(box, targetBox)) {
                  // Those same targets are turned to face the shot, and params[4] marks the impact
                  // for palette 1.
                  if ((target.type & 327680) == 327680) {
                     this.params[4] = 1;
                     if ((this.flags & 16777216) == 0) {
                        target.flags |= 16777216;
                     } else {
                        target.flags &= -16777217;
                     }
                  }

                  // Every kind except 2 deals 1, snaps to the target's centre and ends in state
                  // 32; the inner test is always true here, so the damage is always 1.
                  if (this.params[0] != 2) {
                     target.damage(this.params[0] != 2 ? 1 : 5);
                     this.posX = targetBox[0] + targetBox[2] >> 1;
                     this.state = 32;
                     break;
                  }

                  // Kind 2 knocks back targets whose type has bits 262144 and 65536 but not
                  // 2097152, unless they are in animation 5, throwing them 8 px per tick; other
                  // targets take 3; the shot flies on either way.
                  if ((target.type & 2424832) == 327680) {
                     if (target.animIndex != 5) {
                        target.damage(3);
                        target.velX = ((this.flags & 16777216) == 0 ? 8 : -8) << 8;
                        target.velY = -1024;
                        target.flags |= 16;
                        if (this.health > 0) {
                           target.setFrame(5);
                           target.state = 26;
                        }
                     }
                     break;
                  }

                  target.damage(3);
                  break;
               }
            }
         }

         // A shot that hit is done for this tick; the impact is resolved next tick.
         if (this.state == 32) {
            return;
         }

         int tile;
         // Except for kind 2, a shot inside a blocking tile is stepped back a quarter of its
         // velocity at a time until it is out, then impacts.
         if (this.params[0] != 2 && ((tile = GameCanvas.getTileAttr(this.posX >> 11, this.posY >> 11)) == 8 || tile == 248 || tile == 255 || tile == 241)) {
            do {
               this.posX -= this.velX >> 2;
               this.posY -= this.velY >> 2;
            } while((tile = GameCanvas.getTileAttr(this.posX >> 11, this.posY >> 11)) == 8 || tile == 248 || tile == 255 || tile == 241);

            this.state = 32;
            return;
         }
         break;
      }
      case 32: {
         // removeActor is called first, but the method goes on using this actor's fields to spawn
         // the impact effects.
         GameCanvas.removeActor(this);
         // Kind 3 explodes: sound 1, three sparks, one debris particle and 5 damage to every
         // matching target within 32 pixels (8192) of its box.
         if (this.params[0] == 3) {
            GameCanvas.instance.playMusic(1);
            int[] args = new int[4];

            // args is still all zeros here, so each spark gets frame 0, no extra flags and palette
            // 0; frameTick offsets of 0, -2 and -4 stagger their animations.
            for(int i = 0; i < 3; ++i) {
               Actor spark = new Actor(11, 0, this.owner, (this.posX >> 8) + GameCanvas.random.nextInt() % 16, (this.posY >> 8) + GameCanvas.random.nextInt() % 16, 30, 3, args);
               spark.flags |= 536870912;
               spark.frameTick -= i << 1;
            }

            // The same array is then refilled for one debris particle: frame 1, 5-tick life,
            // random sideways drift and 6 px per tick upward.
            args[0] = 1;
            args[1] = 5;
            args[3] = -1536;
            args[2] = GameCanvas.random.nextInt() % 8 << 8;
            new Actor(22, 8, this.owner, this.posX >> 8, (this.posY >> 8) - 4, 30, 3, args);
            int[] blast = this.getBounds();
            blast[0] -= 8192;
            blast[1] -= 8192;
            blast[2] += 8192;
            blast[3] += 8192;

            for(int i = 0; i < GameCanvas.actorCount; ++i) {
               Actor target;
               // The blast uses the same hostility filter as flight hits but skips the in-range
               // test.
               if ((target = GameCanvas.actors[i]) != null && (target.type & 131072) != 0 && target.health > 0 && ((target.type & 65536) == 0 || (this.flags & 1073741824) == 0) && overlaps(blast, target.getBounds())) {
                  if ((target.type & 327680) == 327680) {
                     this.params[4] = 1;
                     if ((this.flags & 16777216) == 0) {
                        target.flags |= 16777216;
                     } else {
                        target.flags &= -16777217;
                     }
                  }

                  target.damage(5);
               }
            }

            return;
         }

         // Other kinds leave a type 11 impact sprite facing the shot's way, always in range, with
         // palette 1 if it hit a target of that mixed type.
         int[] impact = new int[]{0, this.flags & 16777216 | 536870912, this.params[4] != 0 ? 1 : 0};
         new Actor(11, 2, GameCanvas.worldActor, this.posX >> 8, this.posY >> 8, 30, 3, impact);
         break;
      }
      default:
         break;
      }

   }

   /**
    * Cycles frames 0→1→2→3→0 while active, staying on frame 1 when inactive; each frame lasts its
    * limit plus one tick.
    */
   private void advanceFrame() {
      if (!this.active) {
         this.frameIndex = 1;
      } else {
         ++this.params[3];
         // Frame 0 uses params[0], frame 2 params[2], frames 1 and 3 params[1]: with params[0] =
         // 10 the counter reaches 11 on the 11th tick and frame 1 begins.
         int limit = this.frameIndex == 0 ? this.params[0] : (this.frameIndex == 2 ? this.params[2] : this.params[1]);
         if (this.params[3] > limit) {
            this.params[3] = 0;
            ++this.frameIndex;
            if (this.frameIndex > 3) {
               this.frameIndex = 0;
            }

         }
      }
   }

   /**
    * Vehicle update: position is base plus offset, smoke shows damage, the state picks the motion
    * pattern, and the firing flag spawns a downward shot every tick.
    */
   final void updateVehicle() {
      this.posX = this.params[2] + this.params[4];
      this.posY = this.params[3] + this.params[1];
      // params[0] counts ticks in any state but 0; smoke comes every 4th tick, or every 2nd when
      // health is 3 or less.
      if (this.state != 0 && (this.params[0]++ & (this.health <= 3 ? 1 : 3)) == 0) {
         int[] smoke = new int[]{3, 6, ((this.flags & 16777216) != 0 ? -1 : 1) * (GameCanvas.random.nextInt() & 3) << 8, -(GameCanvas.random.nextInt() & 3) << 8};
         new Actor(22, 8, this.owner, (this.posX >> 8) + ((this.flags & 16777216) != 0 ? -16 : 16), (this.posY >> 8) - 12, 30, 3, smoke);
      }

      // Destruction folds the current offsets into the base (rounded down to a pixel), stops
      // firing, fires the death event once and starts the fly-away state 35.
      if (this.health <= 0) {
         this.flags &= -1073741825;
         this.state = 35;
         this.params[0] = 0;
         this.params[2] += this.params[4] & -256;
         this.params[3] += this.params[1] & -256;
         this.params[1] = 0;
         this.params[4] = 0;
         if (this.params[6] != 0) {
            GameCanvas.handleEvent(this.params[6]);
            this.params[6] = 0;
         }
      }

      if (this.health <= 3) {
         int[] smoke = new int[]{3, 6, 0, -(GameCanvas.random.nextInt() & 3) << 8};
         new Actor(22, 8, this.owner, (this.posX >> 8) + GameCanvas.random.nextInt() % 16, (this.posY >> 8) + GameCanvas.random.nextInt() % 8 - 8, 30, 3, smoke);
      }

      switch(this.state) {
      // State 2 halves both offsets each tick, then after 10 ticks drops their sub-pixel parts,
      // stops and returns to the state in params[5].
      case 2:
         this.params[1] >>= 1;
         this.params[4] >>= 1;
         if (this.params[0] > 10) {
            this.params[1] &= -256;
            this.params[4] &= -256;
            this.velX = 0;
            this.velY = 0;
            this.params[0] = 0;
            this.state = this.params[5];
         }
         break;
      case 4:
         // When the focus actor is within two steps horizontally and params[7] still allows it,
         // two walkers (health 1, launched up 1 px per tick, patrol range 0..9999, waits of 30)
         // are dropped at -24 and +48 pixels, the second facing left, and the vehicle jumps ahead
         // by 3 steps.
         if (Math.abs(GameCanvas.focusActor.posX - this.posX) < Math.abs(this.velX) << 1 && this.params[7] > 0) {
            --this.params[7];
            int[] args = new int[]{0, 9999, 30, 30, 0, 0, 0, 1, 1};
            new Actor(458754, 21, this.owner, (this.posX >> 8) - 24, this.posY >> 8, 18, 1, args);
            args[5] = 1;
            new Actor(458754, 21, this.owner, (this.posX >> 8) + 48, this.posY >> 8, 18, 1, args);
            this.params[2] += this.velX * 3;
         }
         // falls through
      case 31:
         // easeValue is given the previous offset as its base, so the offset accumulates a
         // triangle wave and restarts from 0 every 16 ticks.
         this.params[1] = this.easeValue(this.params[1], this.params[0], 15, 24);
         // After 40 ticks velX grows by 1 px per tick every tick, capped at 6 px per tick; after
         // 80 ticks the vehicle returns to params[5].
         if (this.params[0] > 40) {
            this.velX += 256;
         }

         if (this.params[0] > 80) {
            this.params[0] = 0;
            this.state = this.params[5];
         }

         this.params[2] += this.velX;
         if (this.velX > 1536) {
            this.velX = 1536;
         }

         // For the vehicle the mirror flag follows the sign of velX: set while moving right, and
         // the shot below goes right when it is set.
         if (this.velX > 0) {
            this.flags |= 16777216;
         } else {
            this.flags &= -16777217;
         }
         break;
      case 32:
         this.params[1] = this.easeValue(this.params[1], this.params[0], 31, 160);
         // In state 32 the firing flag toggles on every tick that the offset is above 32 pixels.
         if (this.params[1] > 8192) {
            this.flags ^= 1073741824;
         }
         break;
      case 33:
         // State 33 sweeps on a 192-tick cycle: ticks 0..96 move left at 4 px per tick and 97..191
         // move right; every 4th tick a dust particle is placed on the ground found by scanning
         // down up to 128 pixels.
         if ((this.params[0] & 3) == 0) {
            int groundY = this.posY;
            int tileX = this.posX >> 11;
            int tile = GameCanvas.getTileAttr(tileX, groundY >> 11);

            for(int steps = 0; steps < 128 && !isSolidTile(tile); ++steps) {
               groundY += 256;
               tile = GameCanvas.getTileAttr(tileX, groundY >> 11);
            }

            int dustX = (this.posX >> 8) + GameCanvas.random.nextInt() % 16;
            int[] dust = new int[]{3, 10, ((this.flags & 16777216) != 0 ? -1 : 1) * (GameCanvas.random.nextInt() & 3) << 8, 0};
            new Actor(22, 8, this.owner, dustX, groundY >> 8, 30, 3, dust);
         }

         if (this.params[0] <= 96) {
            this.flags &= -16777217;
            this.velX = -1024;
            // During the second half of each sweep the vehicle bobs; in the first half it holds
            // level and toggles firing every tick until tick 45 (or 141), then stops firing.
            if (this.params[0] > 48) {
               this.params[1] = -this.easeValue(-this.params[1], this.params[0] - 48, 31, 160);
            } else {
               this.params[1] = 0;
               if (this.params[0] < 45) {
                  this.flags ^= 1073741824;
               } else {
                  this.flags &= -1073741825;
               }
            }
         } else {
            this.flags |= 16777216;
            this.velX = 1024;
            if (this.params[0] > 144) {
               this.params[1] = -this.easeValue(-this.params[1], this.params[0] - 144, 31, 160);
            } else {
               this.params[1] = 0;
               if (this.params[0] < 141) {
                  this.flags ^= 1073741824;
               } else {
                  this.flags &= -1073741825;
               }
            }

            if (this.params[0] > 191) {
               this.params[0] = 0;
            }
         }

         this.params[2] += this.velX;
         break;
      case 35:
         this.params[1] = this.easeValue(this.params[1], this.params[0], 15, 24);
         if (this.params[0] > 100) {
            this.posY = -100;
            this.state = 0;
         }

         this.velX += 256;
         if (this.velX > 2048) {
            this.velX = 2048;
         }

         // Fly-away climb: starting from rest velY goes 0, -16, -40 and so on, growing until
         // capped at -2048, while velX grows to 8 px per tick.
         this.velY -= (-this.velY >> 1) + 16;
         if (this.velY < -2048) {
            this.velY = -2048;
         }

         this.params[2] += this.velX;
         this.params[3] += this.velY;
         break;
      default:
         this.params[1] = this.easeValue(this.params[1], this.params[0], 15, 24);
      }

      // Fires every tick the firing flag is set: a hostile kind-4 shot 22 pixels ahead, falling at
      // 8 px per tick and moving 8 px per tick in state 33 or 16 px otherwise.
      if ((this.flags & 1073741824) != 0) {
         int[] shot = new int[]{1, 4, ((this.flags & 16777216) == 0 ? -1024 : 1024) << (this.state == 33 ? 1 : 2), 2048, 0, 0};
         new Actor(15, 6, this.owner, (this.posX >> 8) + ((this.flags & 16777216) == 0 ? -22 : 22), this.posY >> 8, 31, 3, shot);
      }

   }

   /**
    * Barrier: pushes the focus actor and every in-range type-65536 actor that overlaps it 4 pixels
    * away per tick and zeroes their horizontal speed.
    */
   private void pushPlayer() {
      int[] box = this.getBounds();
      if (overlaps(box, GameCanvas.focusActor.getBounds())) {
         // Each is pushed left when it stands left of the barrier's left edge, right otherwise.
         GameCanvas.focusActor.posX += box[0] > GameCanvas.focusActor.posX ? -1024 : 1024;
         GameCanvas.focusActor.velX = 0;
      }

      for(int i = 0; i < GameCanvas.actorCount; ++i) {
         Actor other;
         if ((other = GameCanvas.actors[i]) != null && (other.type & 65536) != 0 && other.hasFlag(0) && overlaps(box, other.getBounds())) {
            other.posX += box[0] > other.posX ? -1024 : 1024;
            other.velX = 0;
         }
      }

   }

   /**
    * Transport: shows frame 0 when unusable and 1 when usable; the focus actor uses it from a box
    * narrowed 7 pixels on each side.
    */
   private void updateTransport() {
      this.setFrame(0);
      if (!this.active) {
         return;
      }

      this.setFrame(1);
      int[] playerBox = GameCanvas.focusActor.getBounds();
      int[] box = this.getBounds();
      box[0] += 1792;
      box[2] -= 1792;
      if (!overlaps(playerBox, box)) {
         return;
      }

      // Once the focus actor has held animation 16 for more than 2 ticks (counted in its
      // params[4]), it is moved to the destination and the camera placed so it appears at screen
      // pixel (64, 80).
      if (GameCanvas.focusActor.animIndex == 16 && GameCanvas.focusActor.params[4] > 2) {
         Actor partner = GameCanvas.focusActor == GameCanvas.xiiiActor ? GameCanvas.jonesActor : GameCanvas.xiiiActor;
         GameCanvas.focusActor.posX = this.params[0];
         GameCanvas.focusActor.posY = this.params[1];
         GameCanvas.worldActor.posX = -this.params[0] + 16384;
         GameCanvas.worldActor.posY = -this.params[1] + 20480;
         // The partner is moved too when the partner is active and has params[5] == 2049.
         if (GameCanvas.jonesActive && partner.params[5] == 2049) {
            partner.posX = this.params[0];
            partner.posY = this.params[1];
         }

         GameCanvas.focusActor.setFrame(0);
         GameCanvas.focusActor.state = 0;
         return;
      }

      // Key mask 0x2002 starts the transfer: the focus actor is centred if more than 8 pixels off,
      // set upright and put in state 11 with animation 16, which updatePlayer counts.
      if (GameCanvas.focusActor.health > 0 && (GameCanvas.keyEvents & 0x2002) != 0 && GameCanvas.focusActor.animIndex != 16) {
         if (Math.abs(GameCanvas.focusActor.posX - this.posX) >> 8 > 8) {
            GameCanvas.focusActor.posX = this.posX;
         }

         GameCanvas.focusActor.stateFlags &= -2;
         GameCanvas.focusActor.params[4] = 0;
         GameCanvas.focusActor.setFrame(16);
         GameCanvas.focusActor.state = 11;
      }
   }

   /**
    * Pickup: falls, waits to be touched by the focus actor, then rises and fades before removal;
    * it does nothing while jonesActor is the focus.
    */
   final void updateItem() {
      if (GameCanvas.focusActor == GameCanvas.jonesActor) {
         return;
      } else {
         switch(this.state) {
         case 31:
            if (this.updateFalling()) {
               return;
            } else {
               int[] box = this.getBounds();
               int[] playerBox;
               (playerBox = GameCanvas.focusActor.getBounds())[0] = GameCanvas.focusActor.posX - 1024;
               playerBox[2] = GameCanvas.focusActor.posX + 1024;
               if (overlaps(box, playerBox)) {
                  GameCanvas.hudState = 0;
                  GameCanvas.instance.playMusic(0);
                  this.state = 32;
                  // extra chooses the reward: 1..3 enable a weapon slot, add ammo and select it;
                  // 4..6 add the same ammo only; 7 heals 2 up to 5 (health 4 becomes 5); 8 fills
                  // health; 9 adds a life.
                  switch(this.extra) {
                  case 1:
                     GameCanvas.slotActive[1] = true;
                     GameCanvas.ammo[1] += 32;
                     GameCanvas.weapon = 1;
                     break;
                  case 2:
                     GameCanvas.slotActive[2] = true;
                     GameCanvas.ammo[2] += 6;
                     GameCanvas.weapon = 2;
                     break;
                  case 3:
                     GameCanvas.slotActive[3] = true;
                     GameCanvas.ammo[3] += 3;
                     GameCanvas.weapon = 3;
                     break;
                  case 4:
                     GameCanvas.ammo[1] += 32;
                     break;
                  case 5:
                     GameCanvas.ammo[2] += 6;
                     break;
                  case 6:
                     GameCanvas.ammo[3] += 3;
                     break;
                  case 7:
                     GameCanvas.focusActor.health += 2;
                     if (GameCanvas.focusActor.health > 5) {
                        GameCanvas.focusActor.health = 5;
                     }
                     break;
                  case 8:
                     GameCanvas.focusActor.health = 5;
                     break;
                  case 9:
                     ++GameCanvas.lives;
                  }
               }

               // Once landed the item stays in range whether or not it was picked up.
               this.flags |= 536870912;
               return;
            }
         // The rise moves 3 pixels up per tick and lasts 11 ticks: health counts 0..10 and the
         // post-increment test first passes at 10.
         case 32:
            this.setFrame(this.extra);
            this.posY -= 768;
            if (this.health++ > 9) {
               this.state = 33;
               this.health = 0;
               return;
            }
            break;
         // The fade lasts 10 ticks before removal.
         case 33:
            if (this.health++ > 8) {
               GameCanvas.removeActor(this);
            }
            break;
         default:
            break;
         }

      }
   }

   /**
    * Hazard: optionally blinks on and off, and while on hurts the focus actor and knocks back
    * enemies that touch it.
    */
   private void updateHazard() {
      // With params[1] set, health counts ticks and the hazard toggles when it passes 30, so each
      // phase lasts 31 ticks.
      if (this.params[1] != 0) {
         ++this.health;
         if (!this.active) {
            if (this.health > 30) {
               this.active = true;
               this.health = 0;
               this.setFrame(0);
            }
         } else if (this.health > 30) {
            this.active = false;
            this.health = 0;
            this.setFrame(1);
         }
      } else if (!this.active) {
         this.setFrame(1);
      } else {
         this.setFrame(0);
      }

      // Contact is tested only while it is in range and active, gameState is not 18, and the focus
      // actor is alive.
      if (this.hasFlag(0) && this.active && GameCanvas.gameState != 18 && GameCanvas.focusActor.health > 0) {
         int[] box = this.getBounds();
         int[] playerBox = GameCanvas.focusActor.getBounds();
         // The damaging strip is 4 pixels wide, starting 8 pixels right of the box's left edge,
         // with its top lowered 4 pixels.
         box[0] += 2048;
         box[2] = box[0] + 1024;
         box[1] += 1024;
         // The focus actor's box is narrowed to 4 pixels either side of its x, and lowered 8
         // pixels at the top in animation 5.
         playerBox[0] = GameCanvas.focusActor.posX - 1024;
         playerBox[2] = GameCanvas.focusActor.posX + 1024;
         if (GameCanvas.focusActor.animIndex == 5) {
            playerBox[1] += 2048;
         }

         // Contact deals 1, makes the focus actor airborne with animation 9, and places it 8
         // pixels left of the hazard when facing right or 24 pixels right when facing left, moving
         // up at 6 px per tick.
         if (overlaps(box, playerBox)) {
            GameCanvas.focusActor.damage(1);
            GameCanvas.focusActor.stateFlags |= 16;
            GameCanvas.focusActor.stateFlags &= -2;
            GameCanvas.focusActor.setFrame(9);
            GameCanvas.focusActor.state = 0;
            if ((GameCanvas.focusActor.flags & 16777216) == 0) {
               GameCanvas.focusActor.posX = this.posX - 2048;
            } else {
               GameCanvas.focusActor.posX = this.posX + 6144;
            }

            GameCanvas.focusActor.velY = -1536;
         }

         // Live, in-range type-65536 actors touching the strip, with their own box narrowed 4
         // pixels on each side, are knocked airborne into state 26 at 6 px per tick away.
         for(int i = 0; i < GameCanvas.actorCount; ++i) {
            Actor other;
            if ((other = GameCanvas.actors[i]) != null && (other.type & 65536) != 0 && other.health > 0 && other.hasFlag(0)) {
               int[] otherBox = other.getBounds();
               otherBox[0] += 1024;
               otherBox[2] -= 1024;
               if (overlaps(box, otherBox)) {
                  other.stateFlags |= 16;
                  other.setFrame(5);
                  other.state = 26;
                  other.velX = (box[0] > other.posX ? -6 : 6) << 8;
                  other.velY = -1024;
               }
            }
         }
      }
   }

   /**
    * Breakable block: counts load in health and breaks once it exceeds the threshold stored in
    * velX.
    */
   private void updateBlock() {
      switch(this.state) {
      case 0: {
         int[] box = this.getBounds();
         int[] playerBox = GameCanvas.focusActor.getBounds();
         // The contact area is a strip 1 pixel tall along the block's bottom, 2 pixels either side
         // of its x, matched against the focus actor's box narrowed to 4 pixels either side.
         box[0] = this.posX - 512;
         box[1] = box[3] - 256;
         box[2] = this.posX + 512;
         playerBox[0] = GameCanvas.focusActor.posX - 1024;
         playerBox[2] = GameCanvas.focusActor.posX + 1024;
         boolean playerOnTop = overlaps(box, playerBox);
         // States 9 and 10 do not count as standing on the block.
         if (GameCanvas.focusActor.state == 10 || GameCanvas.focusActor.state == 9) {
            playerOnTop = false;
         }

         // Once loaded, the count keeps rising by 1 every tick even after everything leaves; the
         // player adds 1 more per tick and each overlapping type-65536 actor 1 more. With
         // threshold 20 and the player alone, it reads 1, 3, 5, ... and breaks on tick 11 at 21.
         if (this.health > 0) {
            this.flags |= 536870912;
            this.flags &= -134217729;
            this.active = true;
            ++this.health;
         }

         if (playerOnTop) {
            ++this.health;
         }

         // velX holds the load this block takes before it breaks
         if (this.health > this.velX) {
            // Breaking switches to sheet 0, plays sound 1 and spawns debris; state 11 removes the
            // block when that animation ends.
            this.sheet = SpriteSheet.getInstance(0);
            this.setFrame(0);
            this.state = 11;
            GameCanvas.instance.playMusic(1);
            int[] debris = new int[]{1, 5, GameCanvas.random.nextInt() % 8 << 8, -1536};
            new Actor(22, 8, this.owner, this.posX >> 8, (this.posY >> 8) - 4, 30, 3, debris);
            // A player still on top is thrown off and takes 1000, which passes receiveHit's
            // invulnerability; params[2] = 100 gives the death fall up to 100 ticks.
            if (playerOnTop && GameCanvas.focusActor.state != 17) {
               GameCanvas.focusActor.velX = GameCanvas.focusActor.posX > this.posX ? 1536 : -1536;
               GameCanvas.focusActor.velY = -2048;
               GameCanvas.focusActor.params[2] = 100;
               GameCanvas.focusActor.damage(1000);
               GameCanvas.focusActor.setFrame(10);
               GameCanvas.focusActor.state = 17;
            }
         }

         // Other actors on the block when it breaks are killed and set to state 26.
         for(int i = 0; i < GameCanvas.actorCount; ++i) {
            Actor other;
            if ((other = GameCanvas.actors[i]) != null && (other.type & 65536) != 0) {
               boolean onTop;
               if (onTop = overlaps(box, other.getBounds())) {
                  ++this.health;
               }

               if (this.health > this.velX && onTop) {
                  other.health = 0;
                  other.state = 26;
               }
            }
         }

         return;
      }
      case 11:
         this.flags |= 536870912;
         if (this.isAnimFinished()) {
            GameCanvas.removeActor(this);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Player update: shared per-tick bookkeeping, then dispatch on state.
    */
   final void updatePlayer() {
      this.flags |= 536870912;
      // A contact from attackNearby while moving vertically drops the player into the airborne
      // state 0; climbing states 9, 14 and 15 and partner mode 6 are excluded.
      if (this.state != 14 && this.state != 15 && this.state != 9 && (this.params[5] & 15) != 6 && this.attackNearby(0) && this.velY != 0) {
         this.stateFlags |= 16;
         this.stateFlags &= -2;
         this.state = 0;
      }

      // params[1] and params[0] count down to 0 each tick; params[0] is receiveHit's
      // invulnerability.
      --this.params[1];
      if (this.params[1] < 0) {
         this.params[1] = 0;
      }

      --this.params[0];
      if (this.params[0] < 0) {
         this.params[0] = 0;
      }

      GameCanvas.timerPaused = true;
      // posY >> 12 is a 16-pixel row; more than 3 rows below mapHeight is a fatal fall.
      if (this.state != 17 && (this.posY >> 12) - 3 >= GameCanvas.mapHeight) {
         this.health = 0;
         this.setFrame(10);
         this.state = 17;
      }

      // Key event 2048 cycles weapons, only for xiiiActor.
      if (this == GameCanvas.xiiiActor && (GameCanvas.keyEvents & 2048) != 0) {
         this.switchWeapon(1);
      }

      // State 0 stands or falls (player input if params[5] is 0, partner AI otherwise), 2 walks, 4
      // fires, 9 climbs onto a ledge, 10 jumps, 11 plays a one-shot animation, 14 climbs, 15 steps
      // onto a climb, 17 dies.
      switch(this.state) {
      case 0:
         if (this.params[5] == 0) {
            this.updateGround();
            return;
         }

         this.updateRoam();
         return;
      case 2:
         this.updateWalk();
         return;
      case 4:
         this.updateWeapon();
         return;
      case 9:
         GameCanvas.cameraOffsetY = 4096;
         if (!this.isAnimFinished()) {
            return;
         }

         // After the climb animation the player moves 12 pixels left or 9 right, centres on its
         // 8-pixel tile (& -2048 then + 1024) and rises 32 pixels; a ceiling two tiles up makes it
         // crouch.
         this.posX += (this.flags & 16777216) != 0 ? -3072 : 2304;
         this.posX &= -2048;
         this.posX += 1024;
         this.posY -= 8192;
         int above;
         if ((above = GameCanvas.getTileAttr(this.posX >> 11, (this.posY >> 11) - 2)) != -1 && !isSolidTile(above)) {
            this.setFrame(0);
         } else {
            this.stateFlags |= 1;
            this.setFrame(3);
         }

         this.state = 0;
         return;
      case 10:
         if (this.params[5] == 0) {
            this.updateJump();
            return;
         }
         break;
      case 11:
         if (this.animIndex != 16) {
            this.applyGravity();
            if (this.isAnimFinished()) {
               this.state = 0;
               return;
            }
            break;
         }

         // In animation 16 state 11 just counts ticks in params[4], which updateTransport reads.
         ++this.params[4];
         return;
      case 14:
         if (this.params[5] == 0) {
            this.updateLadder();
            return;
         }
         break;
      case 15:
         if (!this.isAnimFinished()) {
            return;
         }

         // After that animation the player moves 28 pixels down and enters frozen climbing state
         // 14 with animation 13.
         this.posY += 7168;
         this.setFrame(13);
         this.flags |= 134217728;
         this.state = 14;
         return;
      // The death fall keeps params[2] counting down while airborne above the map bottom; on
      // landing or falling out it becomes -1 with animation 10, and the next tick unfreezes and
      // calls handleDeath.
      case 17:
         if (this.params[2] > 0) {
            --this.params[2];
            this.stateFlags |= 16;
            this.applyGravity();
            if ((this.stateFlags & 16) != 0 && (this.posY >> 12) - 3 <= GameCanvas.mapHeight) {
               break;
            }

            this.params[2] = -1;
            this.setFrame(10);
            return;
         }

         if (this.params[2] < 0) {
            this.flags &= -134217729;
         }

         GameCanvas.handleDeath();
         this.velX = 0;
         this.velY = 0;
      }

   }

   /**
    * Walker AI: keeps patrol limits off ledges, then runs its state.
    */
   private void updateWalker() {
      // While patrolling at speed 256 (or without params[11]), a walker that has started to fall
      // steps back one step and moves the limit it was heading for to that spot, so it turns there
      // next time.
      if (this.updateFalling() && (this.params[11] == 0 || this.params[8] == 256) && this.state == 18) {
         if (this.params[6] == 1) {
            this.posX -= this.params[8];
            this.params[1] = this.posX >> 8;
         } else if (this.params[6] == 3) {
            this.posX += this.params[8];
            this.params[0] = this.posX >> 8;
         }
      }

      // A fast-patrolling walker with params[11] set has its limits recentred to 256 pixels either
      // side of it each tick.
      if (this.params[8] == 768 && this.params[11] != 0) {
         this.params[0] = (this.posX >> 8) - 256;
         this.params[1] = (this.posX >> 8) + 256;
      }

      switch(this.state) {
      // State 1 is a stationary shooter: after firing animation 3 has lasted params[2] ticks it
      // drops to the low stance, and after params[3] ticks of waiting it fires again if it sees
      // the player.
      case 1:
         if (this.animIndex == 5) {
            this.setFrame(0);
         }

         if (this.animIndex == 3) {
            if (++this.params[5] > this.params[2]) {
               this.stateFlags |= 1;
               this.setFrame(10);
               this.params[5] = 0;
            }

            return;
         }

         if (++this.params[5] > this.params[3] && this.canSeePlayer(this.posY - 4096)) {
            this.params[5] = 0;
            this.setFrame(3);
            this.stateFlags &= -2;
            this.updateShooting();
         }
         break;
      // State 11 recovery ends when the stagger animation finishes, dropping the always-in-range
      // flag.
      case 11:
         if (!this.isAnimFinished()) {
            break;
         }

         this.flags &= -536870913;
         this.beginAttack();
         break;
      case 18:
         this.updatePatrol();
         break;
      // Alert state 19 counts params[5] up by 1 while the player is visible at either height and
      // down by 2 otherwise; 15 or more attacks, 0 or less returns to patrol.
      case 19:
         if ((this.stateFlags & 1) != 0) {
            this.setFrame(10);
         } else {
            this.setFrame(0);
         }

         if (!this.canSeePlayer(this.posY - 4096) && !this.canSeePlayer(this.posY - 2048)) {
            this.params[5] -= 2;
         } else {
            ++this.params[5];
         }

         // When attacking, one time in four bits 1 and 4 are both set (value 5), forcing the
         // low-stance attack; otherwise both are cleared.
         if (this.params[5] >= 15) {
            if ((GameCanvas.random.nextInt() & 3) > 2) {
               this.stateFlags |= 5;
            } else {
               this.stateFlags &= -6;
            }

            this.beginAttack();
            break;
         }

         if (this.params[5] <= 0) {
            this.stateFlags &= -6;
            this.state = 18;
         }
         break;
      case 20:
         this.updateShooting();
         break;
      // Knock-back: speed keeps 3/4 each tick (1536 becomes 1152, then 864), gravity adds 2 px per
      // tick to a cap of 8.
      case 26:
         this.setFrame(5);
         this.posX += this.velX;
         this.velX = this.velX * 3 / 4;
         this.posY += this.velY;
         this.velY += 512;
         if (this.velY > 2048) {
            this.velY = 2048;
         }

         int hit;
         // Landing (collideWall bit 8) either starts the death state 30 for a dead walker or a
         // counter-attack.
         if (((hit = this.collideWall()) & 8) != 0) {
            if (this.health <= 0) {
               this.flags &= -134217729;
               this.setFrame(6);
               this.state = 30;
               return;
            }

            this.beginAttack();
            return;
         }

         // Hitting a wall while pushed right makes it face right; pushed left makes it face left.
         if ((hit & 1) != 0) {
            this.flags &= -16777217;
            return;
         }

         if ((hit & 2) != 0) {
            this.flags |= 16777216;
         }

         return;
      // Death state 30 ends its always-in-range flag once the animation finishes; updateAndDraw
      // removes it.
      case 30:
         if (this.isAnimFinished()) {
            this.flags &= -536870913;
         }

         return;
      default:
         break;
      }

      // Airborne walkers show animation 7 over whatever the state chose.
      if ((this.stateFlags & 16) != 0) {
         this.setFrame(7);
      }

   }

   /**
    * Trigger zone: fires once when the tested character's box enters the zone, then re-arms only
    * after that box is at least 16 pixels outside it.
    */
   private void updateZone() {
      if (this.active && GameCanvas.gameState != 18 && GameCanvas.focusActor.health > 0) {
         int[] box;
         // When the focus actor's params[5] has bit 256, the other character's box is tested
         // instead.
         if ((GameCanvas.focusActor.params[5] & 256) != 0) {
            if (GameCanvas.focusActor == GameCanvas.xiiiActor) {
               box = GameCanvas.jonesActor.getBounds();
            } else {
               box = GameCanvas.xiiiActor.getBounds();
            }
         } else {
            box = GameCanvas.focusActor.getBounds();
         }

         int right = this.params[0];
         int bottom = this.params[1];
         if (this.params[5] != 0) {
            // already triggered: wait until the player leaves the zone with some margin
            if (box[0] > right + 4096 || box[2] < this.posX - 4096 || box[1] > bottom + 4096 || box[3] < this.posY - 4096) {
               this.params[5] = 0;
               return;
            }
         } else if (box[0] > right || box[2] < this.posX || box[1] > bottom || box[3] < this.posY) {
            return;
         }

         // A zone that fired and is still occupied does nothing more.
         if (this.params[5] != 0) {
            return;
         }

         this.params[5] = 1;
         // Mode 1 fires event params[2] and shows message params[3] - 1 if positive; mode 2 sets
         // the start position to (params[2], params[3]) with the focus actor's facing and whether
         // the partner is in follow mode 2049.
         switch(this.state) {
         case 1:
            GameCanvas.handleEvent(this.params[2]);
            if (this.params[3] > 0) {
               GameCanvas.showMessage(this.params[3] - 1);
            }
            break;
         case 2:
            GameCanvas.setStartPosition(this.params[2], this.params[3], (GameCanvas.focusActor.flags & 16777216) != 0, (GameCanvas.focusActor == GameCanvas.xiiiActor ? GameCanvas.jonesActor.params[5] : GameCanvas.xiiiActor.params[5]) == 2049);
            break;
         default:
            break;
         }

         if (this.params[4] != 0) {
            GameCanvas.removeActor(this);
         }

         return;
      }

      // A disarmed zone, or one met while gameState is 18 or the focus actor is dead, clears its
      // latch.
      this.params[5] = 0;
   }

   /**
    * Floor test: codes 241, 255 and 248 are solid; any other code is solid when, after clearing
    * bits 4..7 (mask -241), it equals 8, so 8 and 24 are solid and 254, 0 and -1 are not.
    */
   static final boolean isSolidTile(int tile) {
      if (tile == 241) {
         return true;
      } else if (tile == 255) {
         return true;
      } else if (tile == 248) {
         return true;
      } else if ((tile &= -241) == 0) {
         return false;
      } else {
         return tile == 8;
      }
   }

   /**
    * Wall test: like isSolidTile, except 255 is not a wall and the value -1 is, so 255 can be
    * stood on but walked through sideways.
    */
   static final boolean isWallTile(int tile) {
      if (tile == 241) {
         return true;
      } else if (tile == 248) {
         return true;
      } else if ((tile & -241) == 0) {
         return false;
      } else if ((tile & -241) == 8) {
         return true;
      } else {
         return tile == -1;
      }
   }

   /**
    * Tests for a grabbable edge at tile (tileX, tileY) on the side the actor faces; the second
    * pattern also moves the actor one tile toward the wall.
    */
   private boolean checkSideBlock(int tileX, int tileY) {
      int center = GameCanvas.getTileAttr(tileX, tileY);
      int left = GameCanvas.getTileAttr(tileX - 1, tileY);
      int right = GameCanvas.getTileAttr(tileX + 1, tileY);
      int above = GameCanvas.getTileAttr(tileX, tileY - 1);
      if ((this.flags & 16777216) != 0) {
         // Facing left, a 254 or 255 tile to the right rules the grab out; the mirrored case
         // checks the left.
         if (right == 254 || right == 255) {
            return false;
         }

         // A wall tile with free tiles beside it and above it is a ledge.
         if (isWallTile(center) && !isWallTile(right) && !isWallTile(above)) {
            return true;
         }

         int aboveLeft = GameCanvas.getTileAttr(tileX - 1, tileY - 1);
         // Otherwise a wall one tile further, with free tiles at the current column and above that
         // wall, is a ledge one tile over, so the actor shifts 8 pixels (2048).
         if (isWallTile(left) && !isWallTile(center) && !isWallTile(aboveLeft)) {
            this.posX -= 2048;
            return true;
         }
      } else {
         if (left == 254 || left == 255) {
            return false;
         }

         if (isWallTile(center) && !isWallTile(left) && !isWallTile(above)) {
            return true;
         }

         int aboveRight = GameCanvas.getTileAttr(tileX + 1, tileY - 1);
         if (isWallTile(right) && !isWallTile(center) && !isWallTile(aboveRight)) {
            this.posX += 2048;
            return true;
         }
      }

      return false;
   }

   /**
    * Player gravity step: returns false only when standing on floor; in the air it returns true
    * every tick, including the landing tick.
    */
   private boolean applyGravity() {
      if ((this.stateFlags & 16) == 0) {
         this.posX += this.velX;
         // params[3] records the last grounded y, from which fall height and ledge grabs are
         // measured.
         this.params[3] = this.posY;
         int left = GameCanvas.getTileAttrAt((this.posX >> 8) - 1, (this.posY >> 8) + 1);
         int right = GameCanvas.getTileAttrAt(this.posX >> 8, (this.posY >> 8) + 1);
         // Either pixel below the feet being solid counts as floor; standing there ends a one-shot
         // state 11 in animation 8 or when its animation has finished.
         if (isSolidTile(left) || isSolidTile(right)) {
            if (this.state == 11 && (this.animIndex == 8 || this.isAnimFinished())) {
               this.state = 0;
            }

            this.raiseOutOfFloor();
            return false;
         } else {
            this.stateFlags |= 16;
            this.stateFlags &= -2;
            this.setFrame(8);
            return true;
         }
      } else {
         // Gravity adds 3 px per tick each tick, capped at 15 px per tick.
         this.velY += 768;
         if (this.velY > 3840) {
            this.velY = 3840;
         }

         this.posY += this.velY;
         // Above 8 px per tick, a solid point 8 pixels above the feet pulls the actor back up 7
         // pixels before raiseOutOfFloor runs.
         if (this.velY > 2048) {
            int left = GameCanvas.getTileAttrAt((this.posX >> 8) - 1, (this.posY >> 8) - 8);
            int right = GameCanvas.getTileAttrAt(this.posX >> 8, (this.posY >> 8) - 8);
            if (isSolidTile(left) || isSolidTile(right)) {
               this.posY -= 1792;
            }
         }

         // Landing clears airborne and the freeze; a stomp marked by params[3] == -1 plays landing
         // animation 12 in state 11.
         if (this.raiseOutOfFloor() > 0) {
            this.velY = 0;
            if ((this.stateFlags & 16) != 0) {
               this.stateFlags &= -17;
               this.flags &= -134217729;
               if (this.params[3] == -1) {
                  this.setFrame(12);
                  this.state = 11;
               }

               return true;
            }
         }

         // Horizontal air movement is applied only above the map bottom; the actor is pushed back
         // a pixel at a time while the tile 7 pixels ahead of its facing is a wall, losing its
         // horizontal speed.
         if (this.velX != 0 && this.posY >> 8 < GameCanvas.mapHeight * 16) {
            this.posX += this.velX;
            int edge = (this.flags & 16777216) != 0 ? -7 : 7;
            int step = this.velX > 0 ? -256 : 256;
            int tileY = this.posY >> 11;

            while(isWallTile(GameCanvas.getTileAttr((this.posX >> 8) + edge >> 3, tileY))) {
               this.posX += step;
               this.velX = 0;
            }
         }

         // try to grab a ledge while falling
         if (this.posY - this.params[3] < 20480 && this.frameIndex < 4) {
            // Grabbing is tried only within 80 pixels (20480) of the fall start and in the first 4
            // frames; the position is snapped to the tile grid for the test and restored when
            // neither row is a ledge.
            int savedX = this.posX;
            int savedY = this.posY;
            this.posX += (this.flags & 16777216) != 0 ? -1024 : 1024;
            this.posX &= -2048;
            this.posY &= -2048;
            this.posY -= 256;
            // Rows two and one tile above the snapped feet are tested; if only the upper row is a
            // ledge, the actor is lowered one more tile.
            boolean upper = this.checkSideBlock(this.posX >> 11, (this.posY >> 11) - 2);
            boolean lower = this.checkSideBlock(this.posX >> 11, (this.posY >> 11) - 1);
            if (!upper && !lower) {
               this.posX = savedX;
               this.posY = savedY;
            } else {
               if (!lower) {
                  this.posY -= 2048;
               }

               this.setFrame(8);
               this.state = 0;
               // A grab places the actor 13 pixels right when facing left or 5 pixels left
               // otherwise, 16 pixels lower, and resets the fall start.
               this.posX += (this.flags & 16777216) != 0 ? 3328 : -1280;
               this.posY += 4096;
               this.params[3] = this.posY;
            }
         }

         // After falling 16 pixels a contact from attackNearby(-1) marks params[3] = -1 for the
         // stomp landing.
         if (this.posY - this.params[3] >= 4096 && this.attackNearby(-1)) {
            this.params[3] = -1;
         }

         return true;
      }
   }

   /**
    * Gravity for walkers, soldiers and items: returns true while falling and false once grounded.
    */
   private boolean updateFalling() {
      int left;
      int right;
      if ((this.stateFlags & 16) == 0) {
         left = GameCanvas.getTileAttrAt((this.posX >> 8) - 1, (this.posY >> 8) + 1);
         right = GameCanvas.getTileAttrAt(this.posX >> 8, (this.posY >> 8) + 1);
         // Both pixels under the feet must be solid to stay grounded, unlike applyGravity, which
         // needs only one.
         if (isSolidTile(left) && isSolidTile(right)) {
            return false;
         }

         this.stateFlags |= 16;
      } else {
         // Gravity here is 0.5 px per tick each tick (128), capped at 15 px per tick.
         this.velY += 128;
         if (this.velY > 3840) {
            this.velY = 3840;
         }

         this.posY += this.velY;
         if (this.velY > 2048) {
            left = GameCanvas.getTileAttrAt((this.posX >> 8) - 1, (this.posY >> 8) - 8);
            right = GameCanvas.getTileAttrAt(this.posX >> 8, (this.posY >> 8) - 8);
            if (isSolidTile(left) || isSolidTile(right)) {
               this.posY -= 1792;
            }
         }

         // Landing is detected by raiseOutOfFloor lifting the actor at least one pixel.
         if (this.raiseOutOfFloor() > 0) {
            this.stateFlags &= -17;
            return false;
         }
      }

      return true;
   }

   /**
    * Walker firing: fires on each frame event, and at the end of the animation either fires again,
    * turns to find the player, or goes back to alert.
    */
   private void updateShooting() {
      // The shot is hostile kind 5 at 4 px per tick, from 18 pixels ahead and 20 pixels up, facing
      // as the walker does.
      if (this.getFrameEvent() != 255 && this.hasFlag(2)) {
         int[] shot = new int[]{1, 5, (this.flags & 16777216) != 0 ? -1024 : 1024, 0, 0, this.flags & 16777216};
         new Actor(15, 6, this.owner, (this.posX >> 8) + ((this.flags & 16777216) != 0 ? -18 : 18), (this.posY >> 8) - 20, 31, 3, shot);
      }

      if (!this.isAnimFinished()) {
         return;
      }

      if (this.hasFlag(2)) {
         int[] playerBox = GameCanvas.focusActor.getBounds();
         int turns = 0;

         // If the player is not visible at either height the walker turns around, at most twice; a
         // visible player whose box top is above posY - 18 pixels gets another volley, otherwise
         // firing stops.
         while(turns < 2) {
            if (!GameCanvas.focusActor.isPathClear(this.posX, this.posY - 4096, (this.flags & 16777216) != 0) && !GameCanvas.focusActor.isPathClear(this.posX, this.posY - 2048, (this.flags & 16777216) != 0)) {
               this.flags ^= 16777216;
               ++turns;
               continue;
            }

            if (playerBox[1] > this.posY - 4608) {
               break;
            }

            this.setFrame(3);
            this.frameIndex = 0;
            this.frameTick = 0;
            return;
         }
      }

      // Walkers outside state 1 return to alert state 19 with a counter of twice the chapter
      // number and resume patrol in phase 3 when facing left or 1 when facing right.
      if (this.state != 1) {
         this.params[5] = GameCanvas.chapter << 1;
         this.state = 19;
         this.params[6] = (this.flags & 16777216) != 0 ? 3 : 1;
      }
   }

   /**
    * Player and partner firing; uses the global weapon and ammo arrays.
    */
   private void updateWeapon() {
      // With no ammo the weapon is cycled; if that lands on weapon 0 it cycles back the other way.
      // Negative ammo is never decremented, so it never runs out.
      if (GameCanvas.ammo[GameCanvas.weapon] == 0) {
         this.switchWeapon(1);
         if (GameCanvas.weapon == 0) {
            this.switchWeapon(-1);
         }

         return;
      }

      // Weapons 2 and 3 allow one live shot of their kind at a time; firing is refused while one
      // exists.
      if (GameCanvas.weapon == 3 || GameCanvas.weapon == 2) {
         for(int i = 0; i < GameCanvas.actorCount; ++i) {
            Actor other;
            if ((other = GameCanvas.actors[i]) != null && other.type == 15 && other.params[0] == GameCanvas.weapon) {
               this.state = 0;
               return;
            }
         }
      }

      if ((this.stateFlags & 1) != 0) {
         this.setFrame(4);
      } else {
         this.setFrame(2);
      }

      // The shot leaves on the first tick of the firing animation; the low stance uses animation 4
      // and its muzzle offsets.
      if (this.frameIndex == 0 && this.frameTick == 0) {
         if (GameCanvas.ammo[GameCanvas.weapon] > 0) {
            GameCanvas.ammo[GameCanvas.weapon]--;
         }

         this.spawnProjectile(GameCanvas.weapon, 0, 2048, (this.stateFlags & 1) != 0);
         if (GameCanvas.focusActor == this) {
            GameCanvas.stats[0]++;
         }
      }

      if (!this.isAnimFinished()) {
         return;
      }

      this.state = 0;
   }

   /**
    * Player jump: lands on climbable tiles, grabs ledges on frame events, follows the jump arc
    * from frame events, and stops against walls.
    */
   private void updateJump() {
      int centerX;
      // Tile 254 under the snapped centre ends the jump in climbing state 14, shifted half a tile
      // toward a neighbouring 254 tile.
      if (GameCanvas.getTileAttr((centerX = (this.posX & -2048) + 1024) >> 11, this.posY >> 11) == 254) {
         int left = GameCanvas.getTileAttr((centerX >> 11) - 1, this.posY >> 11);
         int right = GameCanvas.getTileAttr((centerX >> 11) + 1, this.posY >> 11);
         if (left == 254) {
            centerX -= 1024;
         } else if (right == 254) {
            centerX += 1024;
         }

         this.posX = centerX;
         this.setFrame(13);
         this.flags |= 134217728;
         this.state = 14;
         this.stateFlags &= -17;
         return;
      }

      if (this.getFrameEvent() != 255) {
         this.posX += this.velX;
         int savedX = this.posX;
         int savedY = this.posY;
         this.posX += (this.flags & 16777216) != 0 ? 0 : 768;
         this.posX &= -2048;
         this.posY &= -2048;
         this.posY -= 256;
         int row;
         // On a frame event, rows 2, 1 and 0 above the snapped feet are searched for a ledge; the
         // first found stops the jump.
         for(row = 2; row >= 0 && !this.checkSideBlock(this.posX >> 11, (this.posY >> 11) - row); --row) {
         }

         // A wall beside the ledge row during the first 6 frames, or a ledge at row 0, starts the
         // climb state 9.
         if (row >= 0) {
            this.velX = 0;
            int side = (this.flags & 16777216) != 0 ? 1 : -1;
            if (isWallTile(GameCanvas.getTileAttr((this.posX >> 11) + side, (this.posY >> 11) - row + 2)) && this.frameIndex < 6) {
               this.setFrame(6);
               this.state = 9;
            } else if (row == 0) {
               this.setFrame(6);
               this.state = 9;
            }

            if (row >= 0) {
               this.posX &= -2048;
               this.posX += (this.flags & 16777216) != 0 ? 3328 : -256;
               // The actor is placed at the ledge: 24 pixels lower, minus 8 pixels per row, so row
               // 2 ends 8 pixels lower and row 0 24 pixels lower.
               this.posY += 6144 - (8 * row << 8);
               return;
            }
         } else {
            this.posX = savedX;
            this.posY = savedY;
         }
      }

      int pixelX = this.posX >> 8;
      int pixelY = this.posY >> 8;
      int ahead = (this.flags & 16777216) != 0 ? -8 : 8;
      int high = GameCanvas.getTileAttrAt(pixelX + ahead, pixelY - 16);
      int middle = GameCanvas.getTileAttrAt(pixelX + ahead, pixelY - 8);
      // The wall probe checks 16, 8 and 0 pixels above the feet 8 pixels ahead; at or below the
      // jump's starting height the feet probe reuses the top probe.
      int low = this.params[3] <= this.posY ? high : GameCanvas.getTileAttrAt(pixelX + ahead, pixelY);
      if (!isWallTile(high) && !isWallTile(middle) && !isWallTile(low) && high != -1 && middle != -1 && low != -1) {
         // Frame event 10 ends the arc: solid ground 1 pixel below lifts the actor out and stops
         // it; otherwise it drops at 8 px per tick with half its speed.
         if (this.getFrameEvent() == 10) {
            int tileX;
            if (isSolidTile(GameCanvas.getTileAttr(tileX = this.posX >> 11, (this.posY >> 8) + 1 >> 3))) {
               for(int tile = GameCanvas.getTileAttr(tileX, this.posY >> 11); isSolidTile(tile); tile = GameCanvas.getTileAttr(tileX, this.posY >> 11)) {
                  this.posY -= 256;
               }

               this.velX = 0;
               return;
            }

            this.velX /= 2;
            this.posY += 1280;
            GameCanvas.cameraOffsetY = 2048;
            this.velY = 2048;
            this.setFrame(8);
            this.state = 0;
         } else if (this.getFrameEvent() != 255) {
            this.velX = (this.flags & 16777216) != 0 ? -2048 : 2048;
            switch(this.getFrameEvent()) {
            case 1:
               this.posY -= 768;
               break;
            case 2:
            case 3: {
               this.posY += 256;
               int tileX;
               int tile;
               if (isSolidTile(tile = GameCanvas.getTileAttr(tileX = this.posX >> 11, this.posY >> 11))) {
                  for(; isSolidTile(tile); tile = GameCanvas.getTileAttr(tileX, this.posY >> 11)) {
                     this.posY -= 256;
                  }

                  this.velX = 0;
                  this.state = 0;
                  this.updateGround();
                  return;
               }
               break;
            }
            default:
               break;
            }
         }

         if (this.isAnimFinished() && this.animIndex != 8) {
            this.velX = 0;
            this.state = 0;
            this.setFrame(0);
         }

         return;
      }

      // Blocked ahead: the probe column is stepped back one pixel at a time against velX until all
      // three probes are free, then the actor is placed there.
      if (this.velX != 0) {
         int nextHigh;
         int nextMiddle;
         int nextLow;
         do {
            if (this.velX > 0) {
               --pixelX;
            } else {
               ++pixelX;
            }

            nextHigh = GameCanvas.getTileAttrAt(pixelX + ahead, pixelY - 16);
            nextMiddle = GameCanvas.getTileAttrAt(pixelX + ahead, pixelY - 8);
            nextLow = this.params[3] <= this.posY ? nextHigh : GameCanvas.getTileAttrAt(pixelX + ahead, pixelY);
         } while(isWallTile(nextHigh) || isWallTile(nextMiddle) || isWallTile(nextLow) || nextHigh == -1 || nextMiddle == -1 || nextLow == -1);

         this.posX = pixelX << 8;
      }

      // The actor ends centred on its tile, airborne and in the falling animation.
      this.posX &= -2048;
      this.posX += 1024;
      this.velX = 0;
      this.state = 0;
      this.stateFlags |= 16;
      this.setFrame(8);
   }

   /**
    * Climbing input, animated by hand because the climb animation is frozen: each step moves 4
    * pixels and one frame.
    */
   private void updateLadder() {
      this.velX = 0;
      this.velY = 0;
      // Mask 0x2002 climbs up; a 255 tile two rows up, with a free tile above it, starts the
      // climb-off animation 14 in state 11, 20 pixels higher.
      if ((GameCanvas.keysHeld & 0x2002) != 0) {
         if (GameCanvas.getTileAttr(this.posX - 1792 >> 11, (this.posY >> 11) - 2) == 255) {
            int top;
            if ((top = GameCanvas.getTileAttr(this.posX - 1792 >> 11, (this.posY >> 11) - 3)) == -1 || isSolidTile(top)) {
               return;
            }

            if ((this.flags & 16777216) == 0) {
               this.posX -= 512;
            }

            this.posY -= 5120;
            this.setFrame(14);
            this.flags &= -134217729;
            this.state = 11;
         }

         ++this.frameIndex;
         if (this.frameIndex >= this.sheet.frameGroups[this.animIndex * 2]) {
            this.frameIndex = 0;
         }

         this.posY -= 1024;
         return;
      }

      // Mask 0x80004 climbs down and leaves the climb where the tile at the feet is solid or is
      // not 254, 255, 14 or 15.
      if ((GameCanvas.keysHeld & 0x80004) != 0) {
         int tile;
         if (isSolidTile(tile = GameCanvas.getTileAttr(this.posX - 1792 >> 11, this.posY >> 11)) || tile != 254 && tile != 255 && tile != 14 && tile != 15) {
            if ((this.flags & 16777216) == 0) {
               this.posX -= 512;
            }

            this.flags &= -134217729;
            this.state = 0;
         }

         --this.frameIndex;
         if (this.frameIndex < 0) {
            this.frameIndex = this.sheet.frameGroups[this.animIndex * 2] - 1;
         }

         this.posY += 1024;
         return;
      }

      // The first left press only turns to face left; a second steps 6 pixels off and walks away
      // at 2 px per tick unless a wall is two tiles left in any of 3 rows; the right keys mirror
      // this.
      if ((GameCanvas.keysHeld & 0x49008) != 0) {
         if ((this.flags & 16777216) == 0) {
            this.flags |= 16777216;
            return;
         }

         for(int row = 2; row >= 0; --row) {
            if (isWallTile(GameCanvas.getTileAttr((this.posX >> 11) - 2, (this.posY >> 11) - row))) {
               return;
            }
         }

         this.posX -= 1536;
         this.velX = -512;
         this.flags &= -134217729;
         this.state = 0;
         return;
      }

      if ((GameCanvas.keysHeld & 0x124010) != 0) {
         if ((this.flags & 16777216) != 0) {
            this.flags &= -16777217;
            return;
         }

         for(int row = 2; row >= 0; --row) {
            if (isWallTile(GameCanvas.getTileAttr((this.posX >> 11) + 2, (this.posY >> 11) - row))) {
               return;
            }
         }

         this.posX += 1536;
         this.velX = 512;
         this.flags &= -134217729;
         this.state = 0;
      }
   }

   /**
    * Patrol cycle in params[6]: 0 waits facing left then right, 1 walks right, 2 waits facing
    * right then left, 3 walks left.
    */
   private void updatePatrol() {
      switch(this.params[6]) {
      case 0: {
         this.setFrame(0);
         ++this.params[5];
         int wait;
         // Waits run params[3] (or params[2]) + 4 ticks: facing the old way until the count
         // reaches the wait, standing 2 more ticks, turned for 2, then moving on.
         if ((wait = this.params[5] - this.params[3]) < 0) {
            this.flags |= 16777216;
            break;
         }

         if (wait < 2) {
            this.setFrame(0);
            break;
         }

         if (wait < 4) {
            this.flags &= -16777217;
            break;
         }

         this.params[6] = 1;
         break;
      }
      case 1: {
         // A speed of 0 ends patrolling in state 30.
         if (this.params[8] == 0) {
            this.setFrame(0);
            this.state = 30;
            return;
         }

         this.params[5] = 0;
         int low = GameCanvas.getTileAttrAt((this.posX >> 8) + 8, (this.posY >> 8) - 8);
         int high = GameCanvas.getTileAttrAt((this.posX >> 8) + 8, (this.posY >> 8) - 16);
         // Walking stops at a wall 8 pixels ahead at 8 or 16 pixels up, or at the patrol limit;
         // speed 256 uses walk animation 1 and faster speeds animation 2.
         if (!isWallTile(low) && !isWallTile(high) && this.posX < this.params[1] << 8) {
            if (this.params[8] == 256) {
               this.setFrame(1);
            } else {
               this.setFrame(2);
            }

            this.flags &= -16777217;
            this.posX += this.params[8];
            break;
         }

         this.params[6] = 2;
         break;
      }
      case 2: {
         this.setFrame(0);
         ++this.params[5];
         int wait;
         if ((wait = this.params[5] - this.params[2]) < 0) {
            this.flags &= -16777217;
            break;
         }

         if (wait < 2) {
            this.setFrame(0);
            break;
         }

         if (wait < 4) {
            this.flags |= 16777216;
            break;
         }

         this.params[6] = 3;
         break;
      }
      case 3: {
         if (this.params[8] == 0) {
            this.setFrame(0);
            this.state = 30;
            return;
         }

         this.params[5] = 0;
         int low = GameCanvas.getTileAttrAt((this.posX >> 8) - 8, (this.posY >> 8) - 8);
         int high = GameCanvas.getTileAttrAt((this.posX >> 8) - 8, (this.posY >> 8) - 16);
         if (!isWallTile(low) && !isWallTile(high) && this.posX > this.params[0] << 8) {
            if (this.params[8] == 256) {
               this.setFrame(1);
            } else {
               this.setFrame(2);
            }

            this.flags |= 16777216;
            this.posX -= this.params[8];
            break;
         }

         this.params[6] = 0;
         break;
      }
      default:
         break;
      }

      // A walker at speed 256 that sees the player switches to speed 768 and shows an alert
      // particle 32 pixels above.
      if (this.params[8] == 256 && this.canSeePlayer(this.posY)) {
         this.params[8] = 768;
         int[] alert = new int[]{6, 7, 0, -64};
         new Actor(22, 8, this.owner, this.posX >> 8, (this.posY >> 8) - 32, 31, 3, alert);
      }

      // A grounded walker with the player within 24 pixels vertically and 56 to 80 pixels
      // horizontally (each side re-rolled every tick) goes to alert state 19 if it can see the
      // player.
      if ((this.stateFlags & 16) == 0 && GameCanvas.focusActor.posY >= this.posY - 6144 && GameCanvas.focusActor.posY <= this.posY + 6144 && GameCanvas.focusActor.posX >= this.posX - (7 + (GameCanvas.random.nextInt() & 3) << 11) && GameCanvas.focusActor.posX <= this.posX + (7 + (GameCanvas.random.nextInt() & 3) << 11)) {
         this.flags &= -134217729;
         if (!this.canSeePlayer(this.posY - 4096) && !this.canSeePlayer(this.posY - 2048)) {
            return;
         }

         this.params[5] = GameCanvas.chapter << 1;
         this.state = 19;
      }
   }

   // standing state of the player-controlled character: reads input and picks the next action
   private void updateGround() {
      // Falling at 6 px per tick or faster onto a 254 tile grabs it as a climb, unless the player
      // is dead.
      if (this.velY >= 1536 && (this.stateFlags & 16) != 0) {
         int left = GameCanvas.getTileAttr((this.posX >> 11) - 1, this.posY >> 11);
         int center = GameCanvas.getTileAttr(this.posX >> 11, this.posY >> 11);
         int right = GameCanvas.getTileAttr((this.posX >> 11) + 1, this.posY >> 11);
         if (center == 254) {
            if (this.health <= 0) {
               this.setFrame(10);
               this.state = 17;
               return;
            }

            this.posX &= -2048;
            this.posX += 1024;
            if (left == 254) {
               this.posX -= 1024;
            } else if (right == 254) {
               this.posX += 1024;
            }

            this.setFrame(13);
            this.flags |= 134217728;
            this.stateFlags &= -17;
            this.state = 14;
            return;
         }
      }

      // While airborne nothing else happens this tick.
      if (this.applyGravity()) {
         return;
      }

      if (this.health <= 0) {
         this.setFrame(10);
         this.state = 17;
         return;
      }

      // Standing always snaps x to the tile centre and zeroes speed; a ceiling two tiles up forces
      // the low stance.
      this.velX = 0;
      this.posX &= -2048;
      this.posX += 1024;
      int above;
      if ((above = GameCanvas.getTileAttr(this.posX >> 11, (this.posY >> 11) - 2)) == -1 || isSolidTile(above)) {
         this.stateFlags |= 1;
      }

      // While a message or input lock is pending, all input is discarded.
      if (GameCanvas.messageState + GameCanvas.inputLockTimer > 0) {
         GameCanvas.keysHeld = 0;
         GameCanvas.keyEvents = 0;
      }

      // GameCanvas.counter must reach 15 before any input is read.
      if (++GameCanvas.counter < 15) {
         return;
      }

      // From the low stance, mask 0x2002 stands up if there is room; a press of 0x80004 is turned
      // into the direction key bits for the current facing.
      if ((this.stateFlags & 1) != 0) {
         GameCanvas.cameraOffsetY = -2048;
         if (above != -1 && !isSolidTile(above) && (GameCanvas.keysHeld & 0x2002) != 0) {
            this.stateFlags &= -2;
            this.setFrame(0);
            return;
         }

         if ((GameCanvas.keyEvents & 0x80004) != 0) {
            GameCanvas.keyEvents |= (this.flags & 16777216) == 0 ? 1048576 : 262144;
            GameCanvas.keysHeld |= (this.flags & 16777216) == 0 ? 1048576 : 262144;
         }
      } else {
         GameCanvas.cameraOffsetY = 0;
         // Standing, 0x80004 crouches unless the tile below is 255, which starts stepping down
         // onto the climb (state 15), shifted half a tile toward a 255 neighbour.
         if ((GameCanvas.keysHeld & 0x80004) != 0) {
            int below;
            if ((below = GameCanvas.getTileAttr(this.posX >> 11, (this.posY >> 11) + 1)) != 255 && below != 255) {
               this.setFrame(3);
               this.stateFlags |= 1;
               return;
            }

            int belowLeft = GameCanvas.getTileAttr((this.posX >> 11) - 1, (this.posY >> 11) + 1);
            int belowRight = GameCanvas.getTileAttr((this.posX >> 11) + 1, (this.posY >> 11) + 1);
            if (belowLeft == 255) {
               this.posX -= 1024;
            } else if (belowRight == 255) {
               this.posX += 1024;
            }

            this.setFrame(15);
            this.stateFlags &= -2;
            this.state = 15;
            return;
         }
      }

      if (this.checkLedge()) {
         return;
      }

      // Fire starts on a press of 0x10001, or while it is held with weapon 1.
      if ((GameCanvas.keysHeld & 0x10001) != 0 && this.state != 14 && ((GameCanvas.keyEvents & 0x10001) != 0 || GameCanvas.weapon == 1)) {
         this.state = 4;
         this.frameIndex = 0;
         this.frameTick = 0;
         this.updateWeapon();
         return;
      }

      // Left keys: a press or repeat of 0x40000 forces the low stance facing left and is
      // remembered as 262144; a press of 0x8008 stands up if there is headroom and is remembered
      // as 32776.
      if ((GameCanvas.keysHeld & 0x48008) != 0) {
         if ((GameCanvas.keyEvents & 0x40000) == 0 && (this.lastDirectionKeys != 32776 && this.lastDirectionKeys != 131088 || (GameCanvas.keysHeld & 0x40000) == 0)) {
            if ((GameCanvas.keyEvents & 0x8008) != 0 || this.lastDirectionKeys == 262144 && (GameCanvas.keysHeld & 0x8008) != 0) {
               int head = GameCanvas.getTileAttr(this.posX >> 11, (this.posY >> 11) - 2);
               if ((this.flags & 16777216) != 0 && head != -1 && !isSolidTile(head)) {
                  this.stateFlags &= -2;
               }

               this.lastDirectionKeys = 32776;
            }
         } else {
            this.stateFlags |= 1;
            this.flags |= 16777216;
            this.lastDirectionKeys = 262144;
         }

         // Clearing the right-side bits keeps lastDirectionKeys from showing both directions at
         // once.
         this.lastDirectionKeys &= ~0x120010;
         if ((GameCanvas.keysHeld & 0x40000) != 0) {
            this.stateFlags |= 1;
         }

         // Facing right, the player turns instead of walking: animIndex is set to -1 so setFrame
         // restarts the turn even when it is the current animation.
         if ((this.flags & 16777216) == 0) {
            this.flags |= 16777216;
            this.animIndex = -1;
            this.setFrame((this.stateFlags & 1) != 0 ? 3 : 0);
            this.state = 11;
            if ((this.stateFlags & 1) == 0) {
               this.frameIndex = 1;
            }

            return;
         }

         this.turnAround(true);
         return;
      }

      // The right keys mirror the left-key handling with 0x100000 and 0x20010.
      if ((GameCanvas.keysHeld & 0x120010) != 0) {
         if ((GameCanvas.keyEvents & 0x100000) == 0 && (this.lastDirectionKeys != 32776 && this.lastDirectionKeys != 131088 || (GameCanvas.keysHeld & 0x100000) == 0)) {
            if ((GameCanvas.keyEvents & 0x20010) != 0 || this.lastDirectionKeys == 1048576 && (GameCanvas.keysHeld & 0x20010) != 0) {
               int head = GameCanvas.getTileAttr(this.posX >> 11, (this.posY >> 11) - 2);
               if ((this.flags & 16777216) == 0 && head != -1 && !isSolidTile(head)) {
                  this.stateFlags &= -2;
               }

               this.lastDirectionKeys = 131088;
            }
         } else {
            this.stateFlags |= 1;
            this.flags &= -16777217;
            this.lastDirectionKeys = 1048576;
         }

         this.lastDirectionKeys &= ~0x48008;
         if ((GameCanvas.keysHeld & 0x100000) != 0) {
            this.stateFlags |= 1;
         }

         if ((this.flags & 16777216) != 0) {
            this.flags &= -16777217;
            this.animIndex = -1;
            this.setFrame((this.stateFlags & 1) != 0 ? 3 : 0);
            this.state = 11;
            if ((this.stateFlags & 1) == 0) {
               this.frameIndex = 1;
            }

            return;
         }

         this.turnAround(false);
         return;
      }

      // With no direction held the memory is cleared and the idle or crouch frame shown.
      this.lastDirectionKeys = 0;
      if ((this.stateFlags & 1) != 0) {
         this.setFrame(3);
         return;
      }

      this.setFrame(0);
   }

   // standing state of a computer-controlled partner, driven by params[5]
   private void updateRoam() {
      // Partner behaviour is encoded in params[5]; 774 (ignoring bit 1024) holds pose 16, rising 2
      // px per tick with bit 1024 until the pose ends, after which jonesActor puffs smoke every
      // 4th tick.
      if ((this.params[5] & -1025) == 774) {
         this.setFrame(16);
         this.velX = 0;
         this.velY = 0;
         if (!this.isAnimFinished()) {
            if ((this.params[5] & 1024) != 0) {
               this.posY -= 512;
               return;
            }
         } else if (this == GameCanvas.jonesActor && this.hasFlag(0) && (++this.params[4] & 3) == 0) {
            int[] smoke = new int[]{2, 6, 0, -512};
            new Actor(22, 8, this.owner, (this.posX >> 8) - (GameCanvas.random.nextInt() & 7), (this.posY >> 8) - 24, 30, 3, smoke);
         }

         return;
      }

      if ((this.stateFlags & 16) != 0) {
         this.setFrame(0);
      }

      // Mode 261 copies the player's crouch and fire keys, ignoring them while input is locked.
      if (this.params[5] == 261 && GameCanvas.messageState + GameCanvas.inputLockTimer <= 0) {
         if ((GameCanvas.keysHeld & 0x80004) != 0) {
            this.stateFlags |= 1;
         }

         if ((GameCanvas.keysHeld & 0x10001) != 0) {
            if ((GameCanvas.keyEvents & 0x10001) != 0) {
               this.state = 4;
               this.frameIndex = 0;
               this.frameTick = 0;
               this.updateWeapon();
               return;
            }

            if (this.animIndex == 16) {
               this.state = 11;
               return;
            }
         }

         if ((this.stateFlags & 1) != 0) {
            this.setFrame(3);
            return;
         }

         this.setFrame(0);
         return;
      }

      int target;
      // Auto-fire unless bit 512: with bit 2048 as focus a target in front is required; any target
      // within 96 pixels across and 48 up or down then triggers; mode 2049 fires only while bit 16
      // of the millisecond clock is set.
      if ((this.params[5] & 512) == 0 && ((this.params[5] & 2048) == 0 || this != GameCanvas.focusActor || this.findNearbyTarget(false) != 0) && (target = this.findNearbyTarget(true)) != 0 && (this.params[5] != 2049 || (System.currentTimeMillis() & 16L) != 0L)) {
         if (target > 0) {
            this.flags &= -16777217;
         } else {
            this.flags |= 16777216;
         }

         this.state = 4;
         this.frameIndex = 0;
         this.frameTick = 0;
         // The partner always fires weapon 0; the player's selected weapon is restored afterwards.
         int savedWeapon = GameCanvas.weapon;
         GameCanvas.weapon = 0;
         this.updateWeapon();
         GameCanvas.weapon = savedWeapon;
         return;
      }

      // Unless bit 256, the partner walks when more than 24 pixels from the focus actor, or always
      // right in mode 2051 and always left in 2052.
      if ((this.params[5] & 256) == 0) {
         int gap;
         if (this.params[5] == 2051) {
            gap = 65536;
         } else if (this.params[5] == 2052) {
            gap = -65536;
         } else {
            gap = GameCanvas.focusActor.posX - this.posX;
         }

         if (Math.abs(gap) > 6144) {
            if (gap > 0) {
               this.flags &= -16777217;
            } else {
               this.flags |= 16777216;
            }

            this.turnAround(gap < 0);
            return;
         }
      }

      if ((this.stateFlags & 1) != 0) {
         this.setFrame(3);
         return;
      }

      this.setFrame(0);
   }

   /**
    * Walking step: moves by velX, checks footing and walls ahead, and stops on frame events when
    * the controls no longer ask to walk.
    */
   private void updateWalk() {
      int savedVelX = this.velX;
      this.posX += this.velX;
      // velX is cleared around applyGravity so the step is not applied twice; if the walker falls
      // it keeps half its speed in the air.
      this.velX = 0;
      if (this.applyGravity()) {
         this.state = 0;
         this.velX = savedVelX / 2;
         return;
      }

      this.velX = savedVelX;
      // Low stance runs: a wall 8 or 9 pixels ahead 4 pixels up stops it; the run animation 11
      // kicks up dust behind.
      if ((this.stateFlags & 1) != 0) {
         int offset = (this.flags & 16777216) != 0 ? -9 : 8;
         int tile;
         if (isWallTile(tile = GameCanvas.getTileAttrAt((this.posX >> 8) + offset, (this.posY >> 8) - 4)) || tile == -1) {
            this.velX = 0;
            this.stateFlags &= -2;
            this.setFrame(0);
            this.state = 0;
            return;
         }

         this.setFrame(11);
         if (this.frameTick != 0) {
            int[] dust;
            (dust = new int[4])[0] = 3;
            dust[1] = 6;
            dust[2] = 0;
            dust[3] = -1 - ((GameCanvas.random.nextInt() & 3) << 7);
            new Actor(22, 8, this.owner, (this.posX >> 8) + ((this.flags & 16777216) != 0 ? 16 : -16), (this.posY >> 8) - (GameCanvas.random.nextInt() & 3), 30, 3, dust);
         }
      } else {
         int offset = (this.flags & 16777216) != 0 ? -5 : 4;
         int low = GameCanvas.getTileAttrAt((this.posX >> 8) + offset, (this.posY >> 8) - 8);
         int high = GameCanvas.getTileAttrAt((this.posX >> 8) + offset, (this.posY >> 8) - 16);
         if (isWallTile(low) || isWallTile(high) || low == -1) {
            this.velX = 0;
            this.setFrame(0);
            this.state = 0;
            return;
         }

         this.setFrame(1);
      }

      // On a frame event the walk stops for: the low stance; the player when the key for its
      // facing is released; or a partner that has a target, is not in bit-2048 mode, or in mode
      // 2049 is within 24 pixels of the focus actor.
      if (this.getFrameEvent() != 255 && ((this.stateFlags & 1) != 0 || this.params[5] == 0 && ((GameCanvas.keysHeld & 0x8008) == 0 && (this.flags & 16777216) != 0 || (GameCanvas.keysHeld & 0x20010) == 0 && (this.flags & 16777216) == 0) || GameCanvas.focusActor != this && this.params[5] != 0 && ((this.params[5] & 2048) == 0 || this.findNearbyTarget(true) != 0 || this.params[5] == 2049 && Math.abs(GameCanvas.focusActor.posX - this.posX) < 6144))) {
         // Stopping undoes this tick's step.
         this.posX -= this.velX;
         this.velX = 0;
         this.state = 0;
         int above = GameCanvas.getTileAttr(this.posX >> 11, (this.posY >> 11) - 2);
         if ((this.stateFlags & 1) != 0) {
            GameCanvas.keysHeld = 0;
            GameCanvas.keyEvents = 0;
            GameCanvas.keysPressed = 0;
         }

         if (!isSolidTile(above)) {
            this.stateFlags &= -2;
         }

         // A player holding 0x2002 with no stance or airborne bits jumps from frame 1 of animation
         // 5.
         if (this.params[5] == 0 && (GameCanvas.keysHeld & 0x2002) != 0 && this.stateFlags == 0) {
            this.state = 10;
            this.setFrame(5);
            this.frameIndex = 1;
         }
      }
   }

   /**
    * Spawns a type 15 shot of the given kind from the muzzle; the muzzle is 18 pixels ahead and 19
    * up standing, or 16 ahead and 13 up crouching.
    */
   final void spawnProjectile(int kind, int hostile, int speed, boolean crouching) {
      int offsetX;
      int offsetY;
      if (crouching) {
         offsetX = 16;
         offsetY = 13;
      } else {
         offsetX = 18;
         offsetY = 19;
      }

      // Facing left mirrors the offset about x = 5 pixels: 18 becomes -13.
      if ((this.flags & 16777216) != 0) {
         offsetX = 5 - offsetX;
      }

      int[] args;
      (args = new int[6])[0] = hostile;
      args[1] = kind;
      args[5] = this.flags & 16777216;
      // Kind 0 flies straight at speed; kind 1 at double speed with a random spread of up to 15
      // pixels back and -2..2 pixels down.
      switch(kind) {
      case 0:
         args[2] = (this.flags & 16777216) != 0 ? -speed : speed;
         break;
      case 1:
         args[2] = ((this.flags & 16777216) != 0 ? -speed : speed) << 1;
         offsetX -= GameCanvas.random.nextInt() >> 4 & 15;
         offsetY += (GameCanvas.random.nextInt() >> 4) % 3;
         break;
      // Kind 2 spawns one shot with zero velocity immediately, then this array is reused with the
      // vertical-mirror flag for the second shot below.
      case 2:
         new Actor(15, 6, this.owner, (this.posX >> 8) + offsetX, (this.posY >> 8) - offsetY, 31, 3, args);
         args[5] |= 33554432;
         break;
      // Kind 3 arcs with gravity 384: standing it leaves at full speed forward and a third upward
      // (2048 gives 2048 and -682), crouching at two thirds forward and full speed upward.
      case 3:
         if (crouching) {
            args[2] = (((this.flags & 16777216) != 0 ? -speed : speed) << 1) / 3;
            args[3] = -speed;
            args[4] = 384;
         } else {
            args[2] = (this.flags & 16777216) != 0 ? -speed : speed;
            args[3] = -speed / 3;
            args[4] = 384;
         }
      }

      int spawnX = (this.posX >> 8) + offsetX;
      int spawnY = (this.posY >> 8) - offsetY;
      int tile = GameCanvas.getTileAttr(spawnX >> 3, spawnY >> 3);
      // A kind 0 or 1 muzzle inside a blocking tile spawns the shot directly in impact state 32.
      if ((kind == 0 || kind == 1) && (tile == 8 || tile == 248 || tile == 255 || tile == 241)) {
         new Actor(15, 6, this.owner, spawnX, spawnY, 32, 3, args);
      } else {
         new Actor(15, 6, this.owner, spawnX, spawnY, 31, 3, args);
      }
   }

   /**
    * Returns the horizontal 8.8 gap to the first live, in-range type-65536 actor within 48 pixels
    * vertically and 96 horizontally, or 0 if none; with anySide false only one in front counts.
    */
   private int findNearbyTarget(boolean anySide) {
      for(int i = 0; i < GameCanvas.actorCount; ++i) {
         Actor other;
         if ((other = GameCanvas.actors[i]) != null && (other.type & 65536) != 0 && other.hasFlag(0) && other.health > 0 && Math.abs(other.posY - this.posY) <= 12288) {
            int gap = other.posX - this.posX;
            if ((anySide || ((this.flags & 16777216) != 0 ? gap <= 0 : gap >= 0)) && Math.abs(gap) <= 24576) {
               return gap;
            }
         }
      }

      return 0;
   }

   /**
    * Player jump or climb from standing; returns true when the input was consumed.
    */
   final boolean checkLedge() {
      int above = GameCanvas.getTileAttr(this.posX >> 11, (this.posY >> 11) - 2);
      // Triggers on a press of 4096 or 16384 with headroom, or on 0x2002 when not in the low
      // stance; 4096 faces left and 16384 faces right.
      if ((GameCanvas.keyEvents & 20480) != 0 && !isSolidTile(above) || (this.stateFlags & 1) == 0 && (GameCanvas.keyEvents & 0x2002) != 0) {
         GameCanvas.cameraOffsetY = 0;
         this.stateFlags &= -2;
         if ((GameCanvas.keyEvents & 4096) != 0) {
            this.flags |= 16777216;
         } else if ((GameCanvas.keyEvents & 16384) != 0) {
            this.flags &= -16777217;
         }

         int left = GameCanvas.getTileAttr((this.posX >> 11) - 1, this.posY >> 11);
         int center = GameCanvas.getTileAttr(this.posX >> 11, this.posY >> 11);
         int right = GameCanvas.getTileAttr((this.posX >> 11) + 1, this.posY >> 11);
         // A 254 tile underfoot starts climbing state 14 at once.
         if (center == 254) {
            if (left == 254) {
               this.posX -= 1024;
            } else if (right == 254) {
               this.posX += 1024;
            }

            this.setFrame(13);
            this.flags |= 134217728;
            this.state = 14;
         } else {
            // Otherwise ledges one and three rows up are tested; with neither, a wall ahead at the
            // feet or one or two tiles above consumes the input without jumping.
            boolean lower = this.checkSideBlock(this.posX >> 11, (this.posY >> 11) - 1);
            boolean upper = this.checkSideBlock(this.posX >> 11, (this.posY >> 11) - 3);
            if (!lower && !upper) {
               if ((this.flags & 16777216) != 0) {
                  if (isWallTile(left)) {
                     return true;
                  }

                  if (isWallTile(GameCanvas.getTileAttr((this.posX >> 11) - 1, (this.posY >> 11) - 1))) {
                     return true;
                  }

                  if (isWallTile(GameCanvas.getTileAttr((this.posX >> 11) - 1, (this.posY >> 11) - 2))) {
                     return true;
                  }
               } else {
                  if (isWallTile(right)) {
                     return true;
                  }

                  if (isWallTile(GameCanvas.getTileAttr((this.posX >> 11) + 1, (this.posY >> 11) - 1))) {
                     return true;
                  }

                  if (isWallTile(GameCanvas.getTileAttr((this.posX >> 11) + 1, (this.posY >> 11) - 2))) {
                     return true;
                  }
               }

               // The jump itself is state 10 with animation 5, starting from frame 1 when
               // params[1] is still counting; jonesActor as focus only becomes airborne on 0x2002.
               this.stateFlags |= 16;
               if (GameCanvas.focusActor == GameCanvas.jonesActor && (GameCanvas.keyEvents & 0x2002) != 0) {
                  return true;
               }

               this.setFrame(5);
               if (this.params[1] != 0) {
                  this.frameIndex = 1;
               }

               this.state = 10;
            } else {
               // A ledge snaps the player beside it; if the upper row is clear, climb state 9
               // starts 16 pixels lower.
               this.posX &= -2048;
               this.posX += (this.flags & 16777216) != 0 ? 2560 : -256;
               if (!upper) {
                  this.setFrame(6);
                  this.state = 9;
                  this.posY += 4096;
               }
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Triangle wave added to base: with mask 15 and scale 24, ticks 0..15 give 0, 24, 48, 72, 96,
    * 72, 48, 24, 0, -24, -48, -72, -96, -72, -48, -24.
    */
   final int easeValue(int base, int tick, int mask, int scale) {
      int period = mask + 1;
      int result;
      // At the start of each period base is dropped, so callers that feed back the previous result
      // restart their accumulated offset from 0.
      if ((tick & mask) == 0) {
         base = 0;
      }

      if ((tick & mask) <= period >> 2) {
         result = base + (tick & mask) * scale;
      } else if ((tick & mask) <= period * 3 >> 2) {
         result = base + ((period >> 1) - (tick & mask)) * scale;
      } else {
         result = base + ((tick & mask) - period) * scale;
      }

      return result;
   }

   /**
    * Steps the selected weapon by step modulo 4, wrapping -1 to 3, skipping slots that are
    * inactive or have zero ammo; it plays sound 2 and refreshes the HUD.
    */
   final void switchWeapon(int step) {
      GameCanvas.instance.playMusic(2);
      GameCanvas.hudState = 0;

      do {
         GameCanvas.weapon = (GameCanvas.weapon + step) % 4;
         if (GameCanvas.weapon < 0) {
            GameCanvas.weapon = 3;
         }
      } while(!GameCanvas.slotActive[GameCanvas.weapon] || GameCanvas.ammo[GameCanvas.weapon] == 0);

   }
}
