/*
 * Steps groups of game units, kept as numbered layers of unit lists, until they are done. tick
 * updates the current layer and every earlier one through each unit's updateSubUnits and drops
 * units that report done. Once the origin unit finishes, tick moves on to the next layer.
 * computeCentroid averages positions in the current layer. tick reports the end after 250 ticks or
 * once every layer up to the current one is empty, and nothing may be called after clear nulls the
 * state.
 */
import java.util.Vector;

public final class Frontier
{
	public Vector layers = new Vector();
	public Vector[] buckets = new Vector[10];
	short tickCount;
	/**
	 * Only grows, and only while a later layer exists.
	 */
	byte currentLayer = 0;
	GameUnit origin;
	
	public Frontier(GameUnit origin)
	{
		tickCount = 0;
		this.origin = origin;
		for (int i = 0; i < this.buckets.length; i++)
		{
			this.buckets[i] = null;
		}
	}
	
	/**
	 * Missing layers up to the given index are created holding the unit, so an origin whose first
	 * events come at a later layer still unlocks each layer before it. Duplicates are ignored. The
	 * origin is kept first.
	 */
	public final void add(GameUnit unit, byte layer)
	{
		while (this.layers.size() <= (int)layer)
		{
			Vector v = new Vector();
			v.addElement(unit);
			this.layers.addElement(v);
		}
		{
			Vector v = (Vector)this.layers.elementAt((int)layer);
			if (!v.contains(unit))
			{
				if (unit == this.origin)
				{
					v.insertElementAt(unit, 0);
				}
				else
				{
					v.addElement(unit);
				}
			}
		}
	}
	
	public final void clear()
	{
		this.layers.removeAllElements();
		this.layers = null;
		for (int i = 0; i < this.buckets.length; i++)
		{
			this.buckets[i] = null;
		}
		this.buckets = null;
		this.origin = null;
	}
	
	/**
	 * Takes each current-layer unit's first dirty sub-unit; e.g. (10,20) and (13,21) give (11,20)
	 * by truncating division, and no dirty sub-unit gives null.
	 */
	public final int[] computeCentroid()
	{
		Vector layer = (Vector)this.layers.elementAt((int)this.currentLayer);
		int total = 0;
		int totalX = 0;
		int totalY = 0;
		for (int j = 0; j < layer.size(); j++)
		{
			GameUnit unit = (GameUnit)layer.elementAt(j);
			for (int k = 0; k < unit.subUnits.length; k++)
			{
				AnimatedUnit subUnit = unit.subUnits[k];
				if (subUnit.dirty)
				{
					totalX += GameCanvas.fixedToInt(subUnit.tileX);
					totalY += GameCanvas.fixedToInt(subUnit.tileY);
					total++;
					break;
				}
			}
		}
		if (total != 0)
		{
			return new int[]
			{
				totalX / total,
				totalY / total
			};
		}
		return null;
	}
	
	public final boolean tick()
	{
		this.tickCount++;
		if (this.tickCount > 250)
		{
			return true;
		}
		if (this.layers.size() == 0)
		{
			return true;
		}
		for (byte i = this.currentLayer; i >= 0; i--)
		{
			Vector layer = (Vector)this.layers.elementAt((int)i);
			for (int j = 0; j < layer.size(); j++)
			{
				GameUnit unit = (GameUnit)layer.elementAt(j);
				if (unit.updateSubUnits(i))
				{
					layer.removeElementAt(j);
					// Steps back so the element shifted into slot j is not skipped.
					j--;
					// The new layer is first updated on the next tick, since this loop started
					// below it.
					if (unit == this.origin && 
						(int)this.currentLayer + 1 < this.layers.size())
					{
						this.currentLayer++;
					}
				}
			}
		}
		for (int i = (int)this.currentLayer; i >= 0; i--)
		{
			Vector layer = (Vector)this.layers.elementAt(i);
			if (layer.size() > 0)
			{
				return false;
			}
		}
		return true;
	}
}
