/*
 * Animates and draws one on-screen unit and runs its queued attack events. On the game's animation
 * tick, paint steps a per-state frame counter. selectFrame turns the state, kind, counter and step
 * progress into a frame index, and the owner's width table turns that index into a horizontal
 * slice of a packed sprite strip drawn through a clip rectangle. update is called per rate: it
 * advances the tracked projectiles, ticks the oldest AttackEvent queued for that rate, and sets
 * the state to 3 or 5 when no events remain. register and spawn queue events and schedule the
 * owner through GameCanvas.moveTask.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class AnimatedUnit
{
  /**
   * Each table gives, per frame index, the left x offset of that frame in a horizontally packed
   * sprite strip. paint takes the next entry, or the sprite width for the last index, as the
   * frame's right edge. Some step tables repeat a smaller earlier value, which paint's state 0
   * branch handles. pickWidths selects one table from the owner's kind and team.
   */
  public final static short[] stepWidthsAlpha = {0, 11, 24, 11, 35, 48, 61, 48, 75, 90, 106, 90,
  			      124, 136, 149, 136, 161, 174, 185, 174, 195, 209, 225,
  			      209, 239, 254, 271, 254, 289, 300, 313, 300, 326, 337, 347,
  			      356, 367, 379, 394, 411, 428, 446, 458, 469, 480, 490,
  			      500, 511, 524, 537, 550, 567, 585, 602, 613, 626, 642, 657,
  			      675};

/**
 * The ramp tables only increase, so paint reaches them only through its plain next-entry lookup.
 */
public final static short[] rampWidthsBeta = {0, 15, 38, 61, 83, 99, 121, 143,
				       164, 188, 212, 236};
 
public final static short[] rampWidthsGamma = {0, 12, 33, 56, 77, 89, 109, 131,
					152, 173, 194, 215 };
 
public final static short[] stepWidthsDelta = {0, 13, 25, 13, 38, 50, 62, 50, 76, 92, 109, 92,
  	    124, 141, 158, 141, 174, 185, 196, 185, 209, 223, 239,
  	    223, 253, 270, 288, 270, 304, 321, 336, 321, 350, 360, 369,
  	    382, 404, 427, 457, 475, 496, 507, 516, 532, 557, 580,
  	    610, 629, 652, 663};
 
public final static short[] stepWidthsEpsilon = {0, 12, 23, 12, 34, 45, 57, 45, 69, 80, 89, 80,
  	    101, 111, 121, 111, 131, 142, 153, 142, 165, 175, 185, 175,
  	    194, 204, 214, 204, 225, 236, 248, 236, 261, 273, 284, 296,
  	    316, 334, 362, 374, 392, 403, 414, 435, 456, 474, 500, 513,
  	    534, 549};
 
public final static short[] stepWidthsZeta = {0, 12, 25, 12, 37, 49, 61, 49, 74, 85, 95, 85,
  	   104, 113, 123, 113, 132, 143, 155, 143, 168, 181, 194,
  	   181, 207, 218, 230, 218, 243, 254, 264, 254, 275, 285,
  	   295, 304, 315, 327, 341, 354, 368, 380, 391, 401, 411,
  	   420, 429, 438, 451, 462, 472, 486, 501, 514, 525, 536, 550
  	   , 560, 571};
 
public final static short[] stepWidthsEta =	      {0, 13, 27, 13, 40, 55, 71, 55, 89, 107, 126, 107, 142,
  			     154, 167, 154, 179, 191, 202, 191, 212, 226, 242,
  			     226, 256, 272, 289, 272, 307, 317, 329, 317, 342,
 			     352, 362, 372, 383, 395, 410, 427, 445, 462,
  			     474, 485, 496, 506, 516, 527, 540, 553, 566, 583,
  			     601, 618, 629, 642, 657, 673, 690};

public final static short[] stepWidthsKappa =	    {0, 10, 22, 10, 34, 45, 59, 45, 75, 92, 109,
				92, 126, 139, 154, 139, 167, 180, 191, 180, 202,
					     215, 230, 215, 243, 261, 279, 261, 296,
					     307, 321, 307, 337, 347, 356, 369, 391,
					     414, 444, 462, 483, 494, 503, 519, 544,
					     566, 596, 615, 638, 655};

public final static short[] stepWidthsLambda =	    {0, 11, 23, 11, 34, 46, 60, 46, 75, 86, 97,
					     86, 107, 117, 127, 117, 137, 148, 158,
				 148, 169, 181, 193, 181, 206, 217, 228, 217,
	241, 252, 263, 252, 275, 287, 297, 310, 330, 349, 376, 388, 406,
					417, 428, 449, 470, 488, 514, 527, 548, 560};

public final static short[] stepWidthsMu = 		 {0, 12, 25, 12, 37, 49, 61, 49, 73, 84, 94,
				84, 104, 113, 123, 113, 132, 142, 153, 142, 166,
							 179, 192, 179, 205, 216, 228, 216, 241, 252,
							 262, 252, 273, 282, 292, 301, 311, 322, 335,
	348, 363, 374, 385, 395, 405, 414, 423, 432, 445, 456, 466, 480, 495, 508,
							 519, 530, 542, 552, 564};

public final static short[] rampWidthsTheta =	  {0, 17, 45, 76, 103, 121, 147, 178, 205, 237,
						 269, 301 };
public final static short[] rampWidthsIota =	  {0, 10, 33, 61, 83, 93, 113, 140, 160, 188, 216, 244 };

  /**
   * tileX and tileY are stored in fixed point by GameCanvas.intToFixed and converted back with
   * fixedToInt when drawing.
   */
  int tileX;
  int tileY;
  byte frameCounter = 0; //used to track the secondary frame iteration of an animation
  byte variant;
  boolean dirty;
  // current animation state
  byte state = 3;
  /**
   * kind comes from the constructor's type argument, and kinds 1, 2, 4 and 5 get their own frame
   * loops in paint and selectFrame.
   */
  byte kind; //used to resolve frame sequences
  /**
   * Only selectFrame reads this, outside states 2 and 4, to pick subframes 0 to 7.
   */
  int progress; //progress along the step loop, selects the step subframe
  /**
   * This is the owner's table from pickWidths, indexed by the result of selectFrame.
   */
  short[] widthTable;
  GameUnit owner;
  byte team;
  Vector tracks;//vector of projectile objects to track and advance
  // picks random slot positions
  public static Random random = new Random();
  Image sprite; // the sprite you actually draw on the canvas
  //event chains keyed by rate, processed by the update method
  Hashtable bundles = new Hashtable();

  byte burstSize = 0;

  public AnimatedUnit(GameUnit owner, int tileX, int tileY, Image sprite, byte type, byte variant, byte team)
  {
    tracks = new Vector();
    this.owner = owner;
    // owner must be assigned first, because pickWidths reads owner.kind and owner.team rather than
    // the type argument.
    widthTable = pickWidths();
    this.tileX = GameCanvas.intToFixed(tileX);
    this.tileY = GameCanvas.intToFixed(tileY);
    this.sprite = sprite;
    this.variant = variant;
    kind = type;
    this.team = team;
    //burst size per unit type
    switch(type)
      {
	
      case 0:
	burstSize = 3;
	break;
      case 1:
	burstSize = 1;
	break;
      case 2:
	burstSize = 8;
	break;
      case 3:
	burstSize = 1;
	break;
      case 4:
      case 5:
	burstSize = 1;
	break;
      // Any other type leaves burstSize at 0.
      default:
	break;
      }
  }

  // Queue an attack event in the chain for the given rate.
  public final void register(AttackEvent event, byte rate)
  {
    // The Byte key matches any earlier key with the same value, because Hashtable compares keys
    // with equals.
    Byte rater = new Byte(rate);
    Vector chain = (Vector)bundles.get(rater);
    if(chain == null)
      {
	chain = new Vector();
	chain.addElement(event);
	bundles.put(rater, chain);
      }
    else
      chain.addElement(event);
    // The owner is scheduled under the same rate, so update(rate) later finds this chain.
    GameCanvas.moveTask.add(owner, rate);
    dirty = true;
  }

  public final void spawn(byte tx, byte ty, byte jitterMode, byte rate)
  {
    // Slot offsets are added to the tile origin, so tile (2, 1) with slot {15, 18} gives 75, 48
    // before conversion to fixed point.
    byte[] wander = randomSlot(jitterMode);
    int xx = GameCanvas.intToFixed((tx * 30) + wander[0]);
    int yy = GameCanvas.intToFixed((ty * 30) + wander[1]);
    register(new AttackEvent(this, xx, yy), rate);
  }

  public final void paint(Graphics g, Renderer rend)
  {
    // Frame counters only step on the game's animation tick; the cases below are the
    // per-state frame loops.
    if(Mid.game.animationTick)
      {
	// State 0 loops frameCounter through 0 to 3, but kinds 4 and 5 stay at 0.
	if(state == 0)
	  {
	    frameCounter++;
	    if(kind == 4 || kind == 5)
	      {
		if(frameCounter >= 1)
		  frameCounter = 0;
	      }
	    else if(frameCounter >= 4)
	      {
		frameCounter = 0;
	      }
	  }
	else if(state == 1)
	  {

	    // In state 1, kinds 1 and 2 pin the counter at 1 and kinds 4 and 5 pin it at 0. Other
	    // kinds play 0, 1, 2 and then fall to state 3.
	    if(kind == 1 || kind == 2 || kind == 4 || kind == 5)
	      {

		if(kind != 4 && kind != 5)
		  {
		    frameCounter = 1;
		  }
		else
		  {
		    frameCounter = 0;
		  }
	      }
	    else
	      {
		frameCounter++;
	 	if(frameCounter >= 3)
		  {
		    frameCounter = 0;
		    state = 3;
		  }
	      }
	  }
	else if(state == 2)
	  {
	    
	    // State 2 counts up and then holds. Kinds 4 and 5 alternate 2 and 3, kinds 1 and 2 hold 1,
	    // and the rest hold 2.
	    frameCounter++;
	    if(kind == 1 || kind == 2 || kind == 4 || kind == 5)
	      {
		if(kind == 4 || kind == 5)
		  {
		    if(frameCounter >= 4)
		      {
			frameCounter = 2;
		      }
		  }
		else
		  {
		    if(frameCounter >= 2)
		      frameCounter = 1;
		  }
	      }
	    else
	      {
		if(frameCounter >= 3)
		  {
		    frameCounter = 2;
		  }
	      }
	    
	  }
	
	else if(state == 4)
	  {
	    // State 4 alternates 0 and 1 only for kinds 4 and 5.
	    if(kind == 4 || kind == 5)
	      {
		frameCounter++;
		frameCounter %= 2;
	      }
	  }
	else if(state == 5)
	  {
	    // State 5 shows one more frame, then sets the counter to 1 and hands over to state 3.
	    frameCounter++;
	    
	    if(frameCounter >= 2)
	      {
		
		frameCounter = 1;
		state = 3;
	      }
	  }
	else if(state == 6)
	  {
	    // State 6 counts down to 0 and then enters state 0.
	    frameCounter--;//COUNT BACKWARDS!
	    if(frameCounter < 0)
	      {
		frameCounter = 0;
		state = 0;
	      }
	  }
      }

    byte stepLength = selectFrame();
    int clipWidth;
    short stepWidth = widthTable[stepLength];
    // The last index has no next entry, so the sprite's full width closes the frame.
    if(stepLength + 1 == widthTable.length) //disallow index overflow
      {
	clipWidth = sprite.getWidth();
      }
    else 
      {

	if(stepLength - 1 >= 0) //disallow index underflow
	  {
	    if(state == 0)
	      {
		// In state 0 an entry can sit below its neighbours. With stepWidthsAlpha, index 3 (11)
		// follows 24, so the clip ends at 24. Index 2 (24) is followed by 11, so the clip ends at
		// index 4 (35).
		if(widthTable[stepLength-1] > stepWidth)
		  clipWidth = widthTable[stepLength - 1];
		else if(widthTable[stepLength + 1] < stepWidth)
		  clipWidth = widthTable[stepLength + 2]; //go one beyond to prevent slice
		else
		  clipWidth = widthTable[stepLength + 1];
	      }
	    else
	      clipWidth = widthTable[stepLength + 1];
	  }
	else
	  clipWidth = widthTable[stepLength + 1];
      }
    // The clip is the frame's width, horizontally centred on tileX, and spans the sprite height up
    // to tileY.
    g.setClip(GameCanvas.fixedToInt(tileX) - rend.camX - ((clipWidth - stepWidth) >> 1),
	      GameCanvas.fixedToInt(tileY) - rend.camY - sprite.getHeight(), 
	      clipWidth - stepWidth, sprite.getHeight());
    // Shifting left by stepWidth places the frame's start at the clip's left edge. The bottom-left
    // anchor puts the sprite's base at tileY.
    g.drawImage(sprite, GameCanvas.fixedToInt(tileX) - rend.camX - stepWidth - ((clipWidth - stepWidth) >> 1),
		GameCanvas.fixedToInt(tileY) - rend.camY, Graphics.BOTTOM | Graphics.LEFT);
    
  }

  /**
   * The frame index is base + sdelta * subframe + offset. For state 0, kind 0, counter 2 and
   * progress 100000, the subframe is 4, giving 2 + 4*4 + 0 = 18.
   */
  public final byte selectFrame()
  {
    byte subframe = 0, base = 0, sdelta = 0, offset = 0;

    // step subframe follows the progress along the step loop
    if(state != 4 && state != 2)
      {
	// progress is split into seven consecutive bands that map to subframes 3 to 7, 0 and 1. Values
	// outside them give subframe 2, as does progress 0.
	if(progress < 386039 && progress >= 25735)
	  {
	    if(progress >= 25735 && progress < 77208)
	      {
		subframe = 3;
	      }
	    else if(progress >= 77208 && progress < 128678)
	      {
		subframe = 4;
	      }
	    else if(progress >= 128678 && progress < 180152)
	      {
		subframe = 5;
	      }
	    else if(progress >= 180152 && progress < 231622)
	      {
		subframe = 6;
	      }
	    else if(progress >= 231622 && progress < 283095)
	      {
		subframe = 7;
	      }
	    else if(progress >= 283095 && progress < 334565)
	      {
		subframe = 0;
	      }
	    else if(progress >= 334565 && progress < 386039)
	      {
		subframe = 1;
	      }
	  }
	else
	  {
	    subframe = 2;
	  }
      }
  
  switch(state)
    {
    case 0:
      {
	    base = frameCounter;
	    if(kind != 4 && kind != 5)
	      sdelta = 4;
	    else
	      sdelta = 1;
	    offset = 0;
	    break;
	  }
	case 1:
	   // For example, state 1 with kind 0, counter 1 and subframe 2 gives 1 + 3*2 + 32 = 39.
	   if(kind != 2 && kind != 1 && kind != 4 && kind != 5)
	    {
	      base = frameCounter;
	      sdelta = 3;
	      offset = 32;
	      break;
	    }
	   if(kind != 4 && kind != 5)
	    {
	      base = frameCounter;
	      sdelta = 2;
	      offset = 32;
	      break;
	    }
	  // Kinds 4 and 5 in state 1 always use frame 1 in their shorter table.
	  base = 0;
	  sdelta = 1;
	  offset = 0;
	break;
	case 2:
	    base = frameCounter;
	    // With sdelta 0, state 2 ignores progress and uses only the counter and a per-kind offset.
	    sdelta = 0;
	    if(kind != 2 && kind != 1 && kind != 4 && kind != 5)
	      offset = 56;
	    else if(kind != 4 && kind != 5)
	      offset = 48;
	    else
	      offset = 8;
	  break;
	case 3:
	    if(kind != 2 && kind != 1 && kind != 4 && kind != 5)
	      {
		base = 0;
		sdelta = 4;
		offset = 0;
	      }
	    else if(kind != 4 && kind != 5)
	      {
		base = 1;
		sdelta = 2;
		offset = 32;
	      }
	    else
	      {
		base = 0;
		sdelta = 1;
		offset = 0;
	      }
	  break;
	case 4:
	 
	if(kind != 2 && kind != 1 && kind != 4 && kind != 5)
	  {
	    base = 0;
	    sdelta = 0;
	    offset = 58;
	  }
	else if(kind != 4 && kind != 5)
	  {
	    base = 0;
	    sdelta = 0;
	    offset = 49;
	  }
	else
	  {
	    base = frameCounter;
	    sdelta = 0;
	    offset = 10;
	  }
	break;
	case 5:
	case 6:
	  base = frameCounter;
	  sdelta = 2;
	  offset = 32;
	break;
	default:
	break;
      }
    return (byte)(base + (sdelta * subframe) + offset);
  
  }

  /**
   * The table depends on owner.kind (0 to 5) and whether owner.team equals GameCanvas.SIDE_ONE,
   * and any other kind yields null.
   */
  private short[] pickWidths()
  {
    switch(owner.kind)
      {
      case 0:
	{
	  if(owner.team == GameCanvas.SIDE_ONE)
	    return stepWidthsZeta;
	  else
	    return   stepWidthsMu;
	}
      case 1:
	{
	    if(owner.team == GameCanvas.SIDE_ONE)
	    return stepWidthsEpsilon;
	  else
	    return stepWidthsLambda;
	}
      case 2:
	{
	      if(owner.team == GameCanvas.SIDE_ONE)
	    return stepWidthsDelta;
	  else
	    return stepWidthsKappa;
	}
      case 3:
	{
	  if(owner.team == GameCanvas.SIDE_ONE)
	    return stepWidthsAlpha;
	  else
	    return   stepWidthsEta;
	}
      case 4:
	{
	  if(owner.team == GameCanvas.SIDE_ONE)
	    return  rampWidthsGamma;
	  else
	    return   rampWidthsIota;
	}
      case 5: //ramps
	{
	  if(owner.team == GameCanvas.SIDE_ONE)
	    return rampWidthsBeta;
	  else
	    return   rampWidthsTheta;
	}
     default:
       return null;
      }
  }

  /**
   * Each entry is an {x, y} offset within the 30-unit tile span that spawn uses.
   */
  public static final  Object[] cornerSlots = {new byte[]{15, 18}, new byte[]{15, 24}, 
						  new byte[]{12, 21}, new byte[]{18, 21}};
  public static final Object[] sideSlots = {new byte[]{9, 15}, new byte[]{21, 15},
					       new byte[]{9, 27}, new byte[]{21, 27}};
  public static final Object[] gridSlots = {new byte[]{6, 12}, new byte[]{15, 12}, new byte[]{24, 12},
						new byte[]{6, 21}, new byte[]{24, 21}, 
					  new byte[]{6, 29}, new byte[]{15, 29}, new byte[]{24, 29}};

  private final static byte[] randomSlot(byte jitterMode)
  {
    byte[] spot = null;
    int trim;

    // Mode 0 picks a corner slot, mode 1 a grid slot and mode 2 a side slot.
    switch(jitterMode % 3)
      {
      case 0://corner
	trim = Math.abs(random.nextInt()) % cornerSlots.length;
	spot = (byte [])cornerSlots[trim];
	break;
      case 2://sides
	trim = Math.abs(random.nextInt()) % sideSlots.length;
	spot = (byte [])sideSlots[trim];
	break;
      case 1://spread
	trim = Math.abs(random.nextInt()) % gridSlots.length;
	spot = (byte [])gridSlots[trim];
	break;
      }

    return spot;
  }

  /**
   * Each index is passed as the mode, so positions cycle corner, grid, side, corner and so on.
   * Slots are drawn independently and may repeat.
   */
  public final static Vector getUnitPositions(byte numUnits)
  {
      Vector positions;
      byte[] position;
      try{
	positions = new Vector(numUnits);
      for(byte i = 0; i < numUnits; ++i)
	{
	  position = randomSlot(i);
	  positions.addElement(position);
	}
      }catch(Throwable e)
	{
	  DebugMidlet.logDebug("Inside AnimatedUnit.getUnitPositions(): "+e);
	  positions = null;
	}
	return  positions;
  }

  final public boolean update(byte rate)
  {
    Byte milestone;
    milestone = new Byte(rate);
    Vector events =  (Vector)bundles.get(milestone);
    // true is returned only when this rate has no chain and no projectiles remain, and the unit is
    // marked clean.
    if((events == null) && tracks.size() == 0)
      {
	dirty = false;
	return true;
      }

    dirty = true;
    for(int i = 0; i < tracks.size(); i++)
      {
	Projectile bolt;
	bolt = (Projectile)tracks.elementAt(i);
	// Once advance reports completion, an attached bolt clears every chain on its target and
	// starts a fresh event there under this rate.
	if(bolt.advance())
	  {
	    // an attached projectile restarts its target's event chain
	    if(bolt.attached)
	      {
		bolt.target.bundles.clear();
		bolt.target.register(new AttackEvent(bolt.target), rate);
	      }
	    
	    tracks.removeElementAt(i);
	    Renderer.overlays.removeElement(bolt);
	    // Removing the element shifts later ones down, so the index is stepped back to avoid
	    // skipping the next projectile.
	    i--;
	  }
      }
    if(events == null)
      {
	// Without a chain, states 2 and 4 are left alone, and other states return to 3. Kinds 1 and 2
	// also reset the counter.
	if(state != 4 && state != 2)
	  {
	    if(kind != 2 && kind != 1)
	      state = 3;

	    else
	      {
		frameCounter = 0;
		state = 3;
	      }
		 
	  }
      }

    else if(events.size() > 0)
      {
	AttackEvent carried;
	
	carried = (AttackEvent)events.firstElement();
	// Only the oldest event is ticked, and it is dropped once tick returns true, so events run one
	// at a time in the order they were queued.
	if(carried.tick())
	  events.removeElementAt(0);
      }
    else //size == 0
      {
	
	// An emptied chain is removed, so a later call with no projectiles returns true. Kinds 1 and 2
	// pass through state 5 before reaching state 3.
	bundles.remove(milestone);
	if(state != 4 && state != 2)
	  {
	    if(kind != 2 && kind != 1)
	      {
	state = 3;
	  }
	 else
	      {
		frameCounter = 0;
		state = 5;
	      }
	  }
      }
    return false;
  }
}
