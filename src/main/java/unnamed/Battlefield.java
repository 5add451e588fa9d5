/*
 * Runs one level of the game: it loads the tile map, the spawn list and the per-type entity
 * graphics, steps the game each tick through a numbered phase state machine, and paints the tile
 * buffer, the entities sorted by y, an optional spotlight mask and the HUD. The loaders are meant
 * to run in order: loadMap, then loadSpawns (which queues resource ids in pendingResourceIds and
 * fills spawnedActors), then loadEntityGraphics (which consumes that queue), then startLevel
 * (which moves spawnedActors into UnitController). After that, updateFrame and paint are called
 * each frame. Both share the dirty flags, the phase fields and the static GameState,
 * UnitController and Session state.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Several methods reach the running level through GameState.controller instead of this, so the
 * instance in use must be the one stored there.
 */
public final class Battlefield
{
	/**
	 * One row per level index. Column 0 is the map data read by loadMap, column 1 is the spawn
	 * data read by loadSpawns, and column 2 is the tileset image. loadSpawns unloads the whole row
	 * once it has been read. Rows 8 and above are bonus levels.
	 */
	public static final long[][] levelResourceIds = {
		{ 62521198557102L, 88213712253388L, 95680073887900L },
		{ 67246637336000L, 89158530670085L, 115560417650801L },
		{ 71551727312863L, 90015529020925L, 147176474910573L },
		{ 75063267177876L, 91033970351160L, 170273931964766L },
		{ 79308458627164L, 92085946895047L, 192898664478531L },
		{ 81704217627554L, 92690223248391L, 192898664478531L },
		{ 83237094001538L, 93132224926677L, 218533057709910L },
		{ 87389524209361L, 94232828958191L, 192898664478531L },
		{ 87389524209361L, 94415491259199L, 192898664478531L },
		{ 87389524209361L, 94609170837974L, 192898664478531L },
		{ 87389524209361L, 94793256901207L, 192898664478531L },
		{ 87389524209361L, 95026000466288L, 192898664478531L },
		{ 87389524209361L, 95287960704282L, 192898664478531L },
		{ 87389524209361L, 95468352103969L, 192898664478531L }
	};

	/**
	 * These are the HUD sheet, effect strip image and spotlight image that loadMap loads by the same values and
	 * then releases.
	 */
	public static final long[] hudResourceIds = {
		240004523477486L,
		791474334295836L,
		792615984508119L
	};

	/**
	 * -1 means no level has been chosen yet; in restricted mode nextLevelIndex turns -1 into 0 and
	 * any other index into -1.
	 */
	public int levelIndex = -1;

	/**
	 * Map sizes are in 16-pixel tiles and are read as signed bytes, so only 1 to 127 give a usable
	 * grid.
	 */
	public byte mapWidth;
	public byte mapHeight;
	/**
	 * At height 0, a tile whose code is 0 or at least this value blocks movement in collides.
	 */
	public byte walkableTileLimit;
	/**
	 * Indexed [row][col]. The low six bits of each byte select a column of the tileset strip, and
	 * the top two bits give the tile height used by tileHeightAt.
	 */
	public byte[][] tileGrid;

	/**
	 * Read as a horizontal strip of 16-pixel tiles: tile code c is drawn from x = c*16.
	 */
	public Image tilesetImage;

	public SpriteSheet hudSheet;
	/**
	 * Started with type 14 when phase 4 begins. During normal levels, paint pins it to the right
	 * screen edge.
	 */
	public Bomb goArrow;

	/**
	 * Holds the tile columns from camera.x/16 onward plus the background. It is redrawn only when
	 * bufferDirty is set and is then shifted by camera.x%16 so that it scrolls smoothly between
	 * column changes.
	 */
	public Image mapBuffer;
	public Image spotlightImage;
	public int spotlightWidth, spotlightHeight;

	/**
	 * Sorted by ascending limitX in loadSpawns. scheduleIndex walks it forward, and setPhase(2)
	 * jumps to its last entry for the hidden room.
	 */
	public SpawnEntry[] spawnSchedule;
	/**
	 * Every item is cast to Mount when riderless entries are filtered, so only mounts may be
	 * placed here.
	 */
	public ObjectList mobileEntities;
	public ObjectList staticEntities;
	private int scheduleIndex;
	/**
	 * True when the whole map height fits between viewTop and viewBottom. Vertical scrolling is
	 * then skipped and the camera y is fixed at -viewTop.
	 */
	public boolean cameraLocked;
	/**
	 * Written by collides on each hit with the x or y offset that would move the point out of the
	 * blocking tile; the other component is 0.
	 */
	public static Point collisionPoint;
	private boolean bufferDirty;

	public ObjectList renderList;
	/**
	 * Cleared only by rebuildRenderList. Setting it makes the next rebuild recollect every visible
	 * entity.
	 */
	private boolean listDirty;

	/**
	 * paint sets this on every frame before its HUD checks, so the HUD blocks that test it run
	 * each frame.
	 */
	public boolean hudDirty;
	/**
	 * Screen rows between viewTop and viewBottom show the playfield. The HUD panels are drawn
	 * above and below them.
	 */
	public int viewTop;
	public int viewBottom;

	/**
	 * Bonus-level countdown in seconds-like steps: it starts at 30 and drops by one each 32 ticks
	 * while above 0. It also multiplies kill scores on bonus levels.
	 */
	public byte timeLeft;
	private int nextTimeTick;
	
	/**
	 * Values 0 to 10 are handled by updateFrame. setPhase is the usual way in, but updateFrame
	 * also sets phase 1 directly when the go arrow ends.
	 */
	public byte phase;
	/**
	 * Overwritten by every setPhase call before the switch, so after magic (phase 5) returns
	 * through setPhase(previousPhase), it holds 5.
	 */
	private byte previousPhase;
	/**
	 * Compared with == against the tick count, so a phase ends only if updateFrame runs on that
	 * exact tick.
	 */
	private int phaseEndTick;
	
	public byte magicLevel;
	public byte magicType;
	/**
	 * The background colour currently drawn, stepped toward targetColor at the end of each
	 * updateFrame.
	 */
	public int currentColor;
	public int targetColor;
	public RoomEntrance roomEntrance;
	
	/**
	 * These four fields hold the main-level state while the hidden room is active and are written
	 * back when phase 7 follows phase 10.
	 */
	private int savedScheduleIndex;
	private Point savedCamera;
	private byte savedThreshold;
	private byte[] savedActorSlots;
	
	/**
	 * The y coordinate in the world that the end-of-level spotlight centres on, taken from the
	 * bonus item placed in setPhase(8).
	 */
	private int endSpotlightY;

	/**
	 * The rows are entity types 0-13 and the columns are palette variants 0-5, matching the six
	 * palette-variant sheets built per type. Spawn variant bytes must be 0-5.
	 */
	private static boolean[][] variantLoadFlags = new boolean[14][6];
	/**
	 * Four slots per entity type, parallel to Mover.resourceIds: type t uses slots 4t to 4t+3. A
	 * nonzero slot means that resource still has to be loaded by loadEntityGraphics.
	 */
	private static long[] pendingResourceIds = new long[Mover.resourceIds.length];
	private static int spawnCount;
	/**
	 * Actors parsed by loadSpawns wait here, with their waves in actorWaves, until startLevel
	 * hands them to UnitController. A level may hold at most 22.
	 */
	private static Combatant[] spawnedActors = new Combatant[22];
	private static byte[] actorWaves = new byte[22];
	
	/**
	 * An x value of -1024 marks that no spotlight is drawn; paint resets it every frame.
	 */
	private static Point spotlightCenter = new Point(-1024, 0);
	/**
	 * A vertical offset applied to camera.y for one paint call during phase 5 with magicType 0,
	 * then removed again.
	 */
	private static int shakeAmount;

	/**
	 * The HUD multiplier text: byte 1 is overwritten with one digit each paint, and byte 2 stays
	 * 0.
	 */
	private static final byte[] multiplierBuf = { (byte) 'X', 0, 0 };
	private static final byte[] twoDigitBuf = { 0, 0, 0 };
	/**
	 * Six zero-padded score digits followed by a 0 byte. A score of 1234 becomes "001234", and
	 * only the low six digits of larger scores are shown.
	 */
	private static final byte[] scoreBuf = new byte[7];

	public final boolean isBonusLevel()
	{
		return levelIndex >= 8;
	}

	/**
	 * Returns the level to play next, or -1 when the run ends.
	 */
	public final int nextLevelIndex()
	{
		// In restricted mode, only level 0 is offered, and only when no level has been played yet.
		if (GameCanvasBase.restricted) return levelIndex == -1 ? 0 : -1;
		// On a bonus level, any remaining unit means the round was not cleared, so the same level
		// is replayed.
		if (isBonusLevel())
		{
			for (int i = 0; i < UnitController.units.length; i++)
				if (UnitController.units[i] != null)
					return levelIndex;
		}
		// Level 7 ends the normal levels and the last row ends the bonus levels. For example,
		// index 9 with no units left gives 10.
		if (levelIndex == 7 || levelIndex == levelResourceIds.length - 1)
			return -1;
		return levelIndex + 1;
	}

	/**
	 * The camera may scroll only up to the current schedule entry's limit. After the last entry,
	 * the limit is the right edge of the map: with mapWidth 40 and a 176-pixel screen, 640 - 176 =
	 * 464.
	 */
	private int cameraLimit()
	{
		return scheduleIndex != spawnSchedule.length
			? spawnSchedule[scheduleIndex].limitX()
			: (mapWidth << 4) - GameState.screenWidth;
	}

	/**
	 * Enters a phase and sets up its timers, colours and entities. previousPhase is written first,
	 * and updateFrame later branches on it.
	 */
	public final void setPhase(byte newPhase)
	{
		previousPhase = phase;
		switch (newPhase)
		{
		case 2:
			phase = newPhase;
			// Coming back from magic (phase 5) into phase 2 must not save the state again, because
			// that would overwrite the main-level state with the hidden room's.
			if (previousPhase != 5)
			{
				// remember the current state before entering the hidden room
				savedScheduleIndex = scheduleIndex;
				savedCamera = new Point(GameState.camera);
				savedThreshold = UnitController.currentWave;
				// The saved array object itself is kept, and a fresh array replaces it, so the
				// hidden room's changes do not touch the saved slots.
				savedActorSlots = UnitController.activeSlots;
				goArrow.reset();
				scheduleIndex = spawnSchedule.length - 1;
				// Puts the camera a full screen plus one tile past the last entry's limit, so the
				// room's view starts beyond the area used by the level.
				GameState.camera.x = spawnSchedule[scheduleIndex].limitX() + GameState.screenWidth + 16;
				UnitController.currentWave = 1;
				UnitController.activeSlots = new byte[UnitController.activeSlots.length];
				// Main-level units that were fighting are marked waiting and their slots are
				// emptied, so the room starts with no active attackers.
				for (int i = 0; i < UnitController.activeSlots.length; i++)
				{
					if (savedActorSlots[i] != -1)
					{
						Combatant e = UnitController.units[savedActorSlots[i]].unit;
						e.waiting = true;
					}
					UnitController.activeSlots[i] = -1;
				}
				GameState.player.current.spawnAt();
			}
			currentColor = targetColor = spawnSchedule[scheduleIndex].color;
			markDirty();
			break;
		// Phase 4 shows the go arrow. targetColor changes to the colour of the schedule entry that
		// updateFrame has just advanced to, and the colour blends there over 32 ticks.
		case 4:
			goArrow.start((byte)14, new Point(0, 0), 0, false, 0, 0, 0);
			playSound(8, 3);
			phase = newPhase;
			targetColor = spawnSchedule[scheduleIndex].color;
			phaseEndTick = GameState.tickCount + 32;
			break;
		case 1:
			phase = newPhase;
			targetColor = spawnSchedule[scheduleIndex].color;
			phaseEndTick = GameState.tickCount + 32;
			break;
		case 5:
			phase = newPhase;
			// The phase lasts 64 + 2*magicLevel ticks, so magicLevel 5 gives 74 ticks. The vibration is
			// lengthened by the same amount.
			phaseEndTick = GameState.tickCount + 64 + (magicLevel << 1);
			playSound(9, -1);
			vibrate(phaseEndTick - GameState.tickCount);
			break;
		// Phase 6 lasts 64 ticks. paint shows text 32 during it, and then updateFrame moves to
		// phase 7.
		case 6:
			phase = newPhase;
			phaseEndTick = GameState.tickCount + 64;
			GameState.controller.hudDirty = true;
			break;
		// Ending from phase 3 or 2 first goes through the timed phases 9 or 10, which call
		// setPhase(7) again later. Any other phase starts the fade that phase 7 waits on.
		case 7:
			if(phase == 3)
			{
				phase = 9;
				phaseEndTick = GameState.tickCount + 96;
			}
			else if(phase == 2)
			{
				phase = 10;
				phaseEndTick = GameState.tickCount + 96;
			}
			else
			{
				phase = newPhase;
				((GameCanvasBase)GameState.gameScreen).setFade(8, 0);
			}
			break;
		// Phase 8 stages the end-of-level scene: the bonus item, a stealing Thief, up to two magic
		// pots and the player, all placed around the screen centre.
		case 8:

			targetColor = 0;
			phase = newPhase;
			Point bonusItemPos = new Point(
				GameState.camera.x + GameState.centerX,
				(mapHeight * 16) / 2);
			// Moves the item down one tile at a time until the point is clear at height 0, so it
			// never sits inside a blocking tile.
			while(collides(bonusItemPos, 0))
				bonusItemPos.y += 16;
			Mover bonusItem = new Item((byte)9, bonusItemPos, (byte)-1);
			staticEntities.add(bonusItem);

			endSpotlightY = bonusItem.getCenter().y - bonusItem.body.getFrameHeight();

			Thief thief = new Thief(bonusItemPos, (byte)0, false, (byte)2, true);
			// Wave 127 makes isActiveUnit pick this unit in phases 3 and 8. updateFrame reads the
			// last entry of UnitController.units as this Thief, which is the spare slot
			// startLevel allocates.
			UnitController.add(thief, (byte)127);

			// The thief starts just left of the visible area, level with the bottom half of the
			// item.
			thief.setPosition(new Point(
				GameState.camera.x - thief.body.getFrameWidth(),
				bonusItem.getCenter().y + bonusItem.body.getFrameHeight() / 2));
			
			// Each pot takes one magic level from the player, so at most two pots appear. For
			// example, magic level 3 gives two pots and leaves 1, and magic level 1 gives one pot.
			for(int i = 0; i < 2 && GameState.player.current.magicLevel > 0; i++)
			{
				if(GameState.player.current.magicLevel > 0){GameState.player.current.magicLevel--;GameState.controller.hudDirty = true;}
				Mover magicPot = new Item((byte)4, bonusItemPos, (byte)-1);
				magicPot.body.position.copyFrom(new Point(
					bonusItemPos.x - GameState.player.current.body.getFrameWidth() + magicPot.body.getFrameWidth()*i*2,
					bonusItemPos.y + bonusItem.body.getFrameHeight() / 2));
				staticEntities.add(magicPot);
			}

			// The player's mount is removed and both sides are unlinked before the riderless
			// mounts are purged below.
			if(GameState.player.current.hasMount())
			{
				mobileEntities.remove(GameState.player.current.getMount());
				GameState.player.current.getMount().dismount();
				GameState.player.current.dismount();
			}

			for(int i = 0; i < mobileEntities.size; i++)
			{
				// removeAt shifts later items down, so i is stepped back to avoid skipping the
				// next mount.
				if(!((Mount)mobileEntities.items[i]).hasRider())
				{
					mobileEntities.removeAt(i);
					i--;
				}
			}

			Point playerPos = new Point(
				bonusItemPos.x - GameState.player.current.body.getFrameWidth(),
				bonusItem.getCenter().y);
			GameState.player.current.placeAt(playerPos, groundHeightAt(playerPos));
			GameState.player.current.setMode((byte)22);
			GameState.player.current.setFacingLeft(false);

			// Only the Thief has wave 127, so isActiveUnit now selects it alone.
			UnitController.currentWave = 127;
			((GameCanvasBase)GameState.gameScreen).setFade(-32, 0xFF000000);
			markDirty();
			rebuildRenderList();
			break;
		default:
			phase = newPhase;
			break;
		}
	}


	/**
	 * Returns at once when tileGrid is already set, so calling it again keeps the loaded map and
	 * buffers.
	 */
	public final void loadMap()
	{
		if(tileGrid != null) return;
		ByteArrayInputStream bais = null; DataInputStream dis = null;
		
		tilesetImage = GameCanvasBase.resources.getImage(levelResourceIds[levelIndex][2]);
		try
		{
			ByteSlice levelData = GameCanvasBase.resources.getByteSlice(levelResourceIds[levelIndex][0]);
			bais = new ByteArrayInputStream(levelData.data, levelData.offset, levelData.length);
			dis = new DataInputStream(bais);
			int col = 0; int row = 0;
			
			// The layout is width, height and walkableTileLimit, one signed byte each, then
			// width*height tile bytes row by row. A read error ends the load quietly with the grid
			// partly filled.
			mapWidth = dis.readByte();
			mapHeight = dis.readByte();
			// The grid is allocated before the third header byte is read, so a short stream still
			// leaves a correctly sized grid.
			tileGrid = new byte[mapHeight][mapWidth];
			walkableTileLimit = dis.readByte();
			
			do
			{
				tileGrid[row][col] = dis.readByte();
				// Tiles are filled row by row, and the column wraps to 0 when it reaches mapWidth.
				if(++col == mapWidth) {col = 0;row++;}
				
			} while (row != mapHeight);
		} catch (Exception e) { }
		
		// Closing failures are ignored, because the data is already in the grid.
		try {if (dis != null) dis.close(); if (bais != null) bais.close();} catch (Exception ee) { }

		// HUD graphics, the effect sheet and the HUD layout are set up only once; spotlightImage
		// being non-null marks that they are already done.
		if (spotlightImage == null)
		{
			hudSheet = GameCanvasBase.resources.getSpriteSheet(hudResourceIds[0]);
			Image maskImage = GameCanvasBase.resources.getImage(hudResourceIds[2]);

			spotlightWidth = maskImage.getWidth();
			spotlightHeight = maskImage.getHeight();

			spotlightImage = maskImage;
			SpriteSheet effectSheet = new SpriteSheet();
			Image effectImage = GameCanvasBase.resources.getImage(hudResourceIds[1]);
			// The effect strip is cut into three equal frames across its width at full height, and
			// the sheet becomes the shared sheet for SpriteEffect.
			effectSheet.loadGrid(GameCanvasBase.resources.getImage(791474334295836L), effectImage.getWidth() / 3, effectImage.getHeight(), 0, 0);
			SpriteEffect.spriteSheet = effectSheet;

			// The playfield starts below the top HUD panel, offset by one line of the large font.
			// The bottom panel takes the same frame height.
			viewTop = -MenuScreen.textRenderers[1].lineHeight + hudSheet.getFrameValue(6, 3);
			viewBottom = GameState.screenHeight - hudSheet.getFrameValue(6, 3);

			GameState.sound.loadRange(0x01, 10);

			// Once the HUD images and sheet have been taken, their resource entries are dropped
			// from the loader.
			GameCanvasBase.resources.unloadKeys(hudResourceIds);
		}

		// 16 extra pixels of width hold the partly shown column while scrolling, and 16 extra rows
		// hold a repeat of the last tile row.
		mapBuffer = Image.createImage(GameState.screenWidth + 16, mapHeight * 16 + 16);

		cameraLocked = viewBottom - viewTop >= mapHeight * 16;
	}




	/**
	 * Parses the level's spawn records into actors, mounts, the room entrance and the camera
	 * schedule, then queues the graphics of every type and variant in use. It does nothing while
	 * units already exist.
	 */
	public final void loadSpawns()
	{
		if(UnitController.units == null)
		{
			spawnCount = 0;
			staticEntities = new ObjectList(2, 2);
			
			// The hero's graphics are queued only when Actor reports an empty cache; type 13
			// variant 0 is always queued.
			variantLoadFlags[GameState.menu.selectedHero][0] = Actor.isCacheEmpty();
			variantLoadFlags[0x0D][0x00] = true;
			
			ByteArrayInputStream bais = null;
			DataInputStream dis = null;
			
			try
			{
				ByteSlice spawnSlice = GameCanvasBase.resources.getByteSlice(levelResourceIds[levelIndex][1]);
				bais = new ByteArrayInputStream(spawnSlice.data,spawnSlice.offset,spawnSlice.length);
				dis = new DataInputStream(bais);
				
				int numSpawnEntries = dis.readByte();
				ObjectList rawSchedule = new ObjectList(32, 4);
				mobileEntities = new ObjectList(8, 1);
				
				for(int i = 0; i < numSpawnEntries; i++)
				{
					// Stored types are offset by 2. Types 3 to 5, 6, 7 to 9, 10 and 12 have their
					// own record layouts, and any other type is read as a schedule entry of int,
					// byte and short.
					int entityType = dis.readByte() + 2;
					
					switch(entityType)
					{
						case 0x03: case 0x04: case 0x05:
						{
							byte variant = dis.readByte();
							// Variant is used directly as a column of variantLoadFlags, so it must
							// be 0 to 5.
							variantLoadFlags[entityType][variant] = true;
							boolean hidden = dis.readBoolean();
							byte hostKind = dis.readByte();
							actorWaves[spawnCount] = dis.readByte();
							Point aSpawn = new Point(dis.readShort(), dis.readShort());
							// A hostKind of 1 gives a Mount host and 2 gives FireMount variant 0. Any
							// other positive value gives FireMount variant 1. The host is updated from
							// mobileEntities.
							if(hostKind > 0)
							{
								Mount aHost = null;
								if(hostKind == 1)
								{
									aHost = new Mount((byte)0x0B, aSpawn, (byte)0, hidden);
									variantLoadFlags[0x0B][0x00] = true;
								}
								else
								{
									if(hostKind == 2)
									{
										aHost = new FireMount((byte)0, aSpawn, hidden);
										variantLoadFlags[0x0C][0x00] = true;
									}
									else
									{
										aHost = new FireMount((byte)1, aSpawn, hidden);
										variantLoadFlags[0x0C][0x01] = true;
									}
								}
								// The mount is kept in mobileEntities and is updated from there.
								// The Combatant is built around it.
								spawnedActors[spawnCount] = new Combatant((byte)entityType, aHost, variant, hidden);
								mobileEntities.add(aHost);
							}
							else
							{
								spawnedActors[spawnCount] = new Combatant((byte)entityType, aSpawn, variant, hidden);
							}
							spawnCount++;
							break;
						}
						case 0x06:
						{
							byte variant = dis.readByte();
							boolean hidden = dis.readBoolean();
							byte ammo = dis.readByte();
							actorWaves[spawnCount] = dis.readByte();
							variantLoadFlags[entityType][variant] = true;
							spawnedActors[spawnCount] = new Thief(new Point(dis.readShort(), dis.readShort()), variant, hidden, ammo, false);
							spawnCount++;
							break;
						}
						case 0x07: case 0x08: case 0x09:
						{
							byte variant = dis.readByte();
							variantLoadFlags[entityType][variant] = true;
							boolean hidden = dis.readBoolean();
							actorWaves[spawnCount] = dis.readByte();
							if(entityType == 0x09)
								spawnedActors[spawnCount] = new Boss(variant, new Point(dis.readShort(), dis.readShort()), hidden);
							else
								spawnedActors[spawnCount] = new HeavyEnemy((byte)entityType, new Point(dis.readShort(), dis.readShort()), variant, hidden);
							spawnCount++;
							break;
						}
						case 0x0a:
						{
							byte variant = dis.readByte();
							variantLoadFlags[entityType][variant] = true;

							boolean hidden = dis.readBoolean();
							actorWaves[spawnCount] = dis.readByte();
							spawnedActors[spawnCount] = new Combatant((byte)entityType, new Point(dis.readShort(), dis.readShort()), variant, hidden);
							spawnCount++;
							break;
						}
						case 0x0c:
						{
							// Only one entrance is kept; a later record replaces an earlier one.
							roomEntrance = new RoomEntrance(new Point(dis.readShort(), dis.readShort()));
							break;
						}
						default:
							rawSchedule.add(new SpawnEntry(dis.readInt(), dis.readByte(), dis.readShort()));
					}
				}
				
				// sort the schedule by ascending limit
				spawnSchedule = new SpawnEntry[rawSchedule.size];
				scheduleIndex = 0;
				while(rawSchedule.size > 0)
				{
					int index = 0;
					for(int k = 1; k < rawSchedule.size; k++) if (((SpawnEntry)rawSchedule.items[k]).limitX() < ((SpawnEntry)rawSchedule.items[index]).limitX()) index = k;
					spawnSchedule[scheduleIndex] = (SpawnEntry)rawSchedule.removeAt(index);
					scheduleIndex++;
				}
				// scheduleIndex served as the write position while sorting and is reset here for
				// play.
				scheduleIndex = 0;
				
			}
			catch (Exception e) { }
			try { if (bais != null) bais.close(); if (dis != null) dis.close(); } catch (Exception e) { }	
			
			GameCanvasBase.resources.unloadKeys(levelResourceIds[levelIndex]);
			
			ByteUtil.gcAndPause();
			
			// A type with any flagged variant gets all four of its resource ids queued. For
			// example, type 3 copies slots 12 to 15.
			for(int i = 0; i < 14; i++)
			{
				boolean flagged = false;
				for(int k = 0; k < 6 && !flagged; k++) if(variantLoadFlags[i][k]) flagged = true;
				if (flagged)
				{
					pendingResourceIds[i << 2] = Mover.resourceIds[i << 2];
					pendingResourceIds[(i << 2) + 3] = Mover.resourceIds[(i << 2) + 3];
					pendingResourceIds[(i << 2) + 1] = Mover.resourceIds[(i << 2) + 1];
					pendingResourceIds[(i << 2) + 2] = Mover.resourceIds[(i << 2) + 2];
				}
			}
			// Starts loading the queued ids. loadEntityGraphics reads them afterwards.
			GameCanvasBase.resources.start(pendingResourceIds);
		}
	}

	/**
	 * For each queued type, from 13 down to 0, this builds one sprite sheet per flagged palette
	 * variant by rewriting the palette chunk of the type's PNG in place, fixes its CRC, decodes
	 * the image and hands the sheets to Actor.loadType.
	 */
	public final void loadEntityGraphics()
	{
		// The standard byte table for the reflected CRC-32 used by PNG chunks. It is built per
		// call and dropped at the end.
		if(crcTable == null)
		{
			crcTable = new long[256];
			for (int i = 0; i < 256; i++)
			{
				long crc = i;
				for (int bit = 0; bit < 8; bit++)
				{
					if ((crc & 1L) == 1) crc = (crc >> 1) ^ 0xEDB88320L;
					else crc = crc >> 1;
				}
				crcTable[i] = crc;
			}
		}
		
		Actor.allocate(0x0E);
		
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		
		try
		{
			for(byte b = 13; b >= 0; b--)
			{
				if (pendingResourceIds[b << 2] != 0x00)
				{					
					SpriteSheet[] variantSheets = new SpriteSheet[0x06];
										
					ByteSlice tableSlice = GameCanvasBase.resources.getByteSlice(Mover.resourceIds[b << 2]);
					// The first resource is a table of shorts passed to SpriteSheet.load as the frame
					// index.
					short[] frameTable = new short[tableSlice.length / 2];		
					for(int i = 0; i < frameTable.length; i++)
						frameTable[i] = ByteUtil.readShort(tableSlice.data, tableSlice.offset + (i << 1));
					
					ByteSlice imageSlice = GameCanvasBase.resources.getByteSlice(Mover.resourceIds[(b << 2) + 1]);
					byte[] imageBytes = imageSlice.data;
					
					// locate the PLTE chunk of the image
					int plteOffset = imageSlice.offset;
					while(true)
					{
						if(imageBytes[plteOffset] == 0x50 && imageBytes[plteOffset + 1] == 0x4C && imageBytes[plteOffset + 2] == 0x54 && imageBytes[plteOffset + 3] == 0x45)
							break;
						plteOffset++;
					}
					// The four bytes before the chunk type hold the chunk's data length. Dividing
					// by 3 bytes per RGB entry gives the colour count, so a length of 48 means 16
					// colours.
					int colorCount = ByteUtil.readInt(imageBytes, plteOffset - 4) / 0x03;
					for(int i = 0; i < variantSheets.length; i++)
					{
						if (variantLoadFlags[b][i])
						{
							variantLoadFlags[b][i] = false;
							// Without a fourth resource, the image is decoded with its own
							// palette.
							if(pendingResourceIds[(b << 2) + 3] != 0x00)
							{
								int dest = plteOffset + 4;
								
								ByteSlice paletteChunk = GameCanvasBase.resources.getByteSlice(Mover.resourceIds[(b << 2) + 3]);
								byte[] palettes = paletteChunk.data;
								
								// The palette resource is a run of records, each a count byte
								// followed by count*3 colour bytes. h is advanced to the data of
								// record i. For example, with first record count 16, h moves from
								// offset+1 to offset+50, and the count for record 1 sits at
								// offset+49.
								int h = paletteChunk.offset + 1;
								for (int j = 0; j != i; j++)
									h = palettes[h - 1] * 3 + h + 1;
								// The new colours overwrite the image bytes themselves, so each
								// variant has to be decoded right after its patch, before the next
								// variant replaces it.
								System.arraycopy(palettes, h, imageBytes, dest, palettes[h - 1] * 3);
								
								// recompute the CRC of the replaced palette chunk
								int crcPos = dest + colorCount * 3;
								long crc = 0xFFFFFFFFL;
								for(int k = plteOffset; k < crcPos; k++)
									crc = crc >> 8 ^ crcTable[(int)((crc ^ imageBytes[k]) & 0xFFL)];
								
								crc = ~crc;
								imageBytes[crcPos++] = (byte) (crc >> 24);
								imageBytes[crcPos++] = (byte) (crc >> 16);
								imageBytes[crcPos++] = (byte) (crc >> 8);
								imageBytes[crcPos] = (byte) (crc);
							}
							
							// If decoding throws, a null image is passed on to SpriteSheet.load.
							variantSheets[i] = new SpriteSheet();
							Image variantImage = null; try{variantImage = Image.createImage(imageBytes, imageSlice.offset, imageSlice.length);}catch(Exception e){ }
							variantSheets[i].load(variantImage, frameTable);
						}
						
					}
					
					ByteSlice cellSlice = GameCanvasBase.resources.getByteSlice(Mover.resourceIds[(b << 2) + 2]);
					
					bais = new ByteArrayInputStream(cellSlice.data,cellSlice.offset,cellSlice.length);
					
					dis = new DataInputStream(bais);						
					
					// The third resource is the cell data. Variants that were not flagged stay
					// null in variantSheets.
					Actor.loadType(b, dis, variantSheets);					
					
					try {dis.close(); bais.close();} catch (Exception ee) { System.out.println("ee1=" + ee);}
					dis = null; bais = null;
				}
				
				// All four slots are released and zeroed for every type, so after this call
				// nothing stays pending.
				for(int m = 0; m < 4; m++)
				{
					GameCanvasBase.resources.unload(pendingResourceIds[(b << 2) + m]);
					pendingResourceIds[(b << 2) + m] = 0x00;
				}
			}
			
		}catch (Exception e) { }
		
		try {if (bais != null) bais.close(); if (dis != null) dis.close();} catch (Exception ee) { }
		crcTable = null;
		ByteUtil.gcAndPause();
	}

	/**
	 * Turns the parsed actors into UnitController entries on a fresh level, prepares the go arrow
	 * and the room entrance marker, and creates or respawns the hero.
	 */
	public final void startLevel()
	{
		if(UnitController.units == null)
		{
			int count = spawnCount;
			
			UnitController.activeThieves = 0; 
			UnitController.unitsChanged = true;
			// One slot more than the spawned actors is allocated, so that setPhase(8) can add the
			// Thief as the last entry.
			UnitController.units = new UnitController[count + 1];
			UnitController.unitCount = 0;
			// Four attacker slots, with -1 marking a free slot.
			UnitController.activeSlots = new byte[] {-1, -1, -1, -1};
			UnitController.attackers = new byte[]{-1, -1};
			UnitController.targetSides = new byte[]{UnitController.NONE, UnitController.NONE};
			
			for(int i = 0; i < spawnCount; i++)
			{
				UnitController.add(spawnedActors[i], actorWaves[i]);
				// Static references are cleared once handed over, so the next level's parse starts
				// empty.
				spawnedActors[i] = null;
			}
		}
		
		if(goArrow == null) goArrow = new Bomb();
		else goArrow.reset();
		if(roomEntrance != null)
		{
			// The shared marker is shifted by half its frame bottom and by its left-edge distance
			// on each call, and the ground height is taken under its resulting base point.
			RoomEntrance.marker.setSequence((byte)0x03);
			RoomEntrance.marker.position.y -= RoomEntrance.marker.getFrameBottom() / 2;
			RoomEntrance.marker.position.x += RoomEntrance.marker.getDistanceToLeftEdge();
			roomEntrance.groundHeight = GameState.controller.groundHeightAt(RoomEntrance.marker.getBasePoint());
		}
		if (GameState.player.current == null)
		{
			GameState.player.current = new Hero(GameState.menu.selectedHero);
			// A bonus level starts the hero with 80 health, one life and a zero score. Normal
			// levels restore their values from the saved game.
			if(GameState.controller.isBonusLevel())
			{
				GameState.player.current.hp = 80;
				Session.lives = 1;
				Session.bonusRound = 1;
				Session.score = 0;
			}
			else
			{
				// For a normal level, savedGame[2] is the number of gained levels, [3] the health
				// (0 means start health) and [4] the lives.
				for(int i = 0; i < GameState.savedGame[2]; i++) GameState.player.current.addMagicLevel();
				GameState.player.current.hp = GameState.savedGame[3];
				if(GameState.player.current.hp == 0) GameState.player.current.hp = Hero.getMaxHp();
				Session.lives = GameState.savedGame[4];
				Session.score = GameState.savedScore;
			}
		}
		GameState.player.current.spawn();
		listDirty = true;
	}

	
	/**
	 * Static entities are also added straight to the render list, so they show without waiting for
	 * a rebuild.
	 */
	public final void add(Mover entity)
	{
		staticEntities.add(entity);
		renderList.add(entity);
	}
	
	/**
	 * Hidden first, then taken out of both lists. Callers that iterate staticEntities must step
	 * their index back afterwards.
	 */
	public final void remove(Mover entity)
	{
		entity.hide();
		renderList.remove(entity);
		staticEntities.remove(entity);
	}
		
	/**
	 * Keeps only the low six bits, so the result is 0 to 63.
	 */
	private final byte tileAt(int row, int col)
	{
		return (byte)(tileGrid[row][col] & 0x3F);
	}
	
	/**
	 * Height codes 0, 1 and 2 give 0, 16 and 32 pixels, and code 3 gives -1024. For example, byte
	 * 0x85 has height code 2, so height 32, and tile code 5.
	 */
	private final int tileHeightAt(int row, int col)
	{
		if(((tileGrid[row][col] >> 6) & 0x3) == 0x3) return -1024;
		return ((tileGrid[row][col] >> 6) & 0x3) << 4;
	}
	
	/**
	 * The column is clamped to the map, while rows outside the map report height 0.
	 */
	public final int groundHeightAt(Point pos)
	{
		int col = pos.x / 16;
		int row = pos.y / 16;
		int tileHeight = 0;
		if(col < 0) col = 0;else if(col >= mapWidth) col = mapWidth - 1;
		if(row >= 0 && row < mapHeight) tileHeight = tileHeightAt(row, col);
		return tileHeight;
	}
	
	/**
	 * Tests a point at the given height against the map. On a hit, collisionPoint gets the
	 * push-out offset. Integer division truncates toward zero, so a y between -15 and -1 still
	 * counts as row 0.
	 */
	public final boolean collides(Point pos, int physHeight)
	{
		int col = pos.x / 16;
		int row = pos.y / 16;
		boolean collision = false;
		if(col < 0) col = 0; else if(col >= mapWidth) col = mapWidth - 1;
		
		// Points below the map are pushed back up by one pixel more than their overshoot; points
		// above are pushed down to y = 0.
		if(row >= mapHeight)
		{
			collision = true;collisionPoint = new Point(0, (mapHeight << 4) - pos.y - 1);
		}
		else if(row < 0) {collision = true; collisionPoint = new Point(0, -pos.y);}
		else
		{
			byte tileCode = tileAt(row, col);
			int tileHeight = tileHeightAt(row, col);
			// A tile higher than the mover acts as a wall. The neighbouring tiles decide which
			// side the point is pushed toward.
			if(physHeight < tileHeight)
			{
				if(col == 0)
				{
					collision = true;
					collisionPoint = new Point(pos.x - 1, 0);
				}
				else if(tileHeightAt(row, col-1) < tileHeight)
				{
					collision = true;
					collisionPoint = new Point((col << 4) - pos.x - 1, 0);
				}
				else if(col + 1 != mapWidth && tileHeightAt(row, col+1) >= tileHeight)
				{
					if(row + 1 != mapHeight && (row < 0 || tileHeightAt(row+1, col) < tileHeight))
					{
						collision = true;
						collisionPoint = new Point(0, (row << 4) + 16 - pos.y);
					}
					else if(row + 1 != mapHeight && row > 0 && tileHeightAt(row-1, col) >= tileHeight)
					{
						collision = true;
						collisionPoint = new Point((col << 4)+16 - pos.x + 1, 0);
					}
					else
					{
						collision = true;
						collisionPoint = new Point(0, (row << 4) - pos.y - 1);
					}
				}
				else
				{
					// With a lower tile on the right, or at the map's right end, the point is
					// pushed out to the right: column 5 with x 83 gives 96 - 83 + 1 = 14.
					collision = true;
					collisionPoint = new Point((col << 4) + 16 - pos.x + 1, 0);
				}
			}
			else if(tileHeight==0&&(tileCode > walkableTileLimit-1 || tileCode == 0))
			{
				collision = true;
				collisionPoint = new Point(0, (row << 4) + 16 - pos.y);
			}
		}
		return collision;
	}
	
	
	/**
	 * Advances the level by one tick according to the phase. It returns true only from phase 7
	 * once the fade has finished and the level is over, telling the caller to move on.
	 */
	public final boolean updateFrame()
	{	
				
		if(GameCanvasBase.isFading()) hudDirty = true;

		// Restarts sound 1 whenever it has stopped, while setting 1 is on and the game is not
		// paused.
		if (GameState.settings[1] != 0 && GameCanvasBase.pauseState == 0 && !GameState.sound.isActive(0x01))
				GameState.sound.start(1);

		switch(phase)
		{
			// Phase 0 sets up the view, fades in from black, starts the bonus timer and moves
			// straight to phase 1.
			case 0:
			{
				currentColor = targetColor = spawnSchedule[scheduleIndex].color;
				((GameCanvasBase)GameState.gameScreen).setFade(-32, 0xFF000000);
				if(isBonusLevel()) {timeLeft = 30; nextTimeTick = GameState.tickCount + 32;}
				if(cameraLocked) GameState.camera.y = -viewTop;
				markDirty();
				setPhase((byte)1);
				rebuildRenderList();
				break;
			}
			case 4:
			{		
				goArrow.update();
				// Phase 1 is set directly, without setPhase, so previousPhase keeps its value.
				if(phaseEndTick == GameState.tickCount)
				{
					goArrow.reset();
					phase = 1;
				}
			}
			// fall through
			case 8:
			{
				// In phase 8, play continues only after the fade. Once the Thief stops stealing
				// and the player is back in state 0, the scene moves on to phase 3.
				if(phase == 8)
				{
					if(GameCanvasBase.isFading()) break;

					if(!((Thief)UnitController.units[UnitController.units.length - 1].unit).stealing)
					{
						GameState.player.current.resetFlags();
						if(GameState.player.current.getState() == 0) { setPhase((byte)3); }
					}
				}
			}
			// fall through
			case 9:
			case 10:
			{
				// Phase 9 ends at its timer or when one static entity is left. Phase 10 ends at
				// its timer or when none are left.
				if((phase == 9 && (phaseEndTick == GameState.tickCount||staticEntities.size ==1)) ||
					(phase == 10 && (phaseEndTick == GameState.tickCount||staticEntities.size == 0)))
				{
					setPhase((byte)7);
					break;
				}
			}
			// fall through
			case 1: case 2: case 3:
			{
				// Phases 1 to 4 and 8 to 10 share the normal game step below, unless a case above
				// has broken out.
				boolean waveAdvanced = false;
				
				if(UnitController.unitsChanged)
				{
					// The smallest absolute wave among living active units. It stays -1 when every
					// slot is empty or dead.
					byte nearestLane = -1;
					for(int i = 0; i < UnitController.activeSlots.length; i++)
					{
						if (UnitController.activeSlots[i] != -1)
						{
							if(UnitController.units[UnitController.activeSlots[i]].unit.isDead())
							{
								Combatant actor = UnitController.units[UnitController.activeSlots[i]].unit;
								// Bonus kills score value times timeLeft. Normal kills score value
								// times the multiplier times (3 - savedGame[5]). For example,
								// value 100, experience 13 and savedGame[5] 1 give 100 * 3 * 2 =
								// 600.
								if(GameState.controller.isBonusLevel())
									Session.score += actor.getScoreValue() * GameState.controller.timeLeft;
								else
									Session.score += actor.getScoreValue() * (GameState.player.current.experience / 6 + 1) * (3 - GameState.savedGame[5]);
								GameState.controller.hudDirty = true;
								UnitController.units[UnitController.activeSlots[i]] = null;
								UnitController.activeSlots[i] = -1;					
							}
							else if (nearestLane < 0 ||  Math.abs(UnitController.units[UnitController.activeSlots[i]].wave) < nearestLane)
								nearestLane = (byte)(Math.abs(UnitController.units[UnitController.activeSlots[i]].wave));
						}
					}
					UnitController.unitsChanged = false;
					// Waves advance only while no thieves are active, except in the hidden room.
					if(UnitController.activeThieves == 0 || GameState.controller.phase == 2)
					{
						if(nearestLane == -1)
						{
							UnitController.nextWave();
							waveAdvanced = true;
						}
						else if(nearestLane > UnitController.currentWave)
						{
							UnitController.currentWave = nearestLane;
							waveAdvanced = true;
						}
					}
				}
				
				if(waveAdvanced)
				{
					// A bonus level ends once any wave after the first is reached.
					if(isBonusLevel() && UnitController.currentWave > 1)
					{
						setPhase((byte)7);
						break;
					}

					// While the current entry's wave is still ahead, or is negative, the level
					// stays in this section. Otherwise the schedule moves on and the go arrow is
					// shown.
					if((spawnSchedule[scheduleIndex].wave >= UnitController.currentWave) ||
						(spawnSchedule[scheduleIndex].wave <= -1))
					{
						boolean active = false;
						for(int i = 0; i < UnitController.units.length; i++)
						{
							if(UnitController.units[i] != null && isActiveUnit(UnitController.units[i])) { active = true; break;}
						}
						// No unit is left that the current phase can use, so the level ends.
						if(!active)
						{
							setPhase((byte)7);
							return false;
						}
						// An entry with wave -1 in phase 1 pushes the wave on when no unit with a
						// wave from 0 to the current wave remains.
						if(phase == 1 && spawnSchedule[scheduleIndex].wave == -1)
						{
							boolean realActive = false;
							for(int i = 0; i < UnitController.units.length; i++)
								if(UnitController.units[i] != null &&  UnitController.units[i].wave >= 0 && UnitController.units[i].wave <= UnitController.currentWave) { realActive = true; break; }
							if(!realActive) UnitController.nextWave();
						}
					}
					else
					{
						scheduleIndex++;
						setPhase((byte)4);
					}
					listDirty = true;
				}
				
				// An entry fires once the hero's x reaches triggerX minus half the screen. For
				// example, triggerX 400 with centerX 88 fires at x 312.
				if(spawnSchedule[scheduleIndex].wave != -1 && !spawnSchedule[scheduleIndex].done)
				{
					
					SpawnEntry entry = spawnSchedule[scheduleIndex];
					int heroX = GameState.player.current.body.position.x;
					if(entry.triggerX - GameState.centerX <= heroX) entry.done = true;
					if(entry.done)
					{
						if(spawnSchedule[scheduleIndex].wave > UnitController.currentWave) UnitController.nextWave();
						listDirty = true;
					}
				}
			
				Session g = GameState.player;
				int input = GameCanvasBase.keyState;
				// Two-bit combinations are tested before single bits, so keyState 0x09 gives
				// direction 2 rather than 1 or 3.
				if((input & 0x09) == 0x09)
					g.current.planWalk((byte)2);
				else if((input & 0x0A) == 0x0A)
					g.current.planWalk((byte)4);
				else if((input & 0x06) == 0x06)
					g.current.planWalk((byte)6);
				else if((input & 0x05) == 0x05)
					g.current.planWalk((byte)8);
				else if((input & 0x01) == 0x01)
					g.current.planWalk((byte)1);
				else if((input & 0x08) == 0x08)
					g.current.planWalk((byte)3);
				else if((input & 0x02) == 0x02)
					g.current.planWalk((byte)5);
				else if((input & 0x04) == 0x04)
					g.current.planWalk((byte)7);
				
				if ((input & Session.attackKeyMask()) == Session.attackKeyMask())
				{
					Hero player = g.current;
					if(player.body.sequenceIndex == 3)
					{
						player.chooseAction();
						player.alerted = true;
					}
					else
					{
						player.pendingAction = 21;
						player.actionParam = 0;
						player.alerted = false;
					}
					// The attack bit is cleared once handled, so a held key acts only once. It is
					// bit 0x80 with swapKeys set and 0x20 otherwise.
					GameCanvasBase.keyState &= GameState.swapKeys ? 0xFF7F : 0xFFDF;
				}
				if ((input & 0x40) == 0x40)
				{g.current.chooseAction(); GameCanvasBase.keyState &= 0xFFBF;}
				if ((input & 0x10) == 0x10 || (input & Session.jumpKeyMask()) == Session.jumpKeyMask())
					{g.current.planJump(); GameCanvasBase.keyState &= 0xFFEF & (GameState.swapKeys ? 0xFFDF : 0xFF7F);}
				// Magic starts only on normal levels, outside the scripted phases and fades, and
				// only with at least one magic level.
				if((input & 0x100) == 0x100 && g.current.magicLevel > 0 && GameState.controller.phase != 7 && GameState.controller.phase != 5
						&& GameState.controller.phase != 8 && GameState.controller.phase != 3 && GameState.controller.phase != 9 && !GameState.controller.isBonusLevel() && !GameCanvasBase.isFading())
				{g.current.pendingAction = 16; g.current.actionParam = 0; GameCanvasBase.keyState &= 0xFEFF;}
				
				if(g.current.isDead())
				{
					// Losing the last life starts the game-over phase; otherwise the hero is put
					// back at its spawn.
					if(--Session.lives == 0)
					{GameState.controller.setPhase((byte)6); }
					else
					g.current.placeAtSpawn();
				}
				
				g.current.applyAction();
				g.current.update();
				
				// Magic can start during the player or unit update, and then the rest of the
				// frame is skipped.
				if(phase == 5) return false;
				
				// A unit update may empty its slot in units or start magic, so the entry and the
				// phase are checked again after each call.
				for(int i = 0; i < UnitController.units.length; i++)
				{
					if(UnitController.units[i] != null && isActiveUnit(UnitController.units[i]))
					{
						UnitController.units[i].update();
						if(phase == 5) return false;
						if(UnitController.units[i] != null && GameState.player.current.canHit() && !UnitController.units[i].unit.isFrozen() && UnitController.units[i].unit.isOnScreen(true)){GameState.player.current.attack(UnitController.units[i].unit);}
						if(UnitController.units[i] != null && !GameState.player.current.isFrozen() && UnitController.units[i].unit.canHit()){UnitController.units[i].unit.attack(GameState.player.current);}
					}
				}
				for(int i = 0; i < mobileEntities.size; i++)
				{
					// removeAt shifts the list, so the index is stepped back after each removal.
					if (((Mover)mobileEntities.items[i]).update())
						renderList.remove(mobileEntities.removeAt(i--));
				}
				
				for(int i = 0; i < staticEntities.size; i++)
				{
					if (((Mover)staticEntities.items[i]).update())
					{
						remove(((Mover)staticEntities.items[i])); i--;
					}
				}
				
				UnitController.assignTargets();
				
				// The camera only moves right, following the player at a fixed speed, and stops at
				// cameraLimit. It stays still in phases 3 and 9 and on bonus levels.
				if(GameState.camera.x < GameState.controller.cameraLimit() && phase != 3 && phase != 9 && !isBonusLevel())
				{
					int targetCameraX = GameState.player.current.getCenter().x - GameState.centerX;
					if(targetCameraX > GameState.camera.x)
					{
						int oldColumn = GameState.camera.x / 16;
						GameState.camera.x += FixedMath.roundToInt(Mover.speedTable[2]);
						if(GameState.camera.x > cameraLimit()) GameState.camera.x = cameraLimit();
						// The buffer only needs redrawing when the camera crosses into a new tile
						// column.
						if(oldColumn != GameState.camera.x / 16) markDirty();
					}
				}
				
				if(!cameraLocked)
				{
					// The player is kept near two thirds of the screen height, with a 5-pixel dead
					// zone. With a 208-pixel screen, the camera moves down beyond 143 and up below
					// 133, and it is clamped to the view limits.
					if(GameState.player.current.getCenter().y - GameState.camera.y > 2 * GameState.screenHeight / 3 + 5 && (mapHeight << 4) - GameState.camera.y != viewBottom)
					{
						GameState.camera.y +=  FixedMath.roundToInt(Mover.speedTable[GameState.player.current.getSpeedLevel()]);
						if((mapHeight << 4) - GameState.camera.y < viewBottom)
							GameState.camera.y = (mapHeight << 4) - viewBottom;
					}
					else if(GameState.player.current.getCenter().y - GameState.camera.y < 2 * GameState.screenHeight / 3 - 5 && -GameState.camera.y != viewTop)
					{
						GameState.camera.y -=  FixedMath.roundToInt(Mover.speedTable[GameState.player.current.getSpeedLevel()]);
						if(-GameState.camera.y > viewTop)
							GameState.camera.y = -viewTop;
					}
					
				}
				
				if(isBonusLevel() && timeLeft > 0 && GameState.tickCount > nextTimeTick)
				{
					timeLeft--;
					nextTimeTick = GameState.tickCount + 32;
				}
				rebuildRenderList();
				break;
			}
			// Magic phase: the background flickers, the actors involved keep updating, and at
			// phaseEndTick the damage is applied.
			case 5:
			{
				if((magicType == 0x00 && magicLevel > 2) || (magicType == 0x01 && magicLevel < 9))
				{
					// The colour alternates every 3 ticks. For magicType 2, the second colour shows
					// on ticks 0, 1 and 5 of every 8.
					if (Math.abs(GameState.tickCount) % 6 < 3) targetColor = 14155776;
					else targetColor = 16289792;
				}
				else if(magicType==0x02)
				{
					if (GameState.tickCount % 8 >= 2 && GameState.tickCount % 8 != 5) targetColor = 4783352;
					else targetColor = 16777215;
				}
				
				if(phaseEndTick == GameState.tickCount)
				{
					// Animation 0x10 is the player's magic: it hits visible hostiles and units
					// in active slots, and then sets the magic level to 0. Otherwise, active units in
					// state 0x10 hit the player.
					if(GameState.player.current.body.sequenceIndex == 0x10)
					{
						for(int i = 0; i < UnitController.units.length; i++)
						{
							if (UnitController.units[i] != null && UnitController.units[i].unit.isActive() && UnitController.units[i].unit.isOnScreen(true))
								UnitController.units[i].unit.knockDown(GameState.player.current.getAttackDamage());
							else
							{
								for(int j = 0; j < UnitController.activeSlots.length; j++)
								{
									if(UnitController.activeSlots[j] == i)
									{
										UnitController.units[i].unit.knockDown(GameState.player.current.getAttackDamage());
									}
								}
							}
						}
						GameState.player.current.magicLevel = 0;
						GameState.controller.hudDirty = true;
						markDirty();
					}
					else
					{
						for(int i = 0; i < UnitController.activeSlots.length; i++)
						{
							if(UnitController.activeSlots[i] != -1 && UnitController.units[UnitController.activeSlots[i]] != null && UnitController.units[UnitController.activeSlots[i]].unit.getState() == 0x10)
								GameState.player.current.knockDown(UnitController.units[UnitController.activeSlots[i]].unit.getAttackDamage());
						}
					}
					if(GameState.settings[0] != 0)
					{
						GameState.sound.stop();
					}
					// Returns to the phase that magic interrupted. That call stores 5 in
					// previousPhase, which setPhase(2) checks before saving.
					setPhase(previousPhase);
				}
				else
				{
					if (GameState.settings[0] != 0 && GameCanvasBase.pauseState == 0 && !GameState.sound.isActive(9))
						GameState.sound.start(9);
					// While the player casts, only effect items of kind 6 and the player move.
					// Otherwise only casting units in active slots do.
					if(GameState.player.current.body.sequenceIndex == 0x10)
					{
						for(int i = 0; i < staticEntities.size; i++)
						{
							if(((Mover)staticEntities.items[i]).getKind() == 6)
							{
								Item magicEffect = (Item)staticEntities.items[i];
								if (magicEffect.update()) {remove(magicEffect);i--;}
							}
						}
						
						GameState.player.current.update();
					}
					else
					{
						for(int i = 0; i < UnitController.activeSlots.length; i++)
						{
							if(UnitController.activeSlots[i] != -1 && UnitController.units[UnitController.activeSlots[i]] != null && UnitController.units[UnitController.activeSlots[i]].unit.getState() == 0x10)
								UnitController.units[UnitController.activeSlots[i]].update();
						}
					}
				}
				hudDirty = true;
				rebuildRenderList();
				
				break;
			}
			case 6:
			{
				if(phaseEndTick == GameState.tickCount)
					setPhase((byte)7);
				break;
			}
			// Phase 7 waits for the fade. After it, a cleared normal level 0 to 2 plays the phase
			// 8 scene, the hidden room is left through phase 10, and other cases end the level.
			case 7:
			{
				if(!GameCanvasBase.isFading())
				{
					if(isBonusLevel())
					{
						// A surviving player with another bonus level to go gets the next round.
						// Riderless mounts and static entities are cleared first.
						if(GameState.player.current.hp > 0 && nextLevelIndex() != -1)
						{
							Session.bonusRound++;
							GameState.player.current.spawn();
							for(int i = 0; i < mobileEntities.size; i++)
							{
								if(!((Mount)mobileEntities.items[i]).hasRider()){ mobileEntities.removeAt(i); i--;}
							}
							staticEntities.clear();
						}
						return true;
					}
					else if(previousPhase == 1)
					{
						if(levelIndex < 3)
						{
							setPhase((byte)8);
						}
						else
						{
							GameState.player.current.spawn();
							return true;
						}
						break;
					}
					else if(previousPhase == 10)
					{
						// leave the hidden room and restore the saved state
						scheduleIndex = savedScheduleIndex;
						// The saved camera object is put back as the camera, then its x is set to
						// the entrance marker.
						GameState.camera = savedCamera;
						UnitController.currentWave = savedThreshold;
						UnitController.activeSlots = savedActorSlots;
						for(int i = 0; i < UnitController.activeSlots.length; i++)
						{
							if(savedActorSlots[i] != -1)
							{
									UnitController.units[savedActorSlots[i]].unit.resetFlags();
							}
						}
						GameState.player.current.placeAt(new Point(RoomEntrance.marker.getBasePoint().x + (RoomEntrance.marker.getFrameWidth() / 2), RoomEntrance.marker.getBasePoint().y),roomEntrance.groundHeight );
						GameState.camera.x = RoomEntrance.marker.getBasePoint().x;
						markDirty();
						// Phase 0 sets up the main level's colours and view again.
						setPhase((byte)0);
						break;
					}
					else
					{
						GameState.player.current.spawn();
						return true;
					}
				}
				break;
			}
		}
		
		if (currentColor != targetColor)
		{
			// blendColor keeps (remaining ticks * 8)/256 of the old colour: 16 ticks left gives an
			// even mix. Once the end tick passes, the weight clamps to 0 and the target is
			// reached. Phase 5 uses a fixed weight of 8.
			currentColor = blendColor(targetColor, currentColor, (phase == 5 ? 1 : phaseEndTick - GameState.tickCount) << 3);
			bufferDirty = true;
		}
		return false;
	}

	/**
	 * Decides which units take part in the current phase: waves 0 to 126 in phases 1 and 4,
	 * negative waves in the hidden room, and wave 127 in the end scenes. In other phases no unit
	 * is active.
	 */
	private boolean isActiveUnit(UnitController unit)
	{
		if(phase == 1 || phase == 4)
		{
			if(unit.wave >= 0 && unit.wave < 127) return true;
		}
		if(phase == 2)
		{
			if(unit.wave < 0) return true;
		}
		if(phase == 3 || phase == 8)
			if(unit.wave == 127) return true;
		return false;
	}

	/**
	 * Enters the hidden room when the player's centre is strictly inside the marker's frame box.
	 * The ready flag is cleared, so entry happens once.
	 */
	public final boolean tryEnterHiddenRoom()
	{
		boolean touched = false;
		if(roomEntrance != null)
		{
			Point playerPos = GameState.player.current.getCenter();
			Point box = new Point(RoomEntrance.marker.position.x - RoomEntrance.marker.getDistanceToLeftEdge(),
				RoomEntrance.marker.position.y + RoomEntrance.marker.getFrameBottom() - RoomEntrance.marker.getFrameHeight());
			if(roomEntrance.ready && playerPos.x > box.x && playerPos.x < box.x + RoomEntrance.marker.getFrameWidth()
				&& playerPos.y > box.y && playerPos.y < box.y + RoomEntrance.marker.getFrameHeight())
			{
				roomEntrance.ready = false;
				setPhase((byte)2);
				touched = true;
			}
		}
		return touched;
	}

	public static final void playSound(int id, int volume)
	{
		// Sound plays only when setting 0 is nonzero.
		if (GameState.settings[0] == 0) return;
		GameState.sound.start(id);
	}
	
	public static void vibrate(int ticks)
	{
		// Works only when setting 2 equals 1. Repeated calls add their ticks to the remaining
		// vibration.
		if(GameState.settings[2] != 1) return;
		{
			GameState.sound.state = (2);
			GameState.sound.vibrateLeft += ticks;
		}
	}
	
	private static long[] crcTable;
	/**
	 * Forces the render list, HUD and map buffer to be rebuilt on the next update and paint.
	 */
	public final void markDirty() { listDirty = true; hudDirty = true; bufferDirty = true; }
	
	/**
	 * Recollects the entities to draw: riderless on-screen mounts, units with their mounts added
	 * before them, the player's mount and the player, then on-screen static entities. Units
	 * outside the phase are included during magic.
	 */
	private final void rebuildRenderList()
	{
		if (listDirty)
		{
			renderList.clear();
			for(int i = 0; i < mobileEntities.size; i++)
				if(!((Mount)mobileEntities.items[i]).hasRider() && ((Mover)mobileEntities.items[i]).isOnScreen(false))
					renderList.add(mobileEntities.items[i]);
			for(int i = 0; i < UnitController.units.length; i++)
			{
				// A unit is drawn when its wave has been reached, or when it is active and either
				// not waiting or already on screen.
				if(UnitController.units[i] != null && (isActiveUnit(UnitController.units[i]) || phase == 5) && (Math.abs(UnitController.units[i].wave) <= UnitController.currentWave || (UnitController.units[i].unit.isActive() && (!(UnitController.units[i].unit).waiting || UnitController.units[i].unit.isOnScreen(false)))))
				{
					if(UnitController.units[i].unit.hasMount()) renderList.add(UnitController.units[i].unit.getMount());
					renderList.add(UnitController.units[i].unit);
				}
			}
			if(GameState.player.current.hasMount()) renderList.add(GameState.player.current.getMount());
			renderList.add(GameState.player.current);
			for(int i = 0; i < staticEntities.size; i++)
				if (((Mover)staticEntities.items[i]).isOnScreen(false))
					renderList.add(staticEntities.items[i]);

			listDirty = false;
		}
	}
	
	
	/**
	 * Draws one frame: the background buffer, entities in y order, the spotlight mask, the
	 * game-over text and the HUD. Phase 0 only clears the screen to black.
	 */
	public final void paint(Graphics graphics)
	{
		if (phase == 0)
		{
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);return;
		}
		screenGraphics = graphics;
		spotlightCenter.x = -1024;
		// With magicType 1 at level 9, the spotlight follows the Bomb entity (kind 0x0B) once the
		// colour has settled.
		if (phase == 5 && magicType == 1 && magicLevel == 9 && currentColor == targetColor)
		{
			for(int i = 0; i < staticEntities.size; i++)
			{
				if(((Mover)staticEntities.items[i]).getKind() == 0x0B)
				{spotlightCenter.x = (((Bomb)staticEntities.items[i]).body.position.x - GameState.camera.x);spotlightCenter.y = (((Bomb)staticEntities.items[i]).getCenter().y - GameState.camera.y);}
			}
		}
		else if(phase == 2 || phase == 10 || previousPhase == 2 || previousPhase == 10)
		{
			spotlightCenter.x = GameState.player.current.getCenter().x - GameState.camera.x;
			spotlightCenter.y = GameState.player.current.getCenter().y - GameState.camera.y;
			spotlightCenter.y -= FixedMath.roundToInt(GameState.player.current.getFixedHeight());
			spotlightCenter.y -= GameState.player.current.body.getFrameHeight() / 2;
		}
		else if((phase == 3 || phase == 8 || phase == 9 || previousPhase == 9) && GameState.savedGame[5] != 2)
		{
			spotlightCenter.x = GameState.centerX;
			spotlightCenter.y = endSpotlightY - GameState.camera.y;
		}
		if (phase == 5 && magicType == 0)
		{
			// The view jumps 5 pixels up and down, changing every two ticks. camera.y is restored
			// after the entities are drawn.
			if (GameState.tickCount % 4 < 2) shakeAmount = -5;
			else shakeAmount = 5;
			GameState.camera.y += shakeAmount;
		}
		screenGraphics.setClip(0, viewTop, GameState.screenWidth, viewBottom - viewTop);
		// An x value of -1024 means no masked view this frame. Otherwise the view is blacked out
		// and drawing is clipped to a box 2*(spotlightWidth-1) wide around spotlightCenter.
		if(spotlightCenter.x != -1024)
		{
			screenGraphics.setColor(0x000000);
			screenGraphics.fillRect(0, viewTop, GameState.screenWidth, viewBottom - viewTop);
			int clipTop = Math.max(viewTop, spotlightCenter.y - spotlightHeight);
			screenGraphics.setClip(spotlightCenter.x - spotlightWidth + 1, clipTop, (spotlightWidth - 1) << 1, Math.min(viewBottom, spotlightCenter.y + spotlightHeight) - clipTop);
		}		
		if(bufferDirty)
		{
			Graphics bg = mapBuffer.getGraphics();
			bg.setColor(currentColor);
			bg.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
			// Darker bands are drawn from the top, each 4 pixels shorter and 8/256 darker than the
			// last. With a 160-pixel map the bands start 44 pixels tall, and the top 4 pixels end
			// up blended 88/256 toward black.
			if (phase != 5)
			{
				int bandHeight = 30 * (mapHeight * 16) / 100;
				int shade = 8;
				while(bandHeight > 0) {bg.setColor( blendColor(currentColor, 0x000000, shade)); bg.fillRect(0, 0, mapBuffer.getWidth(), bandHeight - 4); bandHeight -= 4; shade += 8;}
			}
			int startCol = GameState.camera.x / 16;
			// The tiles cover the screen plus one spare column. For example, a 176-pixel screen
			// gives 11 + 0 + 1 = 12 columns, which is the buffer width.
			int endCol = startCol + (GameState.screenWidth / 16) + (GameState.screenWidth % 16 != 0 ? 1 : 0) + 1;
			if(endCol > mapWidth) endCol = mapWidth;
			if(startCol < 0) startCol = 0;
			for(int r = 0; r < mapHeight; r++)
			{
				int destY = r << 4;
				for(int c = startCol; c < endCol; c++)
				{
					int destX = (c - startCol) << 4;
					// Each cell is clipped to 16 by 16, and the strip is shifted so that only the
					// wanted tile falls inside.
					bg.setClip(destX, destY, 16, 16);
					bg.drawImage(tilesetImage, destX - (tileAt(r, c) << 4), destY, Graphics.TOP | Graphics.LEFT);
					// The last row is drawn again below itself to fill the buffer's extra 16 rows.
					if (r == mapHeight - 1)
					{
						bg.setClip(destX, destY + 16, 16, 16);
						bg.drawImage(tilesetImage, destX - (tileAt(r, c) << 4), destY + 16, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			if(roomEntrance != null)
			{
				bg.setClip(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
				// The marker is drawn relative to the camera x rounded down to a tile, which is
				// the buffer's left edge in world coordinates.
				int worldTX = GameState.camera.x - (GameState.camera.x % 16);
				RoomEntrance.marker.draw(bg, new Point(worldTX, roomEntrance.groundHeight));
			}
			bufferDirty = false;
		}
		screenGraphics.drawImage(mapBuffer, -(GameState.camera.x % 16), -GameState.camera.y, Graphics.TOP | Graphics.LEFT);
		
		// draw entities ordered by their y position
		for(int g = -1, nextg = mapHeight * 16 * 2; g != mapHeight * 16 * 2; g = nextg, nextg = mapHeight * 16 * 2)
		{
			for(int i = 0; i < renderList.size; i++)
			{
				Mover entity = (Mover)renderList.items[i];
				// During phase 5 with magicType 1 or 2, entities other than sprite type 13 or
				// animation 16 are skipped on even ticks, so they flicker.
				if (phase == 5 && (magicType == 2  || magicType == 1) && GameState.tickCount % 2 == 0 && entity.body.typeId != 13 && entity.body.sequenceIndex != 16) continue;
				int depth = entity.getCenter().y;
				if(depth == g) {entity.paint(screenGraphics);}
				else if(depth > g && depth < nextg) nextg = depth;
			}
		}
		if (shakeAmount != 0)
		{
			GameState.camera.y -= shakeAmount;
			shakeAmount = 0;
		}

		// The spotlight image is drawn in four copies that meet at spotlightCenter.
		if(spotlightCenter.x != -1024)
		{
			screenGraphics.setClip(0, viewTop, GameState.screenWidth, viewBottom - viewTop);
			// spotlightImage is drawn four times around the point: plain (anchor BOTTOM|RIGHT),
			// mirrored (BOTTOM|LEFT), rotated 180 (TOP|LEFT) and mirrored then rotated 180
			// (TOP|RIGHT). The four copies meet at spotlightCenter.
			screenGraphics.drawImage(spotlightImage, spotlightCenter.x, spotlightCenter.y, Graphics.BOTTOM | Graphics.RIGHT);
			screenGraphics.drawRegion(spotlightImage, 0, 0, spotlightImage.getWidth(), spotlightImage.getHeight(), Sprite.TRANS_MIRROR, spotlightCenter.x, spotlightCenter.y, Graphics.BOTTOM | Graphics.LEFT);
			screenGraphics.drawRegion(spotlightImage, 0, 0, spotlightImage.getWidth(), spotlightImage.getHeight(), Sprite.TRANS_ROT180, spotlightCenter.x, spotlightCenter.y, Graphics.TOP | Graphics.LEFT);
			screenGraphics.drawRegion(spotlightImage, 0, 0, spotlightImage.getWidth(), spotlightImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, spotlightCenter.x, spotlightCenter.y, Graphics.TOP | Graphics.RIGHT);
		}
		if (phase == 6)
		{
			MenuScreen.textRenderers[1].align = (1);
			MenuScreen.textRenderers[1].drawString(screenGraphics, GameState.centerX, GameState.centerY - MenuScreen.textRenderers[1].lineHeight / 2, ResourceLoader.texts[32].getData());
		}
		
		// The HUD is marked dirty on every frame, so all HUD parts are redrawn each paint.
		hudDirty = true;
		TextRenderer text = MenuScreen.textRenderers[1];
		int bigTextH = text.lineHeight;
		short panelHalfWidth = hudSheet.frames[41];
		int centerX = GameState.centerX;
		int gaugeGap = hudSheet.getFrameValue(2, 2) / 2 - 1;
		int gaugeWidth = panelHalfWidth - gaugeGap;
		
		screenGraphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
		
		if(hudDirty)
		{
			hudSheet.draw(screenGraphics, centerX, viewTop - hudSheet.getFrameValue(6, 3), 6);
			hudSheet.draw(screenGraphics, centerX, viewBottom, 6);
		}
		
		if(isBonusLevel())
		{
			if(hudDirty)
			{
				{
					// Health is shown in 8-point segments rounded up, at most five on the left and
					// the rest on the right. For example, 50 health gives 7 segments: five on the
					// left and two on the right.
					int healthSegments = (GameState.player.current.hp / 8) + (GameState.player.current.hp % 8 == 0 ? 0 : 1);
					if(healthSegments > 5) { int extra = healthSegments - 5; paintGauge(screenGraphics, centerX + gaugeGap, viewBottom, gaugeWidth / 5 * extra, 10, 0xFF0000); healthSegments -= extra; }
					paintGauge(screenGraphics, centerX - gaugeWidth - gaugeGap, viewBottom, gaugeWidth / 5 * healthSegments, 10, 0xFF0000);
				}

				if(phase != 7){
					// The enemy gauge sums the health of units in the current wave, using the same
					// segment rule as the player's gauge.
					int enemyHealth = 0;
					for(int i = 0; i < UnitController.units.length; i++)
					{
						if(UnitController.units[i] != null && UnitController.units[i].wave == UnitController.currentWave)
							enemyHealth += UnitController.units[i].unit.hp;
					}
					int enemySegments = (enemyHealth / 8) + (enemyHealth % 8 == 0 ? 0 : 1);
					if(enemySegments > 5) { int extra = enemySegments - 5; paintGauge(screenGraphics, centerX + gaugeGap, viewTop - 10, gaugeWidth / 5 * extra, 10, 0xFF0000); enemySegments -= extra; }
					paintGauge(screenGraphics, centerX - gaugeWidth - gaugeGap, viewTop - 10, gaugeWidth / 5 * enemySegments, 10, 0xFF0000);
				}
				hudSheet.draw(screenGraphics, centerX, viewBottom, 5);
				
				short frame5AnchorY = hudSheet.frames[36];
				hudSheet.drawFrame(screenGraphics, centerX, (viewTop + (frame5AnchorY << 1)) - hudSheet.getFrameValue(5, 3), 5, 1);
				hudSheet.drawFrame(screenGraphics, centerX + (panelHalfWidth << 1) - hudSheet.getFrameValue(5, 2), (viewTop + (frame5AnchorY << 1)) - hudSheet.getFrameValue(5, 3), 5, 3);
			}
			hudSheet.drawFrame(screenGraphics, centerX + (panelHalfWidth << 1) - hudSheet.getFrameValue(5, 2), viewBottom, 5, 2);
			hudSheet.draw(screenGraphics, centerX, viewBottom, 4);
			hudSheet.draw(screenGraphics, centerX, viewBottom, 2);
			short frame4AnchorY = hudSheet.frames[30];
			hudSheet.drawFrame(screenGraphics, centerX, (viewTop + (frame4AnchorY << 1)) - hudSheet.getFrameValue(4, 3), 4, 3);
			hudSheet.draw(screenGraphics, centerX, viewTop - hudSheet.getFrameValue(6, 3), 1);
			
			text.align = (1);
			short frame0AnchorY = hudSheet.frames[6];
			int timerY = viewTop - hudSheet.getFrameValue(6, 3) - frame0AnchorY + hudSheet.getFrameValue(0, 3) / 2 - bigTextH / 2;
			// Two ASCII digits: 27 becomes "2" then "7".
			twoDigitBuf[1] = (byte)(timeLeft % 10 + 48);
			twoDigitBuf[0] = (byte)(timeLeft / 10 + 48);
			text.drawString(screenGraphics, centerX, timerY, twoDigitBuf);
		}
		
		else
		{
			if (goArrow.active)
			{
				// The arrow is placed in world coordinates so that it lands at the right screen
				// edge after the camera offset.
				goArrow.body.position.x = (GameState.camera.x + GameState.screenWidth);
				goArrow.body.position.y = (GameState.camera.y + viewTop + hudSheet.getFrameValue(4, 3));
				goArrow.paint(screenGraphics);
			}
			
			if (hudDirty)
			{
				int fullSegments = GameState.player.current.hp / 8;
				int partialSegment = (GameState.player.current.hp % 8 == 0 ? 0 : 1);
				paintGauge(screenGraphics, centerX + gaugeGap, viewBottom, gaugeWidth / 5 * (fullSegments + partialSegment), 10, 0xFF0000);
				// The magic gauge is right-aligned at x = gaugeWidth. For example, width 60 with
				// magic level 2 of 4 fills 30 pixels starting at x 30.
				int magicFill = gaugeWidth * GameState.player.current.magicLevel / GameState.player.current.getMaxMagicLevel();
				paintGauge(screenGraphics, gaugeWidth - magicFill, viewBottom, magicFill, 10, 0x0000FF);
				// Shows progress toward the next multiplier step: experience 9 gives 3 of 5
				// fifths, and a remainder of 5 fills the gauge.
				int multiplierFill = gaugeWidth * (GameState.player.current.experience % 6) / 5;
				paintGauge(screenGraphics, centerX - gaugeWidth - gaugeGap, viewTop - 10, multiplierFill, 10, 0x00FF00);
				hudSheet.draw(screenGraphics, centerX, viewBottom, 3);
				hudSheet.drawFrame(screenGraphics, centerX + (panelHalfWidth << 1) - hudSheet.getFrameValue(5, 2), viewBottom, 5, 2);
				short frame5AnchorY = hudSheet.frames[36];
				hudSheet.drawFrame(screenGraphics, centerX, (viewTop + (frame5AnchorY << 1)) - hudSheet.getFrameValue(5, 3), 5, 1);
				short frame3AnchorY = hudSheet.frames[24];
				hudSheet.drawFrame(screenGraphics, centerX + (panelHalfWidth << 1) - hudSheet.getFrameValue(3, 2), (viewTop + (frame3AnchorY << 1)) - hudSheet.getFrameValue(3, 3), 3, 3);
			}
			
			short frame0AnchorY = hudSheet.frames[6];
			int digitH = text.font.getFrameValue(TextRenderer.charIndex((byte)48), 3);
			int digitOffset = digitH / 2 + bigTextH - digitH;
			int stageBaseY = viewTop - hudSheet.getFrameValue(6, 3) - frame0AnchorY + hudSheet.getFrameValue(0, 3) / 2 - digitOffset;
			hudSheet.draw(screenGraphics, centerX, viewBottom, 4);
			hudSheet.draw(screenGraphics, centerX, viewBottom, 2);
			short frame4AnchorY = hudSheet.frames[30];
			hudSheet.drawFrame(screenGraphics, centerX, (viewTop + (frame4AnchorY << 1)) - hudSheet.getFrameValue(4, 3), 4, 3);
			hudSheet.draw(screenGraphics, centerX, viewTop - hudSheet.getFrameValue(6, 3), 0);

			text.align = (1);
			short frame2AnchorY = hudSheet.frames[18];

			// A single digit is followed by a 0 byte. Counts from 10 to 99 give two digits.
			if(Session.lives < 10) {twoDigitBuf[0] = (byte)(Session.lives + 48); twoDigitBuf[1] = 0;}
			else {twoDigitBuf[0] = (byte)((Session.lives / 10) + 48); twoDigitBuf[1] = (byte)((Session.lives % 10) + 48); }
			text.drawString(screenGraphics, centerX, (viewBottom - frame2AnchorY) + hudSheet.getFrameValue(2, 3) / 2 - digitOffset, twoDigitBuf);
			
			{
				// The same multiplier used in kill scoring: experience 13 gives "X3".
				multiplierBuf[1] = (byte)(GameState.player.current.experience / 6 + 1 + 48);
				text.drawString(screenGraphics, centerX, stageBaseY, multiplierBuf);
				
				int score = Session.score;
				scoreBuf[scoreBuf.length - 1] = 0;
				for(int i = scoreBuf.length - 2; i >= 0; i--)
				{ scoreBuf[i] = (byte)(score % 10 + 48); score /= 10;}
				
				text.align = (2);
				text.drawString(screenGraphics, centerX + gaugeGap + gaugeWidth - 5 - text.glyphAdvance((byte)48), stageBaseY, scoreBuf);
			}
		}
		// Text 12 is drawn at the bottom right. Text 15 is drawn at the bottom left only when
		// magic can be used.
		if(hudDirty)
		{
			text.align = (2);
			text.drawString(screenGraphics, GameState.screenWidth - 5, (GameState.screenHeight - bigTextH) - 4, ResourceLoader.texts[12].getData());
			if (GameState.player.current.magicLevel > 0 && phase != 7 && phase != 8 && phase != 3 && phase != 9)
			{
				text.align = (0);
				text.drawString(screenGraphics, 5, (GameState.screenHeight - bigTextH) - 4, ResourceLoader.texts[15].getData());
			}
			hudDirty = false;
		}
		
	}
	
	
	private static Graphics screenGraphics;
	
	/**
	 * This draws three bands shaded towards dark grey: the full height, the middle third and a
	 * thin core. With height 10, the middle band is at y+3 with height 3 and the core is at y+4
	 * with height 1.
	 */
	public static final void paintGauge(Graphics graphics, int x, int y, int width, int height, int color)
	{
		// The bands are blended 180, 132 and 100 out of 256 toward 0x101010, so the core is
		// brightest. For red, the outer band is 0x560B0B and the core is 0xA10606.
		graphics.setColor(blendColor(color, 0x101010, 180));
		graphics.fillRect(x, y, width, height);
		graphics.setColor(blendColor(color, 0x101010, 0x84));
		graphics.fillRect(x, y + height / 3, width, height / 3);
		graphics.setColor(blendColor(color, 0x101010, 0x64));
		graphics.fillRect(x, y + height / 3 + (height / 3 - (height / 4)) / 2, width, height / 3 - (height / 4));
		
	}
	
	/**
	 * Moves each channel of src toward dst by weight/256, with the weight clamped to 0 to 255.
	 * Weight 0 returns src, and the result only gets close to dst at 255. For example, (0xFF0000,
	 * 0x101010, 180) gives 0x560B0B.
	 */
	public static int blendColor(int src, int dst, int weight) {
		int srcR = ((src >> 16) & 255), srcG = ((src >> 8) & 255), srcB = (src & 255);
		int dstR = ((dst >> 16) & 255), dstG = ((dst >> 8) & 255), dstB = (dst & 255);
		
		int diffR = dstR - srcR, diffG = dstG - srcG, diffB = dstB - srcB;
		
		// updateFrame passes negative weights once a phase's end tick has passed, so the clamp
		// makes those return src.
		if (weight > 255) weight = 255;
		else if (weight < 0) weight = 0;
		srcR = (srcR +
		((diffR * weight) >> 8)) & 255;
		srcG = (srcG +
		((diffG * weight) >> 8)) & 255;
		srcB = (srcB +
		((diffB * weight) >> 8)) & 255;
		
		return(srcR << 16) +
		(srcG << 8)  +
		srcB;
	}
	
}
