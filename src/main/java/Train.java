/*
 * Simulates and draws the trains of a tile-based railroad game. Each Train is a node in a static
 * singly linked list headed by first, and holds an owner, an engine type, a cyclic route of up to
 * eight stops with planned cargo per stop, and a seven-tile trail of the tiles it covers. On each
 * move tick moveAll clears the shared track-claim grid, lets every train claim its trail so that
 * conflicting trains get blocked, and then advances each train; updateAll charges running costs
 * and rolls breakdowns. drawAll lays out engine, smoke and car sprites along each trail. drawTrain
 * also resets pathCount, which the next claim pass reads, and the static fields direction, drawX,
 * drawY, newLoaded, stationSlots and drawBuf are scratch state shared by all trains.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

final class Train
{
	final byte getStop(int index)
	{
		return this.stops[index];
	}

	/**
	 * Returns the cargo type planned for one of the four slots at a stop; -1 marks an empty slot.
	 */
	final byte getCargo(int stop, int slot)
	{
		return this.cargo[stop][slot];
	}

	/**
	 * Returns the cargo type on car slot 0 to 3; slots fill from the front and -1 means no car.
	 */
	final byte getCargoIcon(int slot)
	{
		return this.loadedCargo[slot];
	}

	/**
	 * pendingType holds -1 until setPendingEngine stores an engine; moveTrain applies the swap at
	 * the next stop arrival and sets it back to -1.
	 */
	final boolean hasPendingChange()
	{
		if (-1 != pendingType)
		{
			return true;
		}
		return false;
	}

	/**
	 * Leaves the head's pixel position and heading in the static drawX, drawY and direction, so
	 * the caller must read them before any other computeDrawPosition call.
	 */
	final void refreshDrawPosition()
	{
		computeDrawPosition(this.pathX[0], this.pathY[0], this.pathX[1], this.pathY[1], this.progress >> 8);
	}

	final int getPathX(int index)
	{
		return this.pathX[index];
	}

	final int getPathY(int index)
	{
		return this.pathY[index];
	}

	/**
	 * Breakdown values above 10000 stop the train. The part from 1 to 10000 is a cooldown: the
	 * train moves, but it claims no track and updateTick cannot break it again.
	 */
	final boolean isBrokenDown()
	{
		if (this.breakdown > 10000)
		{
			return true;
		}
		return false;
	}

	/**
	 * serviceTimer counts ticks since the last service and stops at 12, so any value below 12
	 * means a service within the last 12 ticks.
	 */
	final boolean isRecentlyServiced()
	{
		if (this.serviceTimer < 12)
		{
			return true;
		}
		return false;
	}

	/**
	 * Link to the next train in the list headed by first; null on the tail.
	 */
	Train next = null;

	/**
	 * Source rectangles {x, y, width, height} of car sprites in trainImage. Rows 0 to 14 face
	 * vertically and rows 15 to 29 horizontally, indexed by cargo type plus 15 when horizontal.
	 */
	private static final int[][] carRects =
	{
			{0, 105, 14, 30},
			{10, 135, 14, 30},
			{38, 135, 14, 30},
			{52, 135, 14, 30},
			{66, 133, 14, 30},
			{56, 103, 14, 30},
			{42, 105, 14, 30},
			{28, 105, 14, 30},
			{24, 135, 14, 30},
			{14, 105, 14, 30},
			{24, 75, 14, 30},
			{38, 75, 14, 30},
			{10, 75, 14, 30},
			{52, 75, 14, 28},
			{66, 75, 14, 28},
			{0, 59, 26, 16},
			{52, 59, 26, 16},
			{0, 29, 26, 15},
			{2, 44, 26, 15},
			{28, 44, 26, 15},
			{54, 44, 26, 15},
			{52, 29, 26, 15},
			{0, 0, 26, 12},
			{26, 0, 26, 14},
			{52, 0, 26, 14},
			{54, 14, 26, 15},
			{28, 14, 26, 15},
			{26, 29, 26, 15},
			{26, 59, 26, 16},
			{2, 14, 26, 15}
	};	
	/**
	 * Car anchor data: drawSprite centres a car at column 0 plus half of column 2, and row 0 plus
	 * half of column 3. drawTrain reads column 3 of the vertical row as the car's length.
	 */
	private static final int[][] carAnchors =
	{
			{7, 5, 0, 23},
			{7, 5, 0, 23},
			{7, 5, 0, 23},
			{7, 5, 0, 23},
			{7, 5, 0, 23},
			{7, 5, 0, 23},
			{7, 5, 0, 23},
			{7, 5, 0, 23},
			{7, 5, 0, 23},
			{7, 5, 0, 23},
			{7, 5, 0, 23},
			{7, 5, 0, 23},
			{7, 5, 0, 23},
			{7, 4, 0, 22},
			{7, 4, 0, 22},
			{0, 15, 25, 0},
			{0, 15, 25, 0},
			{0, 14, 25, 0},
			{0, 14, 25, 0},
			{0, 14, 25, 0},
			{0, 14, 25, 0},
			{0, 14, 25, 0},
			{0, 11, 25, 0},
			{0, 13, 25, 0},
			{0, 13, 25, 0},
			{0, 14, 25, 0},
			{0, 14, 25, 0},
			{0, 14, 25, 0},
			{0, 15, 25, 0},
			{0, 14, 25, 0} 
	};


	/**
	 * Source rectangles of engine sprites in engineImage: 20 facing down, 20 horizontal and 20
	 * facing up, reached through typeIndex.
	 */
	public static final int engineRects[][] =
	{
			{67, 79, 14, 24},
			{95, 100, 14, 31},
			{130, 129, 14, 32},
			{46, 136, 14, 34},
			{116, 132, 14, 33},
			{4, 136, 14, 35},
			{74, 134, 14, 34},
			{116, 165, 14, 48},
			{92, 166, 12, 42},
			{59, 79, 8, 25},
			{21, 79, 12, 28},
			{109, 100, 12, 32},
			{14, 172, 12, 37},
			{121, 97, 14, 32},
			{60, 136, 14, 34},
			{81, 101, 14, 31},
			{54, 106, 14, 30},
			{54, 170, 12, 41},
			{18, 137, 14, 35},
			{40, 172, 14, 39},
			{61, 30, 16, 16},
			{23, 62, 30, 17},
			{84, 62, 34, 17},
			{88, 46, 33, 16},
			{51, 0, 34, 15},
			{104, 15, 40, 15},
			{85, 0, 39, 15},
			{0, 30, 61, 15},
			{59, 15, 45, 15},
			{77, 30, 22, 16},
			{0, 61, 23, 17},
			{121, 46, 23, 16},
			{115, 79, 29, 18},
			{99, 30, 23, 16},
			{53, 62, 31, 17},
			{21, 0, 30, 15},
			{0, 0, 21, 15},
			{10, 45, 40, 16},
			{50, 46, 38, 16},
			{13, 15, 46, 15},
			{93, 79, 14, 21},
			{0, 106, 14, 28},
			{14, 107, 14, 29},
			{40, 106, 14, 30},
			{68, 103, 13, 31},
			{0, 171, 14, 35},
			{26, 172, 14, 37},
			{130, 161, 14, 52},
			{104, 165, 12, 44},
			{107, 79, 8, 21},
			{81, 79, 12, 22},
			{47, 79, 12, 27},
			{28, 107, 12, 30},
			{7, 78, 14, 28},
			{32, 137, 14, 35},
			{102, 132, 14, 33},
			{33, 79, 14, 27},
			{66, 170, 12, 41},
			{88, 132, 14, 34},
			{78, 168, 14, 41}
	};

	/**
	 * Per-engine-sprite bounds. Columns 0 to 3 give the draw anchor; the absolute value of column
	 * 2 or 3 is the engine length, and columns 4 and 5 place the smoke relative to the engine.
	 */
	public static final int[][] spriteBounds =
	{
			{7, 8, 0, 14, -1, -9},
			{7, 12, 0, 16, -1, -12},
			{7, 9, 0, 22, -1, -10},
			{7, 11, 0, 22, -1, -12},
			{7, 10, 0, 22, -1, -11},
			{7, 8, 0, 26, -1, -9},
			{7, 7, 0, 26, -1, -8},
			{7, 7, 0, 39, -1, -6},
			{6, 6, 0, 35, -1, -7},
			{4, 10, 0, 14, -1, -11},
			{6, 14, 0, 13, -1, -15},
			{6, 12, 0, 18, -1, -13},
			{6, 12, 0, 24, -1, -11},
			{7, 10, 0, 20, -1, -11},
			{7, 10, 0, 23, -1, -10},
			{7, 6, 0, 23, -1, -7},
			{7, 8, 0, 21, -1, -9},
			{6, 8, 0, 32, -1, -9},
			{7, 5, 0, 29, -1, -6},
			{7, 7, 0, 31, -1, -8},
			{0, 15, 15, 0, 5, -16},
			{4, 16, 22, 0, 1, -16},
			{5, 16, 28, 0, 5, -17},
			{3, 15, 29, 0, 3, -15},
			{3, 14, 30, 0, 3, -15},
			{3, 14, 36, 0, 3, -14},
			{2, 14, 36, 0, 2, -14},
			{3, 14, 57, 0, 7, -14},
			{0, 14, 44, 0, 6, -14},
			{2, 15, 19, 0, 1, -16},
			{2, 16, 20, 0, 2, -17},
			{2, 15, 20, 0, 1, -16},
			{3, 17, 25, 0, 1, -16},
			{3, 15, 19, 0, 0, -16},
			{4, 16, 26, 0, 2, -16},
			{3, 14, 26, 0, 3, -14},
			{2, 14, 18, 0, 0, -14},
			{3, 15, 36, 0, 1, -16},
			{0, 15, 37, 0, 6, -14},
			{1, 14, 44, 0, 4, -14},
			{7, 19, 0, -15, -1, -20},
			{7, 24, 0, -16, -1, -17},
			{7, 25, 0, -19, -1, -12},
			{7, 26, 0, -20, -1, -11},
			{6, 28, 0, -22, -1, -18},
			{7, 30, 0, -24, -1, -11},
			{7, 32, 0, -26, -1, -13},
			{7, 47, 0, -42, -1, -14},
			{6, 43, 0, -38, -1, -13},
			{4, 19, 0, -14, -1, -18},
			{6, 19, 0, -12, -1, -18},
			{6, 24, 0, -18, -1, -15},
			{6, 28, 0, -23, -1, -17},
			{7, 26, 0, -20, -1, -15},
			{7, 29, 0, -22, -1, -14},
			{7, 28, 0, -22, -1, -15},
			{7, 23, 0, -17, -1, -12},
			{6, 36, 0, -29, -1, -14},
			{7, 31, 0, -26, -1, -8},
			{7, 37, 0, -29, -1, -10}

	};

	/**
	 * Maps engineType, plus 20 when horizontal or 40 when facing up, to a row of engineRects and
	 * spriteBounds; only column 0 is read here.
	 */
	public static final int[][] typeIndex =
	{
			{0, -1},
			{1, -1},
			{2, -1},
			{3, -1},
			{4, -1},
			{6, -1},
			{5, -1},
			{19, -1},
			{7, -1},	
			{8, -1},
			{9, -1},
			{10, -1},
			{11, -1},
			{12, -1},
			{13, -1},
			{15, -1},
			{14, -1},
			{16, -1},
			{17, -1},
			{18, -1},
			{20, -1},
			{21, -1},
			{22, -1},
			{23, -1},
			{24, -1},
			{26, -1},
			{25, -1},
			{39, -1},
			{27, -1},
			{28, -1},
			{29, -1},
			{30, -1},
			{31, -1},
			{32, -1},
			{33, -1},
			{35, -1},
			{34, -1},
			{36, -1},
			{37, -1},
			{38, -1},
			{40, -1},
			{41, -1},
			{42, -1},
			{43, -1},
			{44, -1},
			{46, -1},
			{45, -1},
			{59, -1},
			{47, -1},
			{48, -1},
			{49, -1},
			{50, -1},
			{51, -1},
			{52, -1},
			{53, -1},
			{55, -1},
			{54, -1},
			{56, -1},
			{57, -1},
			{58, -1},
	};


	/**
	 * Source rectangles of smoke and breakdown frames in smokeImage, drawn as sprite indices 160
	 * and up.
	 */
	private static final int smokeRects[][] = 
	{
			{43, 0, 6, 15},
			{54, 15, 6, 16},
			{21, 11, 8, 19},
			{0, 0, 13, 7},
			{22, 0, 13, 11},
			{13, 0, 9, 9},
			{35, 0, 8, 13},
			{49, 0, 7, 15},
			{2, 7, 7, 20},
			{29, 13, 14, 18},
			{9, 9, 12, 19},
			{43, 15, 11, 17}	
	};	
	/**
	 * Anchor offsets {x, y} for each smokeRects row, subtracted from the drawing position.
	 */
	private static final int smokeAnchors[][] =
	{
			{2, 0},		
			{2, 0},
			{3, 0},
			{0, 6},	
			{0, 10},
			{0, 8},
			{4, 12},	
			{2, 14},
			{3, 19},
			{6, 13},
			{6, 13},
			{6, 13}
	};

	/**
	 * Three smoke frames per row. Rows 0 to 2 are chosen by the direction values driveDown,
	 * driveLeft and driveUp, and row 3 is the breakdown animation; the phase is always 0 to 2, so
	 * the trailing -1 is never read.
	 */
	private static final int animFrames[][] =
	{
			{0, 1,  2, -1},		 
			{3, 4, 5, -1},
			{6, 7, 8, -1},
			{9, 10, 11, -1}
	};


	/**
	 * Up to 16 direction indices from the last findPath, consumed one per tile through moveIndex.
	 */
	byte moveQueue[] = new byte[16];
	/**
	 * Trail of tile coordinates: index 0 is the tile the head is entering, and higher indices are
	 * the tiles behind it. A pathX value of -1 ends the trail.
	 */
	byte pathX[] = new byte[7];
	byte pathY[] = new byte[7];
	/**
	 * Ticks since purchase or the last engine swap; it drives wear and the sale charge in remove.
	 */
	short age;
	/**
	 * Cargo types on the four cars, packed from slot 0; -1 means no car.
	 */
	byte[] loadedCargo = new byte[4];

	short serviceTimer;
	/**
	 * Stop list as map object ids, visited in order and wrapping back to index 0.
	 */
	byte stops[] = new byte[8];
	/**
	 * Planned cargo types per stop and slot, -1 when empty; types 0 and 1 are only picked up,
	 * never carried on through a stop.
	 */
	byte cargo[][] = new byte[8][4];
	/**
	 * Tiles from each stop to the next one, set by computeLegLengths; 0 when no path was found.
	 */
	byte legLength[] = new byte[8];

	byte owner;
	byte engineType;
	/**
	 * Engine type to switch to at the next stop, or -1 for none.
	 */
	byte pendingType;
	/**
	 * Number of breakdowns so far; updateTick destroys the train when a random 1 to 4 draw falls
	 * below it.
	 */
	byte repairs;
	/**
	 * Current speed, looked up from engine table column 7 plus the number of loaded cars.
	 */
	byte speed;
	/**
	 * pathLength and pathDone track the tiles of the current leg for getLegProgress; pathLength is
	 * -1 right after leaving a stop.
	 */
	byte pathLength;
	byte pathDone;
	/**
	 * Object id of the stop last served, or -1; a train sitting at that same stop does not load or
	 * unload again.
	 */
	byte lastStop;
	/**
	 * moveCount and moveIndex bound the part of moveQueue still to be driven.
	 */
	byte moveCount;
	byte moveIndex;

	byte stopCount;	
	/**
	 * Index into stops of the stop the train is heading to.
	 */
	byte currentStop;
	/**
	 * Number of trail tiles the drawn train covers, set in drawTrain; claimTrack and hasPathPoint
	 * only look at this many entries.
	 */
	byte pathCount;
	int tripIncome = 0;
	int tripCost = 0;
	int totalIncome = 0;
	int totalCost = 0;
	/**
	 * Distance left to the head tile, in 1/256 of a 1/128 tile step: 32768 is one full tile and 0
	 * means the head sits on pathX[0].
	 */
	int progress;
	/**
	 * Above 10000 the train is broken down. moveTrain lowers this by 80 per move tick and
	 * updateTick starts a new breakdown only at 0.
	 */
	int breakdown;
	/**
	 * Dwell time at a stop, lowered by 80 per move tick; the train does not move or claim track
	 * while it is above 0.
	 */
	int stopTimer;
	/**
	 * Sum of speed over every move; drawTrain takes the smoke animation phase from it.
	 */
	int distance;
	int routeLength;
	/**
	 * Estimates from computeCargoSlots used by getScore: revenue of one trip round the route and
	 * its scaled duration.
	 */
	int roundTripTime;
	int roundTripRevenue;
	/**
	 * Set when another train wins a track conflict; moveTrain skips one move and clears it.
	 */
	boolean blocked;
	/**
	 * The train's list position during the last claim pass, used to break ties between equally
	 * fast trains.
	 */
	int order;

	/**
	 * Appends at the tail, so list order is creation or load order; claimTrack stores list
	 * positions, and getNth(k - 1) must find the same train again.
	 */
	private final void addToList()
	{
		this.next = null;
		if (null == Train.first)
		{
			Train.first = this;
			return;
		}
		Train t;
		for (t = Train.first;
				null != t.next;
				t = t.next)
		{
			// Empty
		}
		t.next = this;
	}

	/**
	 * Unlinks this train. A train that is not in the list leaves it unchanged, because the search
	 * ends on the tail with t.next null.
	 */
	private final void removeFromList()
	{
		if (null == Train.first)
		{
			// Empty
		}
		else if (this == Train.first)
		{
			Train.first = Train.first.next;
		}
		else
		{
			Train t;
			for (t = Train.first;
					null != t.next;
					t = t.next)
			{
				if (t.next == this)
				{
					break;
				}
			}

			if (null != t.next)
			{
				t.next = this.next;
			}
		}
		return;
	}

	/**
	 * Creates a train at a station, links it into the list and makes the station its first stop.
	 */
	Train(int owner, int engine, int station)
	{
		int i;
		int j;

		this.owner = (byte)owner;
		this.engineType = (byte)engine;

		this.age = 0;
		// Column 7 of the engine table is the speed with no cars; moveTrain uses 7 plus the car
		// count.
		this.speed = (byte)GameLevel.engineTable[this.engineType][7];

		this.blocked = false;
		this.distance = 0;
		this.progress = 0;
		this.pathDone = 0;
		this.pathLength = 0;
		// -1 means no stop has been served yet, so arriving at the starting station counts as a
		// new arrival.
		this.lastStop = -1;
		this.stopTimer = 0;

		this.repairs = 0;
		this.pendingType = -1;
		this.breakdown = 0;
		this.serviceTimer = 0;
		this.roundTripRevenue = 0;
		this.roundTripTime = 0;
		this.routeLength = 0;

		for (i = 0; i < 4; i++)
		{
			this.loadedCargo[i] = -1;
		}

		this.moveCount = 0;
		this.moveIndex = 0;
		this.stopCount = 0;
		this.currentStop = 0;

		// The trail starts as the station tile plus its neighbour in direction 1 of GameLevel's
		// direction tables, which gives the first segment a heading.
		this.pathX[0] = (byte)Railroad.viewport.getTileColumn(station);
		this.pathY[0] = (byte)Railroad.viewport.getTileRow(station);
		this.pathX[1] = (byte)(this.pathX[0] + GameLevel.dirX[1]);
		this.pathY[1] = (byte)(this.pathY[0] + GameLevel.dirY[1]);
		this.pathCount = 1;	

		for (j = 2; j < 7; j++)
		{
			this.pathX[j] = -1;
			this.pathY[j] = -1;
		}

		// The train must be in the list before addStop, and trainCount must grow with it, because
		// drawAll sizes its sprite buffer from trainCount.
		addToList();
		Railroad.trainCount = 1 + Railroad.trainCount;
		addStop(station);

		if (0 == this.owner && 0 != Railroad.soundOn)
		{
			Railroad.playSound(2, false);
		}

		return;
	}

	/**
	 * Removes the train from the game. Player trains (owner 0) younger than 120 ticks first add
	 * part of the engine price to expenses.
	 */
	final void remove()
	{
		int i;

		if (0 == this.owner && this.age < 120)
		{
			// The share shrinks linearly with age; for example age 30 and price 1200 give 90 *
			// 1200 / 120 = 900.
			i = (120 - this.age) * GameLevel.engineTable[this.engineType][1] / 120;
			Railroad.viewport.addExpenses(i);	
		}

		Railroad.viewport.deselectTrain(this);

		removeFromList();
		Railroad.trainCount--;

		return;
	}

	/**
	 * Only records the new engine type and returns its price from column 1; the swap itself
	 * happens on the next stop arrival.
	 */
	final int setPendingEngine(int type)
	{
		this.pendingType = (byte)type;
		return GameLevel.engineTable[type][1];
	}

	/**
	 * Writes one train record; the private stream constructor must read the same fields in exactly
	 * this order and with the same widths.
	 */
	final void save(DataOutputStream out) throws IOException
	{
		int i;

		out.writeInt(this.tripIncome);
		out.writeInt(this.tripCost);
		out.writeInt(this.totalIncome);
		out.writeInt(this.totalCost);
		out.writeInt(this.progress);
		out.writeInt(this.breakdown);
		out.writeInt(this.stopTimer);
		out.writeInt(this.distance);
		out.writeInt(this.routeLength);
		out.writeInt(this.roundTripTime);
		out.writeInt(this.roundTripRevenue);

		out.writeShort(this.age);
		out.writeShort(this.serviceTimer);

		out.writeByte(this.owner);
		out.writeByte(this.engineType);
		out.writeByte(this.pendingType);
		out.writeByte(this.repairs);
		out.writeByte(this.speed);
		out.writeByte(this.pathLength);
		out.writeByte(this.pathDone);
		out.writeByte(this.lastStop);
		out.writeByte(this.moveCount);
		out.writeByte(this.moveIndex);
		out.writeByte(this.stopCount);
		out.writeByte(this.currentStop);
		out.writeByte(this.pathCount);

		out.write(this.pathX, 0, 7);
		out.write(this.pathY, 0, 7);
		out.write(this.moveQueue, 0, 16);
		out.write(this.loadedCargo, 0, 4);
		out.write(this.stops, 0, 8);
		out.write(this.legLength, 0, 8);

		for (i = 0; i < 8; i++)
		{
			out.write(this.cargo[i], 0, 4);
		}

		return;
	}

	static Train first = null;

	/**
	 * Replaces every train with records read from the stream: an int count followed by that many
	 * records in save's layout.
	 */
	public static void loadAll(DataInputStream in) throws IOException
	{
		int i;

		// remove() unlinks the head each time, so this loop ends once the list is empty.
		while (null != Train.first)
		{
			Train.first.remove();
		}
		Railroad.trainCount = 0;
		i = in.readInt();
		// A count of 1024 or more loads no trains.
		if (i < 1024)
		{
			for (; 0 != i; i--)
			{
				new Train(in);
			}
		}
		return;
	}

	/**
	 * Rebuilds a train from one record written by save and appends it to the list.
	 */
	private Train(DataInputStream in) throws IOException
	{
		this.tripIncome = in.readInt();
		this.tripCost = in.readInt();
		this.totalIncome = in.readInt();
		this.totalCost = in.readInt();
		this.progress = in.readInt();
		this.breakdown = in.readInt();
		this.stopTimer = in.readInt();
		this.distance = in.readInt();
		this.routeLength = in.readInt();
		this.roundTripTime = in.readInt();
		this.roundTripRevenue = in.readInt();

		this.age = in.readShort();
		this.serviceTimer = in.readShort();

		this.owner = in.readByte();
		this.engineType = in.readByte();
		this.pendingType = in.readByte();
		this.repairs = in.readByte();
		this.speed = in.readByte();
		this.pathLength = in.readByte();
		this.pathDone = in.readByte();
		this.lastStop = in.readByte();
		this.moveCount = in.readByte();
		this.moveIndex = in.readByte();
		this.stopCount = in.readByte();
		this.currentStop = in.readByte();
		this.pathCount = in.readByte();

		in.read(this.pathX, 0, 7);
		in.read(this.pathY, 0, 7);
		in.read(this.moveQueue, 0, 16);
		in.read(this.loadedCargo, 0, 4);
		in.read(this.stops, 0, 8);
		in.read(this.legLength, 0, 8);

		for (int i = 0; i < 8; i++)
		{
			in.read(this.cargo[i], 0, 4);
		}

		addToList();
		Railroad.trainCount = 1 + Railroad.trainCount;

		return;
	}

	/**
	 * Walks n links from first; returns null when the list has n or fewer trains.
	 */
	public static Train getNth(int n)
	{
		Train t;

		for (t = Train.first;
				((null != t) && (0 != n));
				t = t.next)
		{
			n--;
		}
		return t;
	}

	/**
	 * Returns the n-th train (counting from 0) whose owner is 0, or null when there are fewer.
	 */
	public static Train getPlayerTrain(int n)
	{
		Train t;

		for (t = Train.first;
				null != t;
				t = t.next)
		{
			if (0 == t.owner)
			{
				if (0 == n)
				{
					break;
				}
				n--;
			}
		}
		return t;
	}

	/**
	 * Returns leg progress from 0 to 256, counting pathDone whole tiles at 128 each plus the part
	 * of the current tile covered. Example: pathLength 4, pathDone 1, progress 16384 gives 256 *
	 * (128 | 64) / 512 = 96.
	 */
	final int getLegProgress()
	{
		if (this.pathLength <= this.pathDone)
		{
			return 256;
		}
		return 256 * (this.pathDone << 7 | 128 - (this.progress >> 8)) / (this.pathLength << 7);
	}

	/**
	 * Tests the trail tiles behind the head, indices 1 to pathCount - 1, against a tile.
	 */
	private boolean hasPathPoint(int x, int y)
	{
		for (int i = 1; i < this.pathCount; i++)
		{
			if ((x == this.pathX[i])
					&&(y == this.pathY[i]))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true when this train must yield to t. A faster t always wins. At equal speed, the
	 * train whose trail covers the other's head tile wins. If neither covers the other, the train
	 * earlier in the list wins.
	 */
	private boolean hasPriorityOver(Train t)
	{
		if (t.speed > this.speed) 
		{
			return true;
		}
		if (t.speed < this.speed)
		{
			return false;
		}

		if (t.order < this.order)
		{
			if (t.hasPathPoint(this.pathX[0], this.pathY[0])) 
			{
				return true;
			}
			if (this.hasPathPoint(t.pathX[0], t.pathY[0]))
			{
				return false;
			}
			return true;
		}

		if (this.hasPathPoint(t.pathX[0], t.pathY[0]))
		{
			return false;
		}
		if (t.hasPathPoint(this.pathX[0], this.pathY[0])) 
		{
			return true;
		}
		return false;
	}

	// Marks the tiles occupied by this train, one byte per direction; on a conflict
	// the train with lower priority is blocked
	private void claimTrack(int index, int[][] marks)
	{
		Train t;

		// Stored before the early return, so trains that claim nothing still carry their current
		// list position for the tie-break.
		this.order = index;

		// Broken-down, stopped or routeless trains claim no tiles, so other trains are not blocked
		// by them.
		if (this.breakdown > 0 || this.stopTimer > 0 || this.stopCount <= 0)
		{
			return;
		}

		for (int i = 0; i < this.pathCount; i++)
		{
			byte x = this.pathX[i];
			byte y = this.pathY[i];
			if (-1 == this.pathX[i + 1])
			{
				break;
			}
			// Used only for its heading from tile i toward tile i + 1; that heading picks which
			// byte of the cell to check.
			computeDrawPosition(x, y, this.pathX[i + 1], this.pathY[i + 1], 0);

			// Each grid cell packs four bytes, one per heading; each byte holds 1 + the list index
			// of the claiming train, and 0 means free.
			int j = Train.direction * 8;
			int k = marks[x][y] >> j & 0xFF;

			if (0 != k)
			{
				// The stored value is 1 + index, so k - 1 is the claimer's list position; if no
				// train is found there, the claim counts as free.
				t = getNth(k - 1);
				if (null == t)
				{
					k = 0;
				}
				else if (false == hasPriorityOver(t))
				{
					t.blocked = true;
					k = 0;
				}
				else
				{
					this.blocked = true;
				}
			}
			if (0 == k)
			{
				// Replaces only the byte for this heading. For example, train index 2 with heading
				// 3 writes 3 into bits 24 to 31.
				marks[x][y] = marks[x][y] & ~(0xFF << j) | (0xFF & (1 + index)) << j;
			}
		} 
		return;
	}


	/**
	 * After stops are edited, points currentStop at the stop after lastStop, wrapping to 0.
	 * Example: with stops {5, 9, 2}, lastStop 9 gives 2, and lastStop 2 gives 0; a lastStop not in
	 * the list also gives 0.
	 */
	final void syncStopIndex()
	{
		int i;

		for (i = 0; i < this.stopCount; i++)
		{
			if (this.stops[i] == this.lastStop)
			{
				break;
			}
		}
		if (i < this.stopCount)
		{
			this.currentStop = (byte)(i + 1);
			if (this.currentStop == this.stopCount)
			{
				this.currentStop = 0;
			}
		}
		else
		{
			this.currentStop = 0;
		}
		// Clearing moveCount makes moveTrain search a new path toward the new current stop.
		this.moveCount = 0;
		return;
	}

	/**
	 * Wear grows with the square of age and makes breakdowns likelier. A serviceTimer at its limit
	 * of 12 adds 12 ticks of age, and the player's difficulty setting makes rival trains wear
	 * slower.
	 */
	final int getWear()
	{
		int i = this.age;
		int difficulty = 0;
		int j;
		int k;

		if (0 == this.owner)
		{
			difficulty = Railroad.difficulty;
		}

		if (this.serviceTimer >= 12)
		{
			i += 12;
		}

		// Example: age 108, serviceTimer 12, column 6 equal to 640 and difficulty 0 give i = 120
		// and 7 * (132 * 120) / 19200 = 5.
		j = (7 - (GameLevel.engineTable[this.engineType][6] - 640))
				* ((i + 12) * i) / ((4 - difficulty) * 4800);

		// Engines whose column 5 is below 3 have wear scaled by (10k + 5) / 30; in the example
		// above, k = 2 turns 5 into 4.
		if ((k = GameLevel.engineTable[this.engineType][5]) < 3)
		{
			j = (10 * k + 5) * j / 30;
		}

		return j;
	}

	/**
	 * Running cost per tick: engine table column 5 plus wear, with wear capped at 10.
	 */
	private int getCostPerTick()
	{
		int i = GameLevel.engineTable[this.engineType][5];

		int j = getWear();
		if (j > 10)
		{
			j = 10;
		}

		return i + j;
	}

	/**
	 * One economy tick for a train: ages it, charges running costs and may start a breakdown or
	 * destroy the train.
	 */
	private void updateTick()
	{
		int i;
		int j;

		this.age = (short)(1 + this.age);
		if (this.serviceTimer < 12)
		{
			this.serviceTimer = (short)(1 + this.serviceTimer);
		}

		// Cost is computed after the age increment, so it includes this tick's wear growth.
		i = getCostPerTick();

		if (0 == this.owner)
		{
			Railroad.viewport.addMoney(-i);
			Railroad.viewport.addExpenses(i);
		}
		else
		{
			Railroad.viewport.addRivalCash(-i);
		}

		this.tripCost += i;
		this.totalCost += i;

		// New breakdowns happen only after the previous cooldown has run down to 0, and only for
		// trains with a route.
		if (0 == this.breakdown && this.stopCount > 0)
		{
			j = getWear();
			// The breakdown chance per tick is about wear in 1200.
			if (Railroad.randomInt(0, 1200) < j)
			{
				if (0 == this.owner && 0 != Railroad.soundOn)
				{
					Railroad.playSound(4, false);
				}

				// With repairs 0 this never succeeds, so a train always survives its first
				// breakdown.
				if (Railroad.randomInt(1, 4) < this.repairs)
				{
					String str;

					if (0 == this.owner)
					{
						str = Railroad.stringTable.getString(2410) + Railroad.viewport.getObjName(this.stops[this.currentStop]) +
								" " + Railroad.stringTable.getString(2412);
						Railroad.viewport.addMessage(str, 3500);
					}
					// Return at once, because the train has left the list; updateAll has already
					// saved the next link.
					remove();
					return;	
				}
				// Stops the train for 10000 to 20000 units above the cooldown threshold; at 80 per
				// move tick, for example, 15000 stops it for 63 ticks.
				this.breakdown = 10000 + 1000 * Railroad.randomInt(10, 20);
				this.repairs = (byte)(1 + this.repairs);

				if (0 == this.owner)
				{
					String str = Railroad.stringTable.getString(2410) + Railroad.viewport.getObjName(this.stops[this.currentStop]) + 
							" " + Railroad.stringTable.getString(2411);
					Railroad.viewport.addMessage(str, 3500);
				}
			}
		}
		return;
	}

	/**
	 * One move tick for a train. It counts down the timers, serves the current stop when the head
	 * stands on it, and otherwise advances along the queued path if no faster or prior train holds
	 * the head tile.
	 */
	private void moveTrain()
	{
		int i;

		if (this.breakdown > 80)
		{
			this.breakdown -= 80;
		}
		else
		{
			this.breakdown = 0;
		}

		if (this.stopTimer > 80)
		{
			this.stopTimer -= 80;
		}
		else
		{
			this.stopTimer = 0;
		}

		// The blocked flag holds back only this one move; claims are rebuilt on every tick.
		if (10000 < this.breakdown || 0 < this.stopTimer || this.blocked || 0 >= this.stopCount )
		{
			if (true == this.blocked)
			{
				this.blocked = false; 
			}
			return;
		}

		// Claim grid filled by claimTrack earlier in this same moveAll call.
		int[][] marks = Railroad.viewport.trackClaims;

		i = this.stops[this.currentStop];
		int j = Railroad.viewport.getTileColumn(i);
		int k = Railroad.viewport.getTileRow(i);

		// Arrival counts only when the head is fully on the stop's tile, that is when progress is
		// 0.
		if (0 == this.progress
				&&(j == this.pathX[0])
				&& (k == this.pathY[0]))
		{
			byte cargoType;
			int m;
			byte n;

			// Each stop is served once; a second pass at the same lastStop just waits one tick.
			if (this.lastStop != i)
			{       
				m = 0; 
				cargoType = 0; 
				for (int i1 = 0; i1 < 4; i1++)
				{
					n = this.cargo[this.currentStop][i1];
					Train.newLoaded[i1] = -1;
					if (-1 == n)
					{
						continue;
					}
					// Types 0 and 1 are never kept aboard, so they skip straight to pickup.
					if ((0 == n) || (1 == n))
					{
					}
					else
					{
						// Cargo already on board for this stop stays loaded
						int i3;
						for (i3 = 0; i3 < 4; i3++)
						{
							if (this.loadedCargo[i3] == n)
							{
								break;
							}
						}
						if (i3 < 4)
						{
							this.loadedCargo[i3] = -1;
							Train.newLoaded[m] = n;
							m = 1 + m;
						}
					}

					// The pickup is appended at m, so loadedCargo always stays packed from slot 0.
					if (-1 == Train.newLoaded[i1])
					{
						if (0 != Railroad.viewport.getStockAt(i, n))
						{
							Railroad.viewport.addUnitCargo(i, n);
							Train.newLoaded[m] = n;
							m = 1 + m;
						}
						else
						{
							Railroad.viewport.recordTraffic(i, n);
						}
					}
				} 

				int carCount = 0; 
				// Any car type not kept above is delivered here: it is paid at getPriceAt when the
				// stop has demand for it, and otherwise at a flat 4.
				for (m = 0; m < 4; m++) 
				{
					cargoType = this.loadedCargo[m];
					if (-1 != cargoType)
					{
						int payment;
						if (0 != (payment = Railroad.viewport.getDemandAt(i, cargoType)))
						{
							payment = Railroad.viewport.getPriceAt(i, cargoType);
						}
						else
						{
							payment = 4;
						}
						if (0 == this.owner)
						{
							Railroad.viewport.addMoney(payment);
							Railroad.viewport.addRevenue(payment);
						}
						else
						{
							Railroad.viewport.addRivalCash(payment);
						}
						this.tripIncome += payment;
						this.totalIncome += payment;
						Railroad.viewport.restockAt(i, cargoType);
					}
					// Slots emptied by delivery take the new load; each loaded car adds 2000 to
					// the dwell time.
					this.loadedCargo[m] = Train.newLoaded[m];
					if (-1 != this.loadedCargo[m])
					{
						carCount++;
						this.stopTimer += 2000;
					}
				}	

				// Speed depends on how many cars are loaded, through engine table column 7 plus
				// the car count.
				this.speed = (byte)GameLevel.engineTable[this.engineType][carCount + 7];
				// Only the X entries are reset, which is enough because -1 in pathX ends the
				// trail.
				for (int i5 = 2; i5 < 7; i5++)
				{
					this.pathX[i5] = -1;
				}
				// Stop flag bit 1 halves the dwell time.
				if (Railroad.viewport.getFlagBit(i, 1))
				{
					this.stopTimer >>= 1;
				}
				if (this.stopCount > 1)
				{
					this.currentStop = (byte)(1 + this.currentStop);
					if (this.currentStop >= this.stopCount)
					{
						this.currentStop = 0;
					}
					// A pathLength of -1 makes getLegProgress return 256 until findPath sets the
					// new leg length.
					this.pathLength = -1;
					this.pathDone = 0;
					if (0 == this.owner && 1 == this.currentStop)
					{
						if (0 != Railroad.soundOn)
						{
							Railroad.playSound(1, false);
						}
					}	
				}
				this.lastStop = (byte)i;
			}
			else
			{
				// Next call lowers this to 0 before its check, so the train only waits for this
				// tick.
				this.stopTimer = 80;
			}

			// The engine swap resets the money counters, age, repairs and breakdown state, and it
			// keeps the current cars for the new speed lookup.
			if (true == hasPendingChange())
			{
				m = 0;
				for (int i6 = 0; i6 < 4; i6++)
				{
					if (-1 != this.loadedCargo[i6])
					{
						m++;
					}
				} 
				this.tripIncome = 0;
				this.tripCost = 0;
				this.totalIncome = 0;
				this.totalCost = 0;
				this.engineType = this.pendingType;
				this.age = 0;
				this.speed = (byte)GameLevel.engineTable[this.engineType][7 + m];
				this.repairs = 0;
				this.pendingType = -1;
				this.breakdown = 0;
				this.serviceTimer = 0;
			}
			else if (Railroad.viewport.getFlagBit(i, 2))
			{
				// A stop with flag bit 2 resets serviceTimer, which removes the extra wear age.
				this.serviceTimer = 0;
			}

		}
		else
		{
			byte tileX = this.pathX[0];
			byte tileY = this.pathY[0];
			int m;
			int n;
			// Heading from the head tile back toward pathX[1]; it picks the byte of the head
			// tile's claim cell to check.
			computeDrawPosition(tileX, tileY, this.pathX[1], this.pathY[1], 0);
			m = Train.direction * 8;
			n = marks[tileX][tileY] >> m & 0xFF;
			if (0 != n)
			{
				Train t = getNth(n - 1);
				// The train's own claim does not block it.
				if (null == t||(this == t)) 
				{
					n = 0;
				}
				else if (true == hasPriorityOver(t)) 
				{
					this.blocked = true;
				}
				else
				{
					t.blocked = true; 
					n = 0;
				}
			}
			if (0 == n)
			{
				int i7 = Railroad.viewport.getTileTypeAt(tileX, tileY);
				// Tile types 3 and 4 cost 34 units per speed point instead of 51. At speed 9, a
				// tile takes about 72 ticks normally and about 108 ticks on those tiles.
				if ((3 == i7) || (4 == i7))
				{
					this.progress -= 102 * this.speed / 3; 
				}
				else
				{
					this.progress -= 51 * this.speed;
				}
				this.distance += this.speed;				

				if (this.progress < 0)
				{
					if (this.pathDone < this.pathLength)
					{
						this.pathDone = (byte)(1 + this.pathDone);
					}
					// Reaching the destination tile pins the train there so the arrival branch
					// runs on the next tick.
					if ((j == this.pathX[0]) 
							&&(k == this.pathY[0]))
					{
						this.progress = 0;	
					}
					else
					{
						// The path is computed in chunks of at most 16 moves and searched again
						// when a chunk runs out.
						if ((0 == this.moveCount)||(this.moveIndex >= this.moveCount)) 
						{
							int i8;
							if (0 < (i8 = Railroad.viewport.findPath(this.pathX[0], this.pathY[0], j, k, 0)))
							{
								this.moveIndex = 0;
								// findPath leaves its step count and directions in
								// viewport.pathLength and viewport.pathDirs, which are copied
								// right away.
								this.moveCount = (byte)Railroad.viewport.pathLength;
								if (this.moveCount > 16)
								{
									this.moveCount = 16;
								}
								System.arraycopy(Railroad.viewport.pathDirs, 0, this.moveQueue, 0, this.moveCount);
							}
							else
							{
								this.moveCount = 0;
							}
							// pathLength keeps the largest remaining distance seen on this leg,
							// and pathDone counts the tiles covered since then.
							if (i8 > this.pathLength)
							{
								this.pathLength = (byte)i8;
							}
							this.pathDone = (byte)(this.pathLength - i8);
						}

						// Without a path the train stays put with progress 0 and searches again on
						// the next tick.
						if (0 == this.moveCount)
						{
							this.progress = 0; 
						}
						else
						{
							// Shifts the trail back one tile; the old pathX[6] drops off.
							for (int i9 = 5; i9 >= 0; i9--)
							{
								this.pathX[i9 + 1] = this.pathX[i9];
								this.pathY[i9 + 1] = this.pathY[i9];
							}

							m = this.moveQueue[(this.moveIndex++)];
							this.pathY[0] += GameLevel.dirY[m];
							this.pathX[0] += GameLevel.dirX[m];
							// Adding one full tile keeps any overshoot below 0, so speed carries
							// over between tiles.
							this.progress += 32768;

							// A new head equal to pathX[2] means the train turned back onto the
							// tile it just left, so the trail is cut back to the head and one
							// tile.
							if ((this.pathX[0] == this.pathX[2]) 
									&&(this.pathY[0] == this.pathY[2]))
							{
								for (int j2 = 2; j2 < 7; j2++)
								{
									this.pathX[j2] = -1;
								}
								this.pathCount = 1;
							}
						}
					}
				} 
			} 
		}
		return;
	}

	/**
	 * Claims must run for every train before any moves, so conflicts are judged on a full grid.
	 * The index passed is the list position that getNth later resolves.
	 */
	public static void moveAll()
	{
		Train t;
		int i;

		int[][] marks = Railroad.viewport.trackClaims;

		for (i = 0; i < Railroad.viewport.mapWidth; i++)
		{
			for (int j = 0; j < Railroad.viewport.mapHeight; j++)
			{
				marks[i][j] = 0;
			}
		}

		i = 0;
		for (t = Train.first;
				null != t;
				t = t.next)
		{
			t.claimTrack(i++, Railroad.viewport.trackClaims);
		}

		for (t = Train.first;
				null != t;
				t = t.next)
		{
			t.moveTrain();
		}
		Railroad.moveTick = 1 + Railroad.moveTick;
		return;
	}

	/**
	 * The next link is saved first because updateTick may remove the train from the list.
	 */
	public static void updateAll()
	{
		Train t,t2;

		t = Train.first;
		while (null != t)
		{
			t2 = t.next;
			t.updateTick();
			t = t2;
		}	
		return;
	}

	/**
	 * Deletes one stop by shifting later stops and their cargo plans down; an out-of-range index
	 * is ignored.
	 */
	final void removeStop(int index)
	{
		if ((index < this.stopCount) && (this.stopCount > 0))
		{
			int i = index;
			while (i < this.stopCount - 1)
			{
				this.stops[i] = this.stops[(i + 1)];
				for (int j = 0; j < 4; j++)
				{
					this.cargo[i][j] = this.cargo[(i + 1)][j];
				}
				i++;
			}
			this.stopCount--;
		}
		return;
	}

	/**
	 * Appends a stop with no planned cargo; a ninth stop is ignored.
	 */
	final void addStop(int obj)
	{
		if (this.stopCount < 8)
		{
			this.stops[this.stopCount] = (byte)obj;
			for (int i = 0; i < 4; i++)
			{
				this.cargo[this.stopCount][i] = -1;
			}
			this.stopCount++;
		}
		return;
	}

	/**
	 * Deletes one cargo slot at a stop and shifts the rest forward, so filled slots stay
	 * contiguous.
	 */
	final void removeCargo(int stop, int slot)
	{
		for (int i = slot; i < 3; i++)
		{
			this.cargo[stop][i] = this.cargo[stop][(i + 1)];
		}
		this.cargo[stop][3] = -1;
		return;
	}

	/**
	 * Counts the filled slots (values 0 and up) at a stop.
	 */
	final int countCargo(int stop)
	{
		int n = 0;
		for (int j = 0; j < 4; j++)
		{
			if (this.cargo[stop][j] > -1)
			{
				n++;
			}
		}
		return n;
	}

	/**
	 * Puts the cargo type into the first empty slot at a stop; when all four are full, nothing
	 * changes.
	 */
	final void addCargo(int stop, int cargoType)
	{
		int i;
		for (i = 0; (i < 4) && (this.cargo[stop][i] >= 0); i++)
		{
			// Empty
		}
		if (i < 4)
		{
			this.cargo[stop][i] = (byte)cargoType;
		}
		return;
	}


	/**
	 * Stores the path length from each stop to the next, wrapping from the last stop to the first,
	 * and sums them into routeLength. Routes with fewer than two stops get routeLength 0.
	 */
	final void computeLegLengths()
	{
		int i, j, j2, k, k2, legTiles;
		int i2;
		byte b,b2;

		this.routeLength = 0;

		if (this.stopCount < 2) 
		{
			return;
		}

		for (i = 0; i < this.stopCount; i++)
		{
			b = this.stops[i];
			i2 = i + 1;
			if (this.stopCount == i2)
			{
				i2 = 0;
			}
			b2 = this.stops[i2];
			j = Railroad.viewport.getTileColumn(b);
			j2 = Railroad.viewport.getTileRow(b);
			k = Railroad.viewport.getTileColumn(b2);
			k2 = Railroad.viewport.getTileRow(b2);

			legTiles = Railroad.viewport.findPath(j, j2, k, k2, 0);
			if (legTiles > 0) 
			{
				this.legLength[i] = (byte)legTiles;
				this.routeLength += legTiles; 
			}
			else
			{
				// An unreachable leg counts as 0 tiles and adds nothing to routeLength.
				this.legLength[i] = 0; 
			}
		}

		return;
	}

	/**
	 * Scratch buffer shared by all trains for the cars being built during a stop visit.
	 */
	static byte[] newLoaded = new byte[4];
	/**
	 * Scratch table of computeCargoSlots: the cargo type carried out of each stop per slot, or -1.
	 * Bit 0x80 marks cargo that stays aboard past the next stop.
	 */
	static short[][] stationSlots = new short[8][4];

	/**
	 * Estimates one round trip for getScore. It simulates which slots carry cargo on each leg,
	 * sums prices at the receiving stops, and adds travel and dwell times.
	 */
	final void computeCargoSlots()
	{
		int i, k, idx, kk, k2;
		byte b;

		this.roundTripTime = 0;
		this.roundTripRevenue = 0;
		if (this.stopCount < 2)
		{
			return;
		}

		for (k2 = 0; k2 < 8; k2++)
		{
			for (kk = 0; kk < 4; kk++)
			{
				Train.stationSlots[k2][kk] = -1;
			}
		}


		// The extra pass, with i equal to stopCount, stands for arriving back at stop 0, so the
		// last leg's pass-through cargo is handled too.
		for (i = 0; i <= this.stopCount; i++)
		{
			if (i < this.stopCount)
			{
				b = this.stops[i];
			}
			else
			{
				b = this.stops[0];
			}

			if (i > 0)
			{
				idx = (i == this.stopCount) ? 0 : i;
				// Cargo picked up at the previous stop is delivered here; bit 0x80 marks the source slot
				for (kk = 0; kk < 4; kk++)
				{
					if (-1 == Train.stationSlots[idx][kk])
					{
						k = this.cargo[idx][kk];
						// Types 0 and 1 are never carried on through a stop, matching moveTrain.
						if ((-1 != k) && (0 != k) && (1 != k))
						{
							for (k2 = 0; k2 < 4; k2++)
							{
								if (Train.stationSlots[(i - 1)]
										[k2] == this.cargo[idx][kk]) 
								{

									Train.stationSlots[idx]
											[kk] = this.cargo[idx][kk];
									Train.stationSlots[(i - 1)]
											[k2] = (short)(0x80 | Train.stationSlots[(i - 1)]
													[k2]);
									break;
								}
							}
						}
					}
				}
			}

			if (i < this.stopCount)
			{
				// Rival trains fill only the first unset slot from their plan.
				if (0 != this.owner)
				{
					for (k2 = 0; k2 < 4; k2++)
					{
						if (-1 == Train.stationSlots[i][k2])
						{
							Train.stationSlots[i][k2] = this.cargo[i][k2];
							break;
						}
					}
				}
				else
				{
					// For the player, a slot counts as loaded when the stop currently has stock of
					// the slot's planned cargo type, for cargo types 0 to 14.
					for (kk = 0; kk < 15; kk++)
					{
						k2 = Railroad.viewport.getStockAt(b, kk);
						while (0 != k2)
						{
							for (int n = 0; n < 4; n++)
							{
								if (kk == this.cargo[i][n])
								{
									Train.stationSlots[i][n] = (short)kk;
									break;
								}
							}
							if (4 == kk)
							{
								break;
							}
							k2--;
						}
					}
				}
			}
		} 

		for (i = 0; i < this.stopCount; i++)
		{
			byte b2;
			int i2;
			if (i + 1 < this.stopCount)
			{
				b2 = this.stops[(i + 1)];
			}
			else
			{
				b2 = this.stops[0];
			}

			k2 = 0; 
			for (kk = 0; kk < 4; kk++)
			{
				if (-1 != Train.stationSlots[i][kk])
				{
					k2++;
					// Only cargo without the 0x80 mark is sold at the next stop; marked cargo
					// stays aboard and earns nothing there.
					if (0 == (0x80 & Train.stationSlots[i][kk]))
					{
						this.roundTripRevenue += Railroad.viewport.getPriceAt(b2, Train.stationSlots[i][kk]);
					}
				}
			}

			// Leg time comes from the speed with k2 cars. For example, a speed value of 10 gives k
			// = 510, so 2621440 / 1020 = 2570 per tile; an 8-tile leg then adds 20560.
			if ((k = GameLevel.engineTable[this.engineType][k2 + 7] * 51) > 0)
			{
				this.roundTripTime += this.legLength[i] * (2621440 / (2 * k));
			}
			// Dwell time matches moveTrain: 2000 per car, halved at stops with flag bit 1.
			i2 = k2 * 2000;
			if (Railroad.viewport.getFlagBit(this.stops[i], 1))
			{
				i2 >>= 1;
			}
			this.roundTripTime = i2 + this.roundTripTime;
		}

		// Scales the sum down, so short routes can end with a time of 0, which getScore handles.
		this.roundTripTime /= 10000;

		return;
	}

	/**
	 * Profit rate: 12 times revenue per unit of trip time minus 12 ticks of running cost. Example:
	 * revenue 300, time 5 and cost 8 give 720 - 96 = 624.
	 */
	final int getScore()
	{

		if (this.roundTripTime <= 0)
		{
			return -12 * getCostPerTick();
		}
		return 12 * this.roundTripRevenue / this.roundTripTime - 12 * getCostPerTick();
	}


	/**
	 * Output of computeDrawPosition: pixel position in map coordinates.
	 */
	public static int drawX,drawY;


	/**
	 * Headings stored in direction; the values also index claim bytes and animFrames rows.
	 */
	final static int driveLeft = 1;
	final static int driveUp = 2;
	final static int driveRight = 3;
	final static int driveDown = 0;

	/**
	 * Heading left by the last computeDrawPosition call; shared by every caller.
	 */
	public static int direction = 0;


	// Tile coordinates to pixels; step is the progress along the segment in 1/128ths
	private static void computeDrawPosition(int fromX, int fromY, int toX, int toY, int step)
	{
		// Tiles are 32 pixels wide and positions are tile centres, with y moved down by 2.
		// Example: from (3,5) toward (4,5) at step 64 gives drawX 112 + 16 = 128 and heading
		// driveRight.
		int startY = 16 + 32 * fromY + 2;
		int startX = 16 + 32 * fromX;
		int endY = 16 + 32 * toY + 2;
		int endX = 16 + 32 * toX;

		// Any change in y decides the heading first; only equal rows look at x.
		if (startY != endY)
		{
			if (startY < endY)
			{
				direction = driveDown;
			}
			else
			{
				direction = driveUp;
			}
		}
		else if (startX < endX)
		{
			direction = driveRight;
		}
		else
		{
			direction = driveLeft;
		}

		drawX = startX + ((endX - startX) * step >> 7);
		drawY = startY + ((endY - startY) * step >> 7);

		return;
	}

	// Packed sprite: y in bits 0-11, x in bits 12-23, sprite index from bit 24
	public static void drawSprite(Graphics g, int sprite)
	{
		int posX, posY, spriteIdx;
		int spX, spY, spW, spH;
		int offX, offY;
		int flip;

		// The index field takes the top 8 bits, because the >>> 24 shift leaves no more.
		posY = sprite & 0xFFF;
		posX = sprite >>> 12 & 0xFFF;
		spriteIdx = sprite >>> 24 & 0x3FF;
		offX = 0;
		offY = 0;
		flip = 0;

		// Index ranges select the sheet: below 160 engines (80 and up are mirrored copies of 0 to
		// 79), 160 to 199 smoke (180 and up mirrored), and 200 and up cars. For example, 95 draws
		// engine row 15 mirrored.
		if (spriteIdx < 160)
		{
			if (spriteIdx >= 80)
			{
				flip = 1;
				spriteIdx -= 80;
			}
			spX = engineRects[spriteIdx][0];
			spY = engineRects[spriteIdx][1];
			spW = engineRects[spriteIdx][2];
			spH = engineRects[spriteIdx][3];

			// Anchor is the bounds offset plus half the extent; for row 20, offX = 0 + 15/2 = 7
			// and offY = 15 + 0 = 15.
			offX = spriteBounds[spriteIdx][0] + spriteBounds[spriteIdx][2]/2;
			offY = spriteBounds[spriteIdx][1] + spriteBounds[spriteIdx][3]/2;

			// For mirrored sprites, the anchor and the source x are reflected across the sprite
			// and the sheet width, and the rectangle is read from engineFlipImage.
			if (0 != flip) 
			{
				offX = spW - offX;
				spX = Railroad.engineImage.getWidth() - (spX + spW);
			}

			posX = posX - Railroad.viewport.cameraX - offX;
			posY = posY - Railroad.viewport.cameraY - offY;

			// The clip is reset to the whole canvas and then narrowed to the sprite's cell, so
			// drawing the full sheet shifted by the source offset shows only that cell.
			setClip(g);
			g.clipRect(posX, posY, spW, spH);
			if (0 != flip)
			{
				g.drawImage(Railroad.engineFlipImage, posX - spX, posY - spY, 0);
			}
			else
			{
				g.drawImage(Railroad.engineImage, posX - spX, posY - spY, 0);
			}
		}
		else if (spriteIdx < 200)
		{
			// drawTrain adds 16 to smoke y before packing, so this only shifts smoke later in the
			// y sort; the screen position is unchanged.
			posY -= 16;
			if (spriteIdx >= 180)
			{
				flip = 1;
				// Subtracting 20 and then 160 maps 180 to 199 onto the same smoke rows as 160 to
				// 179.
				spriteIdx -= 20;
			}
			spriteIdx -= 160; 

			spX = smokeRects[spriteIdx][0];
			spY = smokeRects[spriteIdx][1];
			spW = smokeRects[spriteIdx][2];
			spH = smokeRects[spriteIdx][3];

			offX = smokeAnchors[spriteIdx][0];
			offY = smokeAnchors[spriteIdx][1];

			if (0 != flip) 
			{
				offX = spW - offX;
				spX = Railroad.smokeImage.getWidth() - (spX + spW);
			}

			posX = posX - Railroad.viewport.cameraX - offX;
			posY = posY - Railroad.viewport.cameraY - offY;

			setClip(g);
			g.clipRect(posX, posY, spW, spH);
			if (0 != flip) 
			{
				g.drawImage(Railroad.smokeFlipImage, posX - spX, posY - spY, 0);
			}
			else
			{
				g.drawImage(Railroad.smokeImage, posX - spX, posY - spY, 0);
			}
		}
		else
		{
			spriteIdx -= 200; 

			spX = carRects[spriteIdx][0];
			spY = carRects[spriteIdx][1];
			spW = carRects[spriteIdx][2];
			spH = carRects[spriteIdx][3];

			// Cars have no mirrored variant; rows 15 to 29 already face horizontally.
			offX = carAnchors[spriteIdx][0] + carAnchors[spriteIdx][2]/2;
			offY = carAnchors[spriteIdx][1] + carAnchors[spriteIdx][3]/2;

			posX = posX - Railroad.viewport.cameraX - offX;
			posY = posY - Railroad.viewport.cameraY - offY;

			setClip(g);
			g.clipRect(posX, posY, spW, spH);
			g.drawImage(Railroad.trainImage, posX - spX, posY - spY, 0);
		}
		return;
	}

	/**
	 * Holds up to six packed sprites of one upward-facing train: smoke, engine and four cars.
	 */
	static int[] drawBuf = new int[6];


	/**
	 * Builds the packed sprites for one train. Horizontal sprites go to trainSprites for sorting,
	 * upward ones are buffered and drawn in reverse, and downward ones are drawn at once. It also
	 * sets pathCount to the trail segments the cars reach.
	 */
	private void drawTrain(Graphics g)
	{
		int px = 0, py = 0;
		int spriteType;
		int k, k2;
		int k3;
		int carType;

		int spriteIdx;
		int drawArraySize = 0;

		spriteIdx = typeIndex[this.engineType][0];
		k3 = Math.abs(spriteBounds[spriteIdx][3]);

		// The head lies progress >> 8 steps from pathX[0] toward pathX[1], so it slides onto
		// pathX[0] as progress counts down.
		computeDrawPosition(this.pathX[0], this.pathY[0], this.pathX[1], this.pathY[1], this.progress >> 8);
		int d0 = Train.direction;
		int x0 = Train.drawX;
		int y0 = Train.drawY;

		spriteType = this.engineType;

		// Engine sprite rows: engineType for down, plus 20 for horizontal and plus 40 for up; left
		// uses the mirrored range through px.
		if (Train.driveLeft == d0)
		{
			spriteType += 20;
			px = 1;
		}
		else if (Train.driveRight == d0) 
		{
			spriteType += 20;
		}
		else if (Train.driveUp == d0) 
		{
			spriteType += 40;
		}

		// The engine length along the track is width for horizontal sprites and height for
		// vertical ones; it spaces the first car.
		if ((Train.driveLeft == d0)||(Train.driveRight == d0))
		{
			spriteIdx = typeIndex[spriteType][0];
			k = Math.abs(spriteBounds[spriteIdx][2]);
		}
		else
		{
			spriteIdx = typeIndex[spriteType][0];
			k = Math.abs(spriteBounds[spriteIdx][3]);
		}

		if (0 != px)
		{
			spriteIdx += 80;
		}
		int r0 = (y0 & 0xFFF | (x0 & 0xFFF) << 12 | (spriteIdx & 0xFF) << 24);
		int r1 = 0;

		// Smoke or breakdown frames are added only while the train is not dwelling at a stop.
		if (this.stopTimer <= 0)
		{
			// A broken-down engine shows the row 3 animation at its own position, advancing every
			// 8 move ticks.
			if (this.breakdown > 10000)
			{
				int phase = Railroad.moveTick >> 3;
				phase %= 3;
				spriteType = 160 + animFrames[3][phase];
				px = x0;
				py = y0;
			}
			else
			{
				// Undoes the +80 mirror offset so spriteBounds is read with the real row.
				if (px != 0)
				{
					spriteIdx -= 80;
				}

				py = y0 - spriteBounds[spriteIdx][3]/2 + spriteBounds[spriteIdx][5];
				// Heading right uses the driveLeft smoke row unmirrored; every other heading uses
				// its own row mirrored, through the +20 at k2.
				if (Train.driveRight == d0)
				{
					d0 = Train.driveLeft; 
					px = x0 - spriteBounds[spriteIdx][2]/2 + spriteBounds[spriteIdx][4];
					k2 = 0;
				}	
				else
				{
					k2 = 1;
					px = x0 + spriteBounds[spriteIdx][2]/2 - spriteBounds[spriteIdx][4];
				}

				// The smoke phase follows distance travelled, so a stopped train's smoke does not
				// animate.
				int phase = (distance >> 8) % 3;
				spriteType = 160 + animFrames[d0][phase];
				if (0 != k2)
				{
					spriteType += 20;
				}

			}
			py = py + 16;
			r1 = (py & 0xFFF | (px & 0xFFF) << 12 | (spriteType & 0xFF) << 24);
		}

		// Horizontal sprites are depth-sorted later, upward ones drawn after the cars
		if ((Train.driveLeft == d0)||(Train.driveRight == d0))
		{
			// Sprites facing left or right are only collected; drawAll sorts them by y.
			Railroad.trainSprites[Railroad.trainSpriteCount++] = r0;
			if (0 != r1)
			{
				Railroad.trainSprites[Railroad.trainSpriteCount++] = r1;
			}
		}
		else if (Train.driveUp == d0)
		{
			// Upward sprites are drawn in reverse order later, so the rear car comes first and the
			// smoke last.
			if (0 != r1)
			{
				Train.drawBuf[drawArraySize++] = r1;
			}
			Train.drawBuf[drawArraySize++] = r0;
		}
		else
		{
			drawSprite(g, r0);
			if (0 != r1)
			{
				drawSprite(g, r1);
			}
		}


		if (this.stopTimer <= 0)
		{
			// Converts half the engine length plus 2 pixels into 1/128 tile steps (4 per pixel),
			// and adds the head's own offset.
			k3 = (k + 4 << 6) / 32; 
			k = k3 + (this.progress >> 8);
			byte segment = 0;
			for (int i3 = 0; i3 < 4; i3++)
			{
				if (this.loadedCargo[i3] < 0)
				{
					break;
				}
				carType = this.loadedCargo[i3];
				// Car length is read from the vertical anchor row, before the horizontal +15.
				int carLength = Math.abs(carAnchors[carType][3]);
				k2 = (carLength + 4 << 6) / 32; 
				// Each car centre lies half a car plus 2 pixels further along. Example: engine 24
				// and progress 40 give k = 96; a car of 23 adds 54, reaching 150, so the car is
				// drawn at step 22 on segment 1.
				for (k2 += k; k2 >= 128; k2 -= 128)
				{
					segment = (byte)(1 + segment);
				}
				// Cars stop where the trail ends, so a short trail hides the rear cars.
				if ((segment >= 6)||(-1 == this.pathX[(segment + 1)]))
				{
					break;
				}

				computeDrawPosition(this.pathX[segment],	this.pathY[segment], this.pathX[(segment + 1)], this.pathY[(segment + 1)], k2); 

				d0 = direction;
				x0 = drawX; 
				y0 = drawY;
				// Records how far back the drawn train reaches; the next claim pass reserves that
				// many tiles.
				this.pathCount = (byte)(segment + 1);

				if ((Train.driveLeft == d0)||(Train.driveRight == d0))
				{
					carType += 15;
				}

				r0 = (y0 & 0xFFF | (x0 & 0xFFF) << 12 | (carType + 200 & 0xFF) << 24);

				if ((Train.driveLeft == d0)||(Train.driveRight == d0))
				{
					Railroad.trainSprites[Railroad.trainSpriteCount++] = r0;
				}
				else if (Train.driveUp == d0)
				{
					Train.drawBuf[drawArraySize++] = r0;
				}
				else
				{
					drawSprite(g, r0);
				}

				// Advances past the second half of this car to where the next car starts.
				k = k2 + (carLength + 4 << 6) / 32;
			} 
		}

		// Drains the upward buffer from its end, drawing those sprites back to front.
		while (drawArraySize > 0)
		{
			drawSprite(g, Train.drawBuf[(--drawArraySize)]);
		}

		return;
	}


	/**
	 * Resets and refills the shared sprite list, and draws blocked trains before the others so
	 * moving trains paint over them. Horizontal sprites are left in trainSprites sorted by y.
	 */
	public static void drawAll(Graphics g)
	{
		int i3;

		Railroad.trainSpriteCount = 0;

		// up to six sprites a train: engine, smoke and four cars
		if (6 * Railroad.trainCount > Railroad.trainSpriteCapacity)
		{
			// Grows capacity in steps of 80 until it exceeds six per train. Example: capacity 80
			// and 20 trains need 120, which gives 160.
			for (i3 = Railroad.trainSpriteCapacity; (i3 += 80) < 6 * Railroad.trainCount;){}

			Railroad.trainSpriteCapacity = 0;
			Railroad.trainSprites = new int[i3];
			if (null == Railroad.trainSprites)
			{
				return;
			}
			Railroad.trainSpriteCapacity = i3;
		}

		for (Train t = Train.first; 
				null != t; 
				t = t.next)
		{
			if (true == t.blocked)
			{
				t.drawTrain(g);
			}
		}
		for (Train t = Train.first; 
				null != t; 
				t = t.next)
		{
			if (false == t.blocked)
			{
				t.drawTrain(g);
			}
		}
		// Sort the collected sprites by y coordinate
		boolean changed;
		do
		{
			int prev = 0;
			changed = false;
			int cur;
			for (cur = 1; cur < Railroad.trainSpriteCount; cur++)
			{
				// Only the 12-bit y field is compared; the repeated swap passes end once a pass
				// swaps nothing, leaving ascending y order.
				if ( (Railroad.trainSprites[cur] & 0xFFF)- 
						(Railroad.trainSprites[prev] & 0xFFF)< 0)
				{
					i3 = Railroad.trainSprites[cur];
					Railroad.trainSprites[cur] = Railroad.trainSprites[prev];
					Railroad.trainSprites[prev] = i3;
					changed = true;
				}
				prev = cur;
			}
		}
		while (changed);

		return;
	}

	/**
	 * Resets the clip to the full canvas so each sprite starts from an unclipped area.
	 */
	private static void setClip(Graphics g)
	{
		g.setClip(0, 0, Railroad.canvas.getWidth(), Railroad.canvas.getHeight());
		return;
	}

}
