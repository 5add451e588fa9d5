package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel
{
	/**
	 * Each row is one level: [0] map chunk, [1] spawn chunk, [2] tileset image. Rows 8 and up are
	 * bonus levels.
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
	 * These are the HUD font, digit image and icon image that loadMap loads by the same values and
	 * then releases.
	 */
	public static final long[] hudResourceIds = {
		240004523477486L,
		791474334295836L,
		792615984508119L
	};

	public int levelIndex = -1;

	public byte mapWidth;
	public byte mapHeight;
	public byte maxStepHeight;
	public byte[][] tileGrid;

	public Image tilesetImage;

	public SpriteFont hudFont;
	public HeroSprite heroSprite;

	public Image mapBuffer;
	public Image iconSheet;
	public int iconWidth, iconHeight;

	public SpawnEntry[] spawnSchedule;
	public SpriteList mobileEntities;
	public SpriteList staticEntities;
	private int scheduleIndex;
	public boolean cameraLocked;
	public static Point collisionPoint;
	private boolean bufferDirty;

	public SpriteList renderList;
	private boolean listDirty;

	public boolean hudDirty;
	public int viewTop;
	public int viewBottom;

	public byte invulnTicks;
	private int nextInvulnTick;
	
	public byte phase;
	private byte previousPhase;
	private int phaseEndTick;
	
	public byte stepCount;
	public byte subPhase;
	public int currentColor;
	public int targetColor;
	public SelectCursor selectCursor;
	
	private int savedScheduleIndex;
	private Point savedCamera;
	private byte savedDifficulty;
	private byte[] savedActorSlots;
	
	private int hudBaseY;

	/**
	 * The rows are entity types 0-13 and the columns are palette variants 0-5, matching the six
	 * paletted fonts built per type. Spawn tile bytes must be 0-5.
	 */
	private static boolean[][] tileLoadFlags = new boolean[14][6];
	/**
	 * There are four ids per entity type, starting at type << 2. A value of 0 means the id is not
	 * queued.
	 */
	private static long[] pendingResourceIds = new long[Entity.resourceIds.length];
	private static int spawnCount;
	/**
	 * A level can hold at most 22 actor spawns.
	 */
	private static Actor[] spawnedActors = new Actor[22];
	private static byte[] actorParams = new byte[22];
	
	/**
	 * An x value of -1024 marks that no masked view is drawn; paint resets it every frame.
	 */
	private static Point shakeOffset = new Point(-1024, 0);
	private static int shakeAmount;

	private static final byte[] levelLabelBuf = { (byte) 'X', 0, 0 };
	private static final byte[] scoreDigits = { 0, 0, 0 };
	/**
	 * This holds 6 ASCII digits and a final 0. The score is zero-padded, so 1234 prints as 001234,
	 * and only its last 6 digits show.
	 */
	private static final byte[] scoreBuf = new byte[7];

	public final boolean isBonusLevel()
	{
		return levelIndex >= 8;
	}

	/**
	 * -1 means no further level. In demo mode only level 0 follows the start. A bonus level with
	 * any unit left repeats, and level 7 and the final row end the run.
	 */
	public final int nextLevelIndex()
	{
		if (GameCanvas.demoMode) return levelIndex == -1 ? 0 : -1;
		if (isBonusLevel())
		{
			for (int i = 0; i < ActorTable.units.length; i++)
				if (ActorTable.units[i] != null)
					return levelIndex;
		}
		if (levelIndex == 7 || levelIndex == levelResourceIds.length - 1)
			return -1;
		return levelIndex + 1;
	}

	/**
	 * While schedule entries remain, the camera stops at the current entry's limit. After that it
	 * stops at the right map edge: a 40-tile map on a 176-px screen gives 640 - 176 = 464.
	 */
	private int cameraLimit()
	{
		return scheduleIndex != spawnSchedule.length
			? spawnSchedule[scheduleIndex].limitX()
			: (mapWidth << 4) - GameContext.screenWidth;
	}

	public final void setPhase(byte newPhase)
	{
		previousPhase = phase;
		switch (newPhase)
		{
		case 2:
			phase = newPhase;
			// Coming back from phase 5 must not save again, or the room's own state would
			// overwrite the state stored on entry.
			if (previousPhase != 5)
			{
				// remember the current state before entering the hidden room
				savedScheduleIndex = scheduleIndex;
				savedCamera = new Point(GameContext.camera);
				savedDifficulty = ActorTable.currentWave;
				savedActorSlots = ActorTable.activeSlots;
				heroSprite.reset();
				scheduleIndex = spawnSchedule.length - 1;
				// The room uses the last schedule entry, and the camera goes one screen plus a
				// tile past its limit.
				GameContext.camera.x = spawnSchedule[scheduleIndex].limitX() + GameContext.screenWidth + 16;
				ActorTable.currentWave = 1;
				// This is a fresh array, so savedActorSlots keeps the old slot contents for the
				// restore in phase 7.
				ActorTable.activeSlots = new byte[ActorTable.activeSlots.length];
				for (int i = 0; i < ActorTable.activeSlots.length; i++)
				{
					if (savedActorSlots[i] != -1)
					{
						Actor e = ActorTable.units[savedActorSlots[i]].actor;
						e.parked = true;
					}
					ActorTable.activeSlots[i] = -1;
				}
				GameContext.session.player.clearState();
			}
			currentColor = targetColor = spawnSchedule[scheduleIndex].color;
			markDirty();
			break;
		case 4:
			heroSprite.start((byte)14, new Point(0, 0), 0, false, 0, 0, 0);
			playSound(8, 3);
			phase = newPhase;
			targetColor = spawnSchedule[scheduleIndex].color;
			phaseEndTick = GameContext.tick + 32;
			break;
		case 1:
			phase = newPhase;
			targetColor = spawnSchedule[scheduleIndex].color;
			phaseEndTick = GameContext.tick + 32;
			break;
		case 5:
			phase = newPhase;
			// The phase lasts 64 + 2*stepCount ticks, so stepCount 5 gives 74 ticks. The tone is
			// lengthened by the same amount.
			phaseEndTick = GameContext.tick + 64 + (stepCount << 1);
			playSound(9, -1);
			adjustSound(phaseEndTick - GameContext.tick);
			break;
		case 6:
			phase = newPhase;
			phaseEndTick = GameContext.tick + 64;
			GameContext.level.hudDirty = true;
			break;
		case 7:
			// These checks test the phase being left, because phase is not yet changed. From 3 the
			// game goes to 9 and from 2 it goes to 10, each with a 96-tick limit. Any other phase
			// fades out and becomes 7.
			if(phase == 3)
			{
				phase = (byte) 9;
				phaseEndTick = GameContext.tick + 96;
			}
			else if(phase == 2)
			{
				phase = (byte) 10;
				phaseEndTick = GameContext.tick + 96;
			}
			else
			{
				phase = newPhase;
				GameCanvas canvas = (GameCanvas)GameContext.canvas;
				canvas.startFade(8, 0);
			}
			break;
		case 8:

			targetColor = 0;
			phase = newPhase;
			Point bonusItemPos = new Point(
				GameContext.camera.x + GameContext.centerX,
				(mapHeight * 16) / 2);
			// The item drops in 16-px steps from half the map height until it reaches a cell where
			// it does not collide.
			while(collides(bonusItemPos, 0))
				bonusItemPos.y += 16;
			Entity bonusItemHud = new Walker((byte)9, bonusItemPos, (byte)-1);
			staticEntities.add(bonusItemHud);

			hudBaseY = bonusItemHud.position().y - bonusItemHud.sprite.height();

			Projectile bonusBurst = new Projectile(bonusItemPos, (byte)0, false, (byte)2, true);
			// Wave 127 makes isActiveUnit pick this unit in phases 3 and 8. updateFrame reads the
			// last entry of ActorTable.units as this projectile, which is the spare slot
			// startLevel allocates.
			ActorTable.register(bonusBurst, (byte)127);

			bonusBurst.setPosition(new Point(
				GameContext.camera.x - bonusBurst.sprite.width(),
				bonusItemHud.position().y + bonusItemHud.sprite.height() / 2));
			
			for(int i = 0; i < 2 && GameContext.session.player.specials > 0; i++)
			{
				if(GameContext.session.player.specials > 0){GameContext.session.player.specials--;GameContext.level.hudDirty = true;}
				Entity bonusEntity = new Walker((byte)4, bonusItemPos, (byte)-1);
				bonusEntity.sprite.position.set(new Point(
					bonusItemPos.x - GameContext.session.player.sprite.width() + bonusEntity.sprite.width()*i*2,
					bonusItemPos.y + bonusItemHud.sprite.height() / 2));
				staticEntities.add(bonusEntity);
			}

			if(GameContext.session.player.hasMount())
			{
				mobileEntities.remove(GameContext.session.player.mount());
				GameContext.session.player.mount().reset();
				GameContext.session.player.dismount();
			}

			for(int i = 0; i < mobileEntities.size; i++)
			{
				if(!((Mover)mobileEntities.items[i]).isCarried())
				{
					mobileEntities.removeAt(i);
					// removeAt shifts later items down, so i steps back to avoid skipping one.
					i--;
				}
			}

			Point playerPos = new Point(
				bonusItemPos.x - GameContext.session.player.sprite.width(),
				bonusItemHud.position().y);
			GameContext.session.player.placeAt(playerPos, groundHeightAt(playerPos));
			GameContext.session.player.setState((byte)22);
			GameContext.session.player.setControllable(false);

			ActorTable.currentWave = 127;
			((GameCanvas)GameContext.canvas).startFade(-32, 0xFF000000);
			markDirty();
			rebuildRenderList();
			break;
		default:
			phase = newPhase;
			break;
		}
	}


	public final void loadMap()
	{
		// An existing grid means the map is already loaded, so a restart reuses it.
		if(tileGrid != null) return;
		ByteArrayInputStream bais = null; DataInputStream dis = null;
		
		tilesetImage = GameCanvas.resources.loadImage(levelResourceIds[levelIndex][2]);
		try
		{
			DataChunk levelData = GameCanvas.resources.loadChunk(levelResourceIds[levelIndex][0]);
			bais = new ByteArrayInputStream(levelData.data, levelData.offset, levelData.length);
			dis = new DataInputStream(bais);
			int p = 0; int i = 0;
			
			// The layout is width, height and maxStepHeight, one signed byte each, then
			// width*height tile bytes row by row. A read error ends the load quietly with the grid
			// partly filled.
			mapWidth = dis.readByte();
			mapHeight = dis.readByte();
			tileGrid = new byte[mapHeight][mapWidth];
			maxStepHeight = dis.readByte();
			
			do
			{
				byte b = dis.readByte();
				tileGrid[i][p] = b;
				if(++p == mapWidth) {p = 0;i++;}
				
			} while (i != mapHeight);
		} catch (Exception e) { }
		
		try {if (dis != null) dis.close(); if (bais != null) bais.close();} catch (Exception ee) { }

		if (iconSheet == null)
		{
			hudFont = GameCanvas.resources.loadSpriteFont(240004523477486L);
			Image hudImg = GameCanvas.resources.loadImage(792615984508119L);

			iconWidth = hudImg.getWidth();
			iconHeight = hudImg.getHeight();

			iconSheet = hudImg;
			SpriteFont digitFont = new SpriteFont();
			Image fontData = GameCanvas.resources.loadImage(791474334295836L);
			digitFont.initGrid(GameCanvas.resources.loadImage(791474334295836L), fontData.getWidth() / 3, fontData.getHeight(), 0, 0);
			Fonts.digits = digitFont;

			viewTop = -StageTable.fonts[1].lineHeight + hudFont.metric(6, 3);
			viewBottom = GameContext.screenHeight - hudFont.metric(6, 3);

			GameContext.sound.prepare(0x01, 10);

			GameCanvas.resources.releaseAll(hudResourceIds);
		}

		// The buffer is one tile wider than the screen and 16 px taller than the map, for the
		// repeated bottom row.
		mapBuffer = Image.createImage(GameContext.screenWidth + 16, mapHeight * 16 + 16);

		// When the whole map height fits between the HUD bars, vertical scrolling is turned off.
		cameraLocked = viewBottom - viewTop >= mapHeight * 16;
	}




	public final void loadSpawns()
	{
		// Spawns are parsed only when no actor table exists, so a restarted level keeps its parsed
		// data.
		if(ActorTable.units == null)
		{
			spawnCount = 0;
			staticEntities = new SpriteList(2, 2);
			
			tileLoadFlags[GameContext.stageInfo.heroType][0] = Cell.needsHeroFrames();
			tileLoadFlags[0x0D][0x00] = true;
			
			ByteArrayInputStream bais = null;
			DataInputStream dis = null;
			
			try
			{
				DataChunk daChunk = GameCanvas.resources.loadChunk(levelResourceIds[levelIndex][1]);
				bais = new ByteArrayInputStream(daChunk.data,daChunk.offset,daChunk.length);
				dis = new DataInputStream(bais);
				
				int numSpawnEntries = dis.readByte();
				SpriteList rawSchedule = new SpriteList(32, 4);
				mobileEntities = new SpriteList(8, 1);
				
				for(int i = 0; i < numSpawnEntries; i++)
				{
					// Every entry starts with a type byte stored as type - 2. Field order differs
					// by type, and the reads must stay in this order.
					int entityType = dis.readByte() + 2;
					
					switch(entityType)
					{
						case 0x03: case 0x04: case 0x05:
						{
							byte tile = dis.readByte();
							tileLoadFlags[entityType][tile] = true;
							boolean mirrored = dis.readBoolean();
							byte interact = dis.readByte();
							actorParams[spawnCount] = dis.readByte();
							Point aSpawn = new Point(dis.readShort(), dis.readShort());
							// An interact value of 1 gives a Mover host and 2 gives Switch 0. Any
							// other positive value gives Switch 1. The host is updated from
							// mobileEntities.
							if(interact > 0)
							{
								Mover aHost = null;
								if(interact == 1)
								{
									aHost = new Mover((byte)0x0B, aSpawn, (byte)0, mirrored);
									tileLoadFlags[0x0B][0x00] = true;
								}
								else
								{
									if(interact == 2)
									{
										aHost = new Switch((byte)0, aSpawn, mirrored);
										tileLoadFlags[0x0C][0x00] = true;
									}
									else
									{
										aHost = new Switch((byte)1, aSpawn, mirrored);
										tileLoadFlags[0x0C][0x01] = true;
									}
								}
								spawnedActors[spawnCount] = new Actor((byte)entityType, aHost, tile, mirrored);
								mobileEntities.add(aHost);
							}
							else
							{
								spawnedActors[spawnCount] = new Actor((byte)entityType, aSpawn, tile, mirrored);
							}
							spawnCount++;
							break;
						}
						case 0x06:
						{
							byte tile = dis.readByte();
							boolean mirrored = dis.readBoolean();
							byte mode = dis.readByte();
							actorParams[spawnCount] = dis.readByte();
							tileLoadFlags[entityType][tile] = true;
							spawnedActors[spawnCount] = new Projectile(new Point(dis.readShort(), dis.readShort()), tile, mirrored, mode, false);
							spawnCount++;
							break;
						}
						case 0x07: case 0x08: case 0x09:
						{
							byte tile = dis.readByte();
							tileLoadFlags[entityType][tile] = true;
							boolean mirrored = dis.readBoolean();
							actorParams[spawnCount] = dis.readByte();
							if(entityType == 0x09)
								spawnedActors[spawnCount] = new Trap(tile, new Point(dis.readShort(), dis.readShort()), mirrored);
							else
								spawnedActors[spawnCount] = new Gate((byte)entityType, new Point(dis.readShort(), dis.readShort()), tile, mirrored);
							spawnCount++;
							break;
						}
						case 0x0a:
						{
							byte tile = dis.readByte();
							tileLoadFlags[entityType][tile] = true;

							boolean mirrored = dis.readBoolean();
							actorParams[spawnCount] = dis.readByte();
							spawnedActors[spawnCount] = new Actor((byte)entityType, new Point(dis.readShort(), dis.readShort()), tile, mirrored);
							spawnCount++;
							break;
						}
						case 0x0c:
						{
							selectCursor = new SelectCursor(new Point(dis.readShort(), dis.readShort()));
							break;
						}
						default:
							// Types with no case of their own are schedule entries: an int, a byte
							// and a short.
							rawSchedule.add(new SpawnEntry(dis.readInt(), dis.readByte(), dis.readShort()));
					}
				}
				
				// sort the schedule by ascending limit
				spawnSchedule = new SpawnEntry[rawSchedule.size];
				scheduleIndex = 0;
				// This is a selection sort of the schedule into ascending limitX order.
				while(rawSchedule.size > 0)
				{
					int index = 0;
					for(int k = 1; k < rawSchedule.size; k++) if (((SpawnEntry)rawSchedule.items[k]).limitX() < ((SpawnEntry)rawSchedule.items[index]).limitX()) index = k;
					spawnSchedule[scheduleIndex] = (SpawnEntry)rawSchedule.removeAt(index);
					scheduleIndex++;
				}
				scheduleIndex = 0;
				
			}
			catch (Exception e) { }
			try { if (bais != null) bais.close(); if (dis != null) dis.close(); } catch (Exception e) { }	
			
			GameCanvas.resources.releaseAll(levelResourceIds[levelIndex]);
			
			ByteUtil.collectGarbage();
			
			// Each type with any variant flagged has its four resource ids queued for prefetch.
			for(int i = 0; i < 14; i++)
			{
				boolean bool = false;
				for(int k = 0; k < 6 && !bool; k++) if(tileLoadFlags[i][k] == true) bool = true;
				if (bool)
				{
					pendingResourceIds[i << 2] = Entity.resourceIds[i << 2];
					pendingResourceIds[(i << 2) + 3] = Entity.resourceIds[(i << 2) + 3];
					pendingResourceIds[(i << 2) + 1] = Entity.resourceIds[(i << 2) + 1];
					pendingResourceIds[(i << 2) + 2] = Entity.resourceIds[(i << 2) + 2];
				}
			}
			GameCanvas.resources.prefetch(pendingResourceIds);
		}
	}

	public final void loadEntityGraphics()
	{
		if(crcTable == null)
		{
			crcTable = new long[256];
			// This is the standard reflected CRC-32 table used for PNG chunk CRCs. It is built
			// once per call and dropped again at the end of this method.
			for (int i = 0; i < 256; i++)
			{
				long crc = (long)i;
				for (int bit = 0; bit < 8; bit++)
				{
					if ((crc & 1L) == 1) crc = (crc >> 1) ^ 0xEDB88320L;
					else crc = crc >> 1;
				}
				crcTable[i] = crc;
			}
		}
		
		Cell.allocate(0x0E);
		
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		
		try
		{
			// Each queued type is decoded and then all four of its ids are released and cleared,
			// so a later level starts with an empty queue.
			for(byte b = 13; b >= 0; b--)
			{
				if (b > -1 && pendingResourceIds[b << 2] != 0x00)
				{					
					SpriteFont[] palettedFont = new SpriteFont[0x06];
										
					DataChunk dc = GameCanvas.resources.loadChunk(Entity.resourceIds[b << 2]);
					// The first resource is a table of shorts passed to initFrames as the frame
					// index.
					short[] charIdx = new short[dc.length / 2];		
					for(int i = 0; i < charIdx.length; i++)
						charIdx[i] = ByteUtil.readShort(dc.data, dc.offset + (i << 1));
					
					DataChunk dc2 = GameCanvas.resources.loadChunk(Entity.resourceIds[(b << 2) + 1]);
					byte[] palette = dc2.data;
					
					// locate the PLTE chunk of the image
					int p = dc2.offset;
					while(true)
					{
						if(palette[p] == 0x50 && palette[p + 1] == 0x4C && palette[p + 2] == 0x54 && palette[p + 3] == 0x45)
							break;
						p++;
					}
					// The 4 bytes before the chunk type are the PLTE data length, so length/3 is
					// the colour count.
					int colorCount = ByteUtil.readInt(palette, p - 4) / 0x03;
					for(int i = 0; i < palettedFont.length; i++)
					{
						if (tileLoadFlags[b][i])
						{
							tileLoadFlags[b][i] = false;
							if(pendingResourceIds[(b << 2) + 3] != 0x00)
							{
								int dest = p + 4;
								
								DataChunk paletteChunk = GameCanvas.resources.loadChunk(Entity.resourceIds[(b << 2) + 3]);
								byte[] palettes = paletteChunk.data;
								
								int h = paletteChunk.offset + 1;
								// The palette chunk is a run of entries, each a colour-count byte
								// followed by count*3 RGB bytes. This loop skips the first i
								// entries so h points at the RGB bytes of entry i. For example, if
								// entry 0 holds 4 colours, h moves from offset+1 to offset+1+12+1
								// = offset+14.
								for (int j = 0; j != i; j++)
									h = palettes[h - 1] * 3 + h + 1;
								// The copy writes over the PLTE data in the shared image bytes.
								// Each variant is decoded into an Image before the next variant
								// overwrites it. A replacement must not hold more colours than the
								// original chunk, because the CRC position below is fixed by
								// colorCount.
								System.arraycopy(palettes, h, palette, dest, palettes[h - 1] * 3);
								
								// recompute the CRC of the replaced palette chunk
								int crcPos = dest + colorCount * 3;
								long crc = 0xFFFFFFFFL;
								for(int k = p; k < crcPos; k++)
									crc = crc >> 8 ^ crcTable[(int)((crc ^ palette[k]) & 0xFFL)];
								
								crc = ~crc;
								palette[crcPos++] = (byte) (crc >> 24);
								palette[crcPos++] = (byte) (crc >> 16);
								palette[crcPos++] = (byte) (crc >> 8);
								palette[crcPos] = (byte) (crc);
							}
							
							palettedFont[i] = new SpriteFont();
							Image iPal = null; try{iPal = Image.createImage(palette, dc2.offset, dc2.length);}catch(Exception e){ }
							palettedFont[i].initFrames(iPal, charIdx);
						}
						
					}
					
					DataChunk daChunk = GameCanvas.resources.loadChunk(Entity.resourceIds[(b << 2) + 2]);
					
					bais = new ByteArrayInputStream(daChunk.data,daChunk.offset,daChunk.length);
					
					dis = new DataInputStream(bais);						
					
					// The third resource is the cell data. Variants that were not flagged stay
					// null in palettedFont.
					Cell.load(b, dis, palettedFont);					
					
					try {dis.close(); bais.close();} catch (Exception ee) { System.out.println("ee1=" + ee);}
					dis = null; bais = null;
				}
				
				for(int m = 0; m < 4; m++)
				{
					GameCanvas.resources.release(pendingResourceIds[(b << 2) + m]);
					pendingResourceIds[(b << 2) + m] = 0x00;
				}
			}
			
		}catch (Exception e) { }
		
		try {if (bais != null) bais.close(); if (dis != null) dis.close();} catch (Exception ee) { }
		crcTable = null;
		ByteUtil.collectGarbage();
	}

	public final void startLevel()
	{
		if(ActorTable.units == null)
		{
			int count = spawnCount;
			
			ActorTable.pendingCount = 0; 
			ActorTable.changed = true;
			// The extra entry beyond the spawn count is the slot read back as the phase 8
			// projectile.
			ActorTable.units = new ActorTable[count + 1];
			ActorTable.defeatedCount = 0;
			ActorTable.activeSlots = new byte[] {(byte)-1, (byte)-1, (byte)-1, (byte)-1};
			ActorTable.extraSlots = new byte[]{(byte)-1, (byte)-1};
			ActorTable.slotKinds = new byte[]{ActorTable.noKind, ActorTable.noKind};
			
			for(int i = 0; i < spawnCount; i++)
			{
				ActorTable.register(spawnedActors[i], actorParams[i]);
				// The static array is cleared so it holds no actor once the table owns them.
				spawnedActors[i] = null;
			}
		}
		
		if(heroSprite == null) heroSprite = new HeroSprite();
		else heroSprite.reset();
		if(selectCursor != null)
		{
			SelectCursor.marker.setAnimation((byte)0x03);
			SelectCursor.marker.position.y -= SelectCursor.marker.baseHeight() / 2;
			SelectCursor.marker.position.x += SelectCursor.marker.pivotX();
			selectCursor.groundY = GameContext.level.groundHeightAt(SelectCursor.marker.origin());
		}
		if (GameContext.session.player == null)
		{
			GameContext.session.player = new GameState(GameContext.stageInfo.heroType);
			if(GameContext.level.isBonusLevel())
			{
				GameContext.session.player.health = 80;
				Session.lives = 1;
				Session.bonusRounds = 1;
				Session.score = 0;
			}
			else
			{
				// For a normal level, saveData[2] is the number of gained levels, [3] the health
				// (0 means start health) and [4] the lives.
				for(int i = 0; i < GameContext.saveData[2]; i++) GameContext.session.player.gainLevel();
				GameContext.session.player.health = GameContext.saveData[3];
				if(GameContext.session.player.health == 0) GameContext.session.player.health = GameState.startHealth();
				Session.lives = GameContext.saveData[4];
				Session.score = GameContext.savedScore;
			}
		}
		GameContext.session.player.prepareForLevel();
		listDirty = true;
	}

	
	public final void addEntity(Entity entity)
	{
		staticEntities.add(entity);
		renderList.add(entity);
	}
	
	public final void removeEntity(Entity entity)
	{
		entity.dispose();
		renderList.remove(entity);
		staticEntities.remove(entity);
	}
		
	private final byte tileAt(int row, int col)
	{
		// The tile byte is signed, so only the low 6 bits are kept as the tile index (0-63).
		return (byte)(tileGrid[row][col] & 0x3F);
	}
	
	/**
	 * The top 2 bits give the height level times 16: 0, 16 or 32, with level 3 meaning -1024. For
	 * example, byte 0x85 (-123) >> 6 is -2, and -2 & 3 is 2, giving height 32 and tile 5.
	 */
	private final int tileHeightAt(int row, int col)
	{
		if(((tileGrid[row][col] >> 6) & 0x3) == 0x3) return -1024;
		return ((tileGrid[row][col] >> 6) & 0x3) << 4;
	}
	
	/**
	 * Columns are clamped, and rows outside the map report height 0.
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
	 * Columns are clamped to the map edges, and rows outside the map always collide. On a hit, the
	 * static collisionPoint holds the push needed to get out, with one axis left at 0. It is
	 * overwritten by every hit.
	 */
	public final boolean collides(Point pos, int physHeight)
	{
		int col = pos.x / 16;
		int row = pos.y / 16;
		boolean collision = false;
		if(col < 0) col = 0; else if(col >= mapWidth) col = mapWidth - 1;
		
		if(row >= mapHeight)
		{
			collision = true;collisionPoint = new Point(0, (mapHeight << 4) - pos.y - 1);
		}
		else if(row < 0) {collision = true; collisionPoint = new Point(0, -pos.y);}
		else
		{
			byte tileCode = tileAt(row, col);
			int tileHeight = tileHeightAt(row, col);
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
					else if(row + 1 != mapHeight && tileHeightAt(row-1, col) >= tileHeight)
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
					collision = true;
					collisionPoint = new Point((col << 4) + 16 - pos.x + 1, 0);
				}
			}
			else if(tileHeight==0&&(tileCode > maxStepHeight-1 || tileCode == 0))
			{
				collision = true;
				collisionPoint = new Point(0, (row << 4) + 16 - pos.y);
			}
		}
		return collision;
	}
	
	
	/**
	 * This returns true when the level is over and the caller should move on.
	 */
	public final boolean updateFrame()
	{	
				
		if(GameCanvas.isPaused()) hudDirty = true;

		if (GameContext.options[1] != 0 && GameCanvas.soundPause == 0 && !GameContext.sound.isPlaying(0x01))
				GameContext.sound.play(1);

		switch(phase)
		{
			case 0:
			{
				currentColor = targetColor = spawnSchedule[scheduleIndex].color;
				GameCanvas canvas = (GameCanvas)GameContext.canvas;
				canvas.startFade(-32, 0xFF000000);
				if(isBonusLevel()) {invulnTicks = 30; nextInvulnTick = GameContext.tick + 32;}
				if(cameraLocked) GameContext.camera.y = -viewTop;
				markDirty();
				setPhase((byte)1);
				rebuildRenderList();
				break;
			}
			// The cases below fall through on purpose, so phases 4, 8, 9 and 10 also run the
			// common play logic unless they break.
			case 4:
			{		
				heroSprite.update();
				if(phaseEndTick == GameContext.tick)
				{
					heroSprite.reset();
					phase = 1;
				}
			}
			// fall through
			case 8:
			{
				if(phase == 8)
				{
					if(GameCanvas.isPaused()) break;

					if(!((Projectile)ActorTable.units[ActorTable.units.length - 1].actor).moving)
					{
						GameContext.session.player.advance();
						if(GameContext.session.player.state() == 0) { setPhase((byte)3); }
					}
				}
			}
			// fall through
			case 9:
			case 10:
			{
				// Phase 9 ends when its time runs out or a single static entity remains. Phase 10
				// ends when none remains.
				if((phase == 9 && (phaseEndTick == GameContext.tick||staticEntities.size ==1)) ||
					(phase == 10 && (phaseEndTick == GameContext.tick||staticEntities.size == 0)))
				{
					setPhase((byte)7);
					break;
				}
			}
			// fall through
			case 1: case 2: case 3:
			{
				boolean leftover = false;
				
				if(ActorTable.changed)
				{
					byte leftOver = -1;
					for(int i = 0; i < ActorTable.activeSlots.length; i++)
					{
						if (ActorTable.activeSlots[i] != -1)
						{
							if(ActorTable.units[ActorTable.activeSlots[i]].actor.isDead())
							{
								Actor actor = ActorTable.units[ActorTable.activeSlots[i]].actor;
								if(GameContext.level.isBonusLevel())
									Session.score += actor.scoreValue() * GameContext.level.invulnTicks;
								else
									Session.score += actor.scoreValue() * (GameContext.session.player.experience / 6 + 1) * (3 - GameContext.saveData[5]);
								GameContext.level.hudDirty = true;
								ActorTable.units[ActorTable.activeSlots[i]] = null;
								ActorTable.activeSlots[i] = -1;					
							}
							else if (leftOver < 0 ||  Math.abs(ActorTable.units[ActorTable.activeSlots[i]].wave) < leftOver)
								leftOver = (byte)(Math.abs(ActorTable.units[ActorTable.activeSlots[i]].wave));
						}
					}
					ActorTable.changed = false;
					// Waves move on only when nothing is pending, or while in the hidden room.
					if(ActorTable.pendingCount == 0 || GameContext.level.phase == 2)
					{
						if(leftOver == -1)
						{
							ActorTable.nextWave();
							leftover = true;
						}
						else if(leftOver > ActorTable.currentWave)
						{
							ActorTable.currentWave = leftOver;
							leftover = true;
						}
					}
				}
				
				if(leftover)
				{
					if(isBonusLevel() && ActorTable.currentWave > 1)
					{
						setPhase((byte)7);
						break;
					}

					// The game stays at this entry while its wave has not been passed or is
					// negative. It ends the level if no unit is active, and otherwise moves to the
					// next entry through phase 4.
					if((spawnSchedule[scheduleIndex].wave >= ActorTable.currentWave) ||
						(spawnSchedule[scheduleIndex].wave <= -1))
					{
						boolean active = false;
						for(int i = 0; i < ActorTable.units.length; i++)
						{
							if(ActorTable.units[i] != null && isActiveUnit(ActorTable.units[i])) { active = true; break;}
						}
						if(!active)
						{
							setPhase((byte)7);
							return false;
						}
						if(phase == 1 && spawnSchedule[scheduleIndex].wave == -1)
						{
							boolean realActive = false;
							for(int i = 0; i < ActorTable.units.length; i++)
								if(ActorTable.units[i] != null &&  ActorTable.units[i].wave >= 0 && ActorTable.units[i].wave <= ActorTable.currentWave) { realActive = true; break; }
							if(!realActive) ActorTable.nextWave();
						}
					}
					else
					{
						scheduleIndex++;
						setPhase((byte)4);
					}
					listDirty = true;
				}
				
				if(spawnSchedule[scheduleIndex].wave != -1 && !spawnSchedule[scheduleIndex].triggered)
				{
					
					SpawnEntry spn = spawnSchedule[scheduleIndex];
					int hrpX = GameContext.session.player.sprite.position.x;
					// An entry triggers once the player is within half a screen of its triggerX.
					if(spn.triggerX - GameContext.centerX <= hrpX) spn.triggered = true;
					if(spn.triggered)
					{
						if(spawnSchedule[scheduleIndex].wave > ActorTable.currentWave) ActorTable.nextWave();
						listDirty = true;
					}
				}
			
				Session g = GameContext.session;
				int input = GameCanvas.keyState;
				// Pairs of bits are tested before single bits, so a diagonal is not read as one
				// axis.
				if((input & 0x09) == 0x09)
					g.player.setDirection((byte)2);
				else if((input & 0x0A) == 0x0A)
					g.player.setDirection((byte)4);
				else if((input & 0x06) == 0x06)
					g.player.setDirection((byte)6);
				else if((input & 0x05) == 0x05)
					g.player.setDirection((byte)8);
				else if((input & 0x01) == 0x01)
					g.player.setDirection((byte)1);
				else if((input & 0x08) == 0x08)
					g.player.setDirection((byte)3);
				else if((input & 0x02) == 0x02)
					g.player.setDirection((byte)5);
				else if((input & 0x04) == 0x04)
					g.player.setDirection((byte)7);
				
				if ((input & Session.attackKeyMask()) == Session.attackKeyMask())
				{
					GameState player = g.player;
					if(player.sprite.animation == 3)
					{
						player.fire();
						player.holding = true;
					}
					else
					{
						player.action = (byte)21;
						player.actionTimer = 0;
						player.holding = false;
					}
					// Attack and jump use bits 0x20 and 0x80, swapped by swapKeys. The handled bit
					// is cleared so that a held key acts only once.
					GameCanvas.keyState &= GameContext.swapKeys ? 0xFF7F : 0xFFDF;
				}
				if ((input & 0x40) == 0x40)
				{g.player.fire(); GameCanvas.keyState &= 0xFFBF;}
				if ((input & 0x10) == 0x10 || (input & Session.jumpKeyMask()) == Session.jumpKeyMask())
					{g.player.jump(); GameCanvas.keyState &= 0xFFEF & (GameContext.swapKeys ? 0xFFDF : 0xFF7F);}
				if((input & 0x100) == 0x100 && g.player.specials > 0 && GameContext.level.phase != 7 && GameContext.level.phase != 5
						&& GameContext.level.phase != 8 && GameContext.level.phase != 3 && GameContext.level.phase != 9 && !GameContext.level.isBonusLevel() && !GameCanvas.isPaused())
				{g.player.action = (byte)16; g.player.actionTimer = 0; GameCanvas.keyState &= 0xFEFF;}
				
				if(g.player.isDead())
				{
					if(--Session.lives == 0)
					{GameContext.level.setPhase((byte)6); }
					else
					g.player.respawn();
				}
				
				g.player.applyInput();
				g.player.update();
				
				// A special can start during the player or unit update, and then the rest of the
				// frame is skipped.
				if(phase == 5) return false;
				
				for(int i = 0; i < ActorTable.units.length; i++)
				{
					if(ActorTable.units[i] != null && isActiveUnit(ActorTable.units[i]))
					{
						ActorTable.units[i].tick();
						if(phase == 5) return false;
						if(ActorTable.units[i] != null && GameContext.session.player.isAttacking() && !ActorTable.units[i].actor.isInvulnerable() && ActorTable.units[i].actor.isVisible(true)){GameContext.session.player.hit(ActorTable.units[i].actor);}
						if(ActorTable.units[i] != null && !GameContext.session.player.isInvulnerable() && ActorTable.units[i].actor.isAttacking()){ActorTable.units[i].actor.hit(GameContext.session.player);}
					}
				}
				for(int i = 0; i < mobileEntities.size; i++)
				{
					if (((Mover)mobileEntities.items[i]).update())
						renderList.remove(mobileEntities.removeAt(i));
				}
				
				for(int i = 0; i < staticEntities.size; i++)
				{
					if (((Entity)staticEntities.items[i]).update())
					{
						removeEntity(((Entity)staticEntities.items[i])); i--;
					}
				}
				
				ActorTable.purge();
				
				if(GameContext.camera.x < GameContext.level.cameraLimit() && phase != 3 && phase != 9 && !isBonusLevel())
				{
					int ence = GameContext.session.player.position().x - GameContext.centerX;
					if(ence > GameContext.camera.x)
					{
						// The map buffer holds only the visible columns, so crossing a 16-px
						// column needs a redraw.
						int lScreen = GameContext.camera.x / 16;
						GameContext.camera.x += FixedMath.toInt(Entity.speeds[2]);
						if(GameContext.camera.x > cameraLimit()) GameContext.camera.x = cameraLimit();
						if(lScreen != GameContext.camera.x / 16) markDirty();
					}
				}
				
				if(!cameraLocked)
				{
					// The player is kept near 2/3 of the screen height with a 5-px dead zone; a
					// 208-px screen gives 133 to 143. The map edges are kept at the HUD bars.
					if(GameContext.session.player.position().y - GameContext.camera.y > 2 * GameContext.screenHeight / 3 + 5 && (mapHeight << 4) - GameContext.camera.y != viewBottom)
					{
						GameContext.camera.y +=  FixedMath.toInt(Entity.speeds[GameContext.session.player.speedLevel()]);
						if((mapHeight << 4) - GameContext.camera.y < viewBottom)
							GameContext.camera.y = (mapHeight << 4) - viewBottom;
					}
					else if(GameContext.session.player.position().y - GameContext.camera.y < 2 * GameContext.screenHeight / 3 - 5 && -GameContext.camera.y != viewTop)
					{
						GameContext.camera.y -=  FixedMath.toInt(Entity.speeds[GameContext.session.player.speedLevel()]);
						if(-GameContext.camera.y > viewTop)
							GameContext.camera.y = -viewTop;
					}
					
				}
				
				if(isBonusLevel() && invulnTicks > 0 && GameContext.tick > nextInvulnTick)
				{
					invulnTicks--;
					nextInvulnTick = GameContext.tick + 32;
				}
				rebuildRenderList();
				break;
			}
			case 5:
			{
				if((subPhase == 0x00 && stepCount > 2) || (subPhase == 0x01 && stepCount < 9))
				{
					// The colour alternates every 3 ticks. For subPhase 2, the second colour shows
					// on ticks 0, 1 and 5 of every 8.
					if (Math.abs(GameContext.tick) % 6 < 3) targetColor = 14155776;
					else targetColor = 16289792;
				}
				else if(subPhase==0x02)
				{
					if (GameContext.tick % 8 >= 2 && GameContext.tick % 8 != 5) targetColor = 4783352;
					else targetColor = 16777215;
				}
				
				if(phaseEndTick == GameContext.tick)
				{
					// Animation 0x10 is the player's special: it hits visible hostiles and units
					// in active slots, and then spends all specials. Otherwise, active units in
					// state 0x10 hit the player.
					if(GameContext.session.player.sprite.animation == 0x10)
					{
						for(int i = 0; i < ActorTable.units.length; i++)
						{
							if (ActorTable.units[i] != null && ActorTable.units[i].actor.isHostile() && ActorTable.units[i].actor.isVisible(true))
								ActorTable.units[i].actor.damage((int)GameContext.session.player.attackPower());
							else
							{
								for(int j = 0; j < ActorTable.activeSlots.length; j++)
								{
									if(ActorTable.activeSlots[j] == i)
									{
										ActorTable.units[i].actor.damage((int)GameContext.session.player.attackPower());
									}
								}
							}
						}
						GameState q = GameContext.session.player;
						q.specials = 0;
						GameContext.level.hudDirty = true;
						markDirty();
					}
					else
					{
						for(int i = 0; i < ActorTable.activeSlots.length; i++)
						{
							if(ActorTable.activeSlots[i] != -1 && ActorTable.units[ActorTable.activeSlots[i]] != null && ActorTable.units[ActorTable.activeSlots[i]].actor.state() == 0x10)
								GameContext.session.player.damage((int)ActorTable.units[ActorTable.activeSlots[i]].actor.attackPower());
						}
					}
					if(GameContext.options[0] != 0)
					{
						GameContext.sound.stop();
					}
					// setPhase saves phase (5) into previousPhase before switching. That is why
					// case 2 there skips saving the hidden-room state when it returns from phase
					// 5.
					setPhase(previousPhase);
				}
				else
				{
					if (GameContext.options[0] != 0 && GameCanvas.soundPause == 0 && !GameContext.sound.isPlaying(9))
						GameContext.sound.play(9);
					if(GameContext.session.player.sprite.animation == 0x10)
					{
						for(int i = 0; i < staticEntities.size; i++)
						{
							if(((Entity)staticEntities.items[i]).kind() == 6)
							{
								Walker g = (Walker)staticEntities.items[i];
								g.update();
								if (g.isFinished()) {removeEntity(g);i--;}
							}
						}
						
						GameContext.session.player.update();
					}
					else
					{
						for(int i = 0; i < ActorTable.activeSlots.length; i++)
						{
							if(ActorTable.activeSlots[i] != -1 && ActorTable.units[ActorTable.activeSlots[i]] != null && ActorTable.units[ActorTable.activeSlots[i]].actor.state() == 0x10)
								ActorTable.units[ActorTable.activeSlots[i]].tick();
						}
					}
				}
				hudDirty = true;
				rebuildRenderList();
				
				break;
			}
			case 6:
			{
				if(phaseEndTick == GameContext.tick)
					setPhase((byte)7);
				break;
			}
			case 7:
			{
				if(!GameCanvas.isPaused())
				{
					if(isBonusLevel())
					{
						// Every bonus round ends the level. Surviving with a further round left
						// counts it and clears the entities that are not carried.
						if(GameContext.session.player.health > 0 && nextLevelIndex() != -1)
						{
							Session.bonusRounds++;
							GameContext.session.player.prepareForLevel();
							for(int i = 0; i < mobileEntities.size; i++)
							{
								if(!((Mover)mobileEntities.items[i]).isCarried()){ mobileEntities.removeAt(i); i--;}
							}
							staticEntities.clear();
						}
						return true;
					}
					else if(previousPhase == 1)
					{
						// Only levels 0-2 play the phase 8 sequence after a normal finish.
						if(levelIndex < 3)
						{
							setPhase((byte)8);
						}
						else
						{
							GameContext.session.player.prepareForLevel();
							return true;
						}
						break;
					}
					else if(previousPhase == 10)
					{
						// leave the hidden room and restore the saved state
						scheduleIndex = savedScheduleIndex;
						GameContext.camera = savedCamera;
						ActorTable.currentWave = savedDifficulty;
						ActorTable.activeSlots = savedActorSlots;
						for(int i = 0; i < ActorTable.activeSlots.length; i++)
						{
							if(savedActorSlots[i] != -1)
							{
									ActorTable.units[savedActorSlots[i]].actor.advance();
							}
						}
						GameContext.session.player.placeAt(new Point(SelectCursor.marker.origin().x + (SelectCursor.marker.width() / 2), SelectCursor.marker.origin().y),selectCursor.groundY );
						GameContext.camera.x = SelectCursor.marker.origin().x;
						markDirty();
						setPhase((byte)0);
						break;
					}
					else
					{
						GameContext.session.player.prepareForLevel();
						return true;
					}
				}
				break;
			}
		}
		
		if (currentColor != targetColor)
		{
			// The weight is the remaining phase ticks times 8, clamped to 255 by blendColor, and
			// blendColor(target, current, w) moves from the target towards the current colour by
			// w/256. So the colour holds while more than 31 ticks remain and then closes on the
			// target as the end nears. With 8 ticks left, w is 64 and the result sits a quarter of
			// the way from target to current. Phase 5 uses a fixed weight of 8, so it snaps almost
			// at once.
			currentColor = blendColor(targetColor, currentColor, (phase == 5 ? 1 : phaseEndTick - GameContext.tick) << 3);
			bufferDirty = true;
		}
		return false;
	}

	/**
	 * Phases 1 and 4 run waves 0-126, phase 2 runs negative waves (the hidden room), and phases 3
	 * and 8 run wave 127.
	 */
	private boolean isActiveUnit(ActorTable unit)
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

	public final boolean checkSelectCursor()
	{
		boolean touched = false;
		if(selectCursor != null)
		{
			Point playerPos = GameContext.session.player.position();
			Point box = new Point(SelectCursor.marker.position.x - SelectCursor.marker.pivotX(),
				SelectCursor.marker.position.y + SelectCursor.marker.baseHeight() - SelectCursor.marker.height());
			// The player must be strictly inside the marker box. The cursor is disabled so the
			// room can be entered only once.
			if(selectCursor.enabled && playerPos.x > box.x && playerPos.x < box.x + SelectCursor.marker.width()
				&& playerPos.y > box.y && playerPos.y < box.y + SelectCursor.marker.height())
			{
				selectCursor.enabled = false;
				setPhase((byte)2);
				touched = true;
			}
		}
		return touched;
	}

	public static final void playSound(int id, int volume)
	{
		if (GameContext.options[0] == 0) return;
		GameContext.sound.play(id);
	}
	
	public static void adjustSound(int delta)
	{
		if(GameContext.options[2] != 1) return;
		{
			((Tone)GameContext.sound).mode = (2);
			GameContext.sound.duration += delta;
		}
	}
	
	private static long[] crcTable;
	public final void markDirty() { listDirty = true; hudDirty = true; bufferDirty = true; }
	
	private final void rebuildRenderList()
	{
		if (listDirty)
		{
			// Mounts are added before their riders so that, at the same depth, a rider is drawn
			// over its mount.
			renderList.clear();
			for(int i = 0; i < mobileEntities.size; i++)
				if(!((Mover)mobileEntities.items[i]).isCarried() && ((Mover)mobileEntities.items[i]).isVisible(false))
					renderList.add(mobileEntities.items[i]);
			for(int i = 0; i < ActorTable.units.length; i++)
			{
				if(ActorTable.units[i] != null && (isActiveUnit(ActorTable.units[i]) || phase == 5) && (Math.abs(ActorTable.units[i].wave) <= ActorTable.currentWave || (ActorTable.units[i].actor.isHostile() && (!(ActorTable.units[i].actor).parked || ActorTable.units[i].actor.isVisible(false)))))
				{
					if(ActorTable.units[i].actor.hasMount()) renderList.add(ActorTable.units[i].actor.mount());
					renderList.add(ActorTable.units[i].actor);
				}
			}
			if(GameContext.session.player.hasMount()) renderList.add(GameContext.session.player.mount());
			renderList.add(GameContext.session.player);
			for(int i = 0; i < staticEntities.size; i++)
				if (((Entity)staticEntities.items[i]).isVisible(false))
					renderList.add(staticEntities.items[i]);

			listDirty = false;
		}
	}
	
	
	public final void paint(Graphics graphics)
	{
		if (phase == 0)
		{
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);return;
		}
		screenGraphics = graphics;
		shakeOffset.x = -1024;
		if (phase == 5 && subPhase == 1 && stepCount == 9 && currentColor == targetColor)
		{
			for(int i = 0; i < staticEntities.size; i++)
			{
				if(((Entity)staticEntities.items[i]).kind() == 0x0B)
				{shakeOffset.x = (((HeroSprite)staticEntities.items[i]).sprite.position.x - GameContext.camera.x);shakeOffset.y = (((HeroSprite)staticEntities.items[i]).position().y - GameContext.camera.y);}
			}
		}
		else if(phase == 2 || phase == 10 || previousPhase == 2 || previousPhase == 10)
		{
			screenGraphics.setClip(0, viewTop, GameContext.screenWidth, viewBottom - viewTop);
			shakeOffset.x = GameContext.session.player.position().x - GameContext.camera.x;
			shakeOffset.y = GameContext.session.player.position().y - GameContext.camera.y;
			shakeOffset.y -= FixedMath.toInt(GameContext.session.player.jumpOffset());
			shakeOffset.y -= GameContext.session.player.sprite.height() / 2;
		}
		else if((phase == 3 || phase == 8 || phase == 9 || previousPhase == 9) && GameContext.saveData[5] != 2)
		{
			screenGraphics.setClip(0, viewTop, GameContext.screenWidth, viewBottom - viewTop);
			shakeOffset.x = GameContext.centerX;
			shakeOffset.y = hudBaseY - GameContext.camera.y;
		}
		if (phase == 5 && subPhase == 0)
		{
			if (GameContext.tick % 4 < 2) shakeAmount = -5;
			else shakeAmount = 5;
			// The shake offsets camera.y only for this frame's drawing and is undone after the
			// entities are drawn.
			GameContext.camera.y += shakeAmount;
		}
		screenGraphics.setClip(0, viewTop, GameContext.screenWidth, viewBottom - viewTop);
		// An x value of -1024 means no masked view this frame. Otherwise the view is blacked out
		// and drawing is clipped to a box 2*(iconWidth-1) wide around shakeOffset.
		if(shakeOffset.x != -1024)
		{
			screenGraphics.setColor(0x000000);
			screenGraphics.fillRect(0, viewTop, GameContext.screenWidth, viewBottom - viewTop);
			int clipTop = Math.max(viewTop, shakeOffset.y - iconHeight);
			screenGraphics.setClip(shakeOffset.x - iconWidth + 1, clipTop, (iconWidth - 1) << 1, Math.min(viewBottom, shakeOffset.y + iconHeight) - clipTop);
		}		
		if(bufferDirty)
		{
			Graphics bg = mapBuffer.getGraphics();
			bg.setColor(currentColor);
			bg.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
			if (phase != 5)
			{
				// This darkens the top 30% of the map height in 4-px steps, each 8/256 closer to
				// black, with the darkest part at the top. A 10-row map (160 px) gets a 48-px
				// band.
				int blYBase = 30 * (mapHeight * 16) / 100;
				int blY = blYBase;
				int cl = 8;
				while(blY > 0) {bg.setColor( blendColor(currentColor, 0x000000, cl)); bg.fillRect(0, 0, mapBuffer.getWidth(), blY - 4); blY -= 4; cl += 8;}
			}
			int startCol = GameContext.camera.x / 16;
			// This covers the visible columns plus one spare for sub-tile scrolling. For a 176-px
			// screen that is 11 + 0 + 1 = 12 columns, which matches the buffer width of 176 + 16.
			int endCol = startCol + (GameContext.screenWidth / 16) + (GameContext.screenWidth % 16 != 0 ? 1 : 0) + 1;
			if(endCol > mapWidth) endCol = mapWidth;
			if(startCol < 0) startCol = 0;
			for(int r = 0; r < mapHeight; r++)
			{
				int destY = r << 4;
				for(int c = startCol; c < endCol; c++)
				{
					int destX = (c - startCol) << 4;
					bg.setClip(destX, destY, 16, 16);
					// The tileset is a single row of 16-px tiles, and the low 6 bits of the tile
					// byte pick the column.
					bg.drawImage(tilesetImage, destX - (tileAt(r, c) << 4), destY, 20);
					// The last row is drawn again 16 px lower to fill the extra strip the buffer
					// has below the map.
					if (r == mapHeight - 1)
					{
						destX = (c - startCol) << 4;
						bg.setClip(destX, destY + 16, 16, 16);
						bg.drawImage(tilesetImage, destX - (tileAt(r, c) << 4), destY + 16, 20);
					}
				}
			}
			if(selectCursor != null)
			{
				bg.setClip(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
				int worldTX = GameContext.camera.x - (GameContext.camera.x % 16);
				SelectCursor.marker.draw(bg, new Point(worldTX, selectCursor.groundY));
			}
			bufferDirty = false;
		}
		// Buffer column 0 is startCol, so the sub-tile remainder of camera.x gives the pixel
		// shift.
		screenGraphics.drawImage(mapBuffer, -(GameContext.camera.x % 16), -GameContext.camera.y, 20);
		
		// draw entities ordered by their y position
		for(int g = -1, nextg = mapHeight * 16 * 2; g != mapHeight * 16 * 2; g = nextg, nextg = mapHeight * 16 * 2)
		{
			for(int i = 0; i < renderList.size; i++)
			{
				Entity entity = (Entity)renderList.items[i];
				// During phase 5 with subPhase 1 or 2, entities other than sprite type 13 or
				// animation 16 are skipped on even ticks, so they flicker.
				if (phase == 5 && (subPhase == 2  || subPhase == 1) && GameContext.tick % 2 == 0 && entity.sprite.type != 13 && entity.sprite.animation != 16) continue;
				int depth = entity.position().y;
				if(depth == g) {entity.paint(screenGraphics);}
				else if(depth > g && depth < nextg) nextg = depth;
			}
		}
		if (shakeAmount != 0)
		{
			GameContext.camera.y -= shakeAmount;
			shakeAmount = 0;
		}

		if(shakeOffset.x != -1024)
		{
			screenGraphics.setClip(0, viewTop, GameContext.screenWidth, viewBottom - viewTop);
			// iconSheet is drawn four times around the point: plain (anchor BOTTOM|RIGHT),
			// mirrored (BOTTOM|LEFT), rotated 180 (TOP|LEFT) and mirrored then rotated 180
			// (TOP|RIGHT). The four copies meet at shakeOffset.
			screenGraphics.drawImage(iconSheet, shakeOffset.x, shakeOffset.y, 40);
			screenGraphics.drawRegion(iconSheet, 0, 0, iconSheet.getWidth(), iconSheet.getHeight(), 2, shakeOffset.x, shakeOffset.y, 36);
			screenGraphics.drawRegion(iconSheet, 0, 0, iconSheet.getWidth(), iconSheet.getHeight(), 3, shakeOffset.x, shakeOffset.y, 20);
			screenGraphics.drawRegion(iconSheet, 0, 0, iconSheet.getWidth(), iconSheet.getHeight(), 1, shakeOffset.x, shakeOffset.y, 24);
		}
		if (phase == 6)
		{
			StageTable.fonts[1].align = (1);
			StageTable.fonts[1].drawText(screenGraphics, GameContext.centerX, GameContext.centerY - StageTable.fonts[1].lineHeight / 2, SpriteBank.texts[32].bytes());
		}
		
		// Setting this flag here redraws the whole HUD every frame.
		hudDirty = true;
		TextFont text = StageTable.fonts[1];
		int bigTextH = text.lineHeight;
		short panelHalfWidth = hudFont.data[41];
		int centerX = GameContext.centerX;
		int gaugeGap = hudFont.metric(2, 2) / 2 - 1;
		int gaugeWidth = panelHalfWidth - gaugeGap;
		
		screenGraphics.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
		
		if(hudDirty)
		{
			hudFont.drawFrame(screenGraphics, centerX, viewTop - hudFont.metric(6, 3), 6);
			hudFont.drawFrame(screenGraphics, centerX, viewBottom, 6);
		}
		
		if(isBonusLevel())
		{
			if(hudDirty)
			{
				{
					// Health is shown as segments of 8, rounded up, five per gauge. Health 50
					// gives 7 segments: 5 on the left and 2 on the right.
					int armorRed = (GameContext.session.player.health / 8) + (GameContext.session.player.health % 8 == 0 ? 0 : 1);
					if(armorRed > 5) { int extra = armorRed - 5; paintGauge(screenGraphics, centerX + gaugeGap, viewBottom, gaugeWidth / 5 * extra, 10, 0xFF0000); armorRed -= extra; }
					paintGauge(screenGraphics, centerX - gaugeWidth - gaugeGap, viewBottom, gaugeWidth / 5 * armorRed, 10, 0xFF0000);
				}

				if(phase != 7){
					int enemyHealth = 0;
					for(int i = 0; i < ActorTable.units.length; i++)
					{
						if(ActorTable.units[i] != null && ActorTable.units[i].wave == ActorTable.currentWave)
							enemyHealth += ActorTable.units[i].actor.health;
					}
					int enemyRed = (enemyHealth / 8) + (enemyHealth % 8 == 0 ? 0 : 1);
					if(enemyRed > 5) { int extra = enemyRed - 5; paintGauge(screenGraphics, centerX + gaugeGap, viewTop - 10, gaugeWidth / 5 * extra, 10, 0xFF0000); enemyRed -= extra; }
					paintGauge(screenGraphics, centerX - gaugeWidth - gaugeGap, viewTop - 10, gaugeWidth / 5 * enemyRed, 10, 0xFF0000);
				}
				hudFont.drawFrame(screenGraphics, centerX, viewBottom, 5);
				
				short topLineH = hudFont.data[36];
				hudFont.drawFrameTransformed(screenGraphics, centerX, (viewTop + (topLineH << 1)) - hudFont.metric(5, 3), 5, 1);
				hudFont.drawFrameTransformed(screenGraphics, centerX + (panelHalfWidth << 1) - hudFont.metric(5, 2), (viewTop + (topLineH << 1)) - hudFont.metric(5, 3), 5, 3);
			}
			hudFont.drawFrameTransformed(screenGraphics, centerX + (panelHalfWidth << 1) - hudFont.metric(5, 2), viewBottom, 5, 2);
			hudFont.drawFrame(screenGraphics, centerX, viewBottom, 4);
			hudFont.drawFrame(screenGraphics, centerX, viewBottom, 2);
			short scoreLineH = hudFont.data[30];
			hudFont.drawFrameTransformed(screenGraphics, centerX, (viewTop + (scoreLineH << 1)) - hudFont.metric(4, 3), 4, 3);
			hudFont.drawFrame(screenGraphics, centerX, viewTop - hudFont.metric(6, 3), 1);
			
			text.align = (1);
			short timerLineH = hudFont.data[6];
			int timerY = viewTop - hudFont.metric(6, 3) - timerLineH + hudFont.metric(0, 3) / 2 - bigTextH / 2;
			// The time left shows as two ASCII digits, 0-99.
			scoreDigits[1] = (byte)(invulnTicks % 10 + 48);
			scoreDigits[0] = (byte)(invulnTicks / 10 + 48);
			text.drawText(screenGraphics, centerX, timerY, scoreDigits);
		}
		
		else
		{
			if (heroSprite.visible)
			{
				heroSprite.sprite.position.x = (GameContext.camera.x + GameContext.screenWidth);
				heroSprite.sprite.position.y = (GameContext.camera.y + viewTop + hudFont.metric(4, 3));
				heroSprite.paint(screenGraphics);
			}
			
			if (hudDirty)
			{
				int armorFull = GameContext.session.player.health / 8;
				int armorPartial = (GameContext.session.player.health % 8 == 0 ? 0 : 1);
				paintGauge(screenGraphics, centerX + gaugeGap, viewBottom, gaugeWidth / 5 * (armorFull + armorPartial), 10, 0xFF0000);
				// This fill is right-aligned, ending at gaugeWidth.
				int enduranceFill = gaugeWidth * GameContext.session.player.specials / GameContext.session.player.maxSpecials();
				paintGauge(screenGraphics, gaugeWidth - enduranceFill, viewBottom, enduranceFill, 10, 0x0000FF);
				// The bar fills one fifth per experience point and is full at 5. The 6th point
				// raises the level digit.
				int levelBarSegs = gaugeWidth * (GameContext.session.player.experience % 6) / 5;
				paintGauge(screenGraphics, centerX - gaugeWidth - gaugeGap, viewTop - 10, levelBarSegs, 10, 0x00FF00);
				hudFont.drawFrame(screenGraphics, centerX, viewBottom, 3);
				hudFont.drawFrameTransformed(screenGraphics, centerX + (panelHalfWidth << 1) - hudFont.metric(5, 2), viewBottom, 5, 2);
				short bonus1LineH = hudFont.data[36];
				hudFont.drawFrameTransformed(screenGraphics, centerX, (viewTop + (bonus1LineH << 1)) - hudFont.metric(5, 3), 5, 1);
				short leVyLineH = hudFont.data[24];
				hudFont.drawFrameTransformed(screenGraphics, centerX + (panelHalfWidth << 1) - hudFont.metric(3, 2), (viewTop + (leVyLineH << 1)) - hudFont.metric(3, 3), 3, 3);
			}
			
			short stageLineH = hudFont.data[6];
			int digitH = text.glyphs.metric(TextFont.glyphIndex((byte)48), 3);
			int digitOffset = digitH / 2 + bigTextH - digitH;
			int stageBaseY = viewTop - hudFont.metric(6, 3) - stageLineH + hudFont.metric(0, 3) / 2 - digitOffset;
			hudFont.drawFrame(screenGraphics, centerX, viewBottom, 4);
			hudFont.drawFrame(screenGraphics, centerX, viewBottom, 2);
			short stage1LineH = hudFont.data[30];
			hudFont.drawFrameTransformed(screenGraphics, centerX, (viewTop + (stage1LineH << 1)) - hudFont.metric(4, 3), 4, 3);
			hudFont.drawFrame(screenGraphics, centerX, viewTop - hudFont.metric(6, 3), 0);

			text.align = (1);
			short bonus2LineH = hudFont.data[18];

			if(Session.lives < 10) {scoreDigits[0] = (byte)(Session.lives + 48); scoreDigits[1] = 0;}
			else {scoreDigits[0] = (byte)((Session.lives / 10) + 48); scoreDigits[1] = (byte)((Session.lives % 10) + 48); }
			text.drawText(screenGraphics, centerX, (viewBottom - bonus2LineH) + hudFont.metric(2, 3) / 2 - digitOffset, scoreDigits);
			
			{
				levelLabelBuf[1] = (byte)(GameContext.session.player.experience / 6 + 1 + 48);
				text.drawText(screenGraphics, centerX, stageBaseY, levelLabelBuf);
				
				int pos = Session.score;
				scoreBuf[scoreBuf.length - 1] = 0;
				for(int i = scoreBuf.length - 2; i >= 0; i--)
				{ scoreBuf[i] = (byte)(pos % 10 + 48); pos /= 10;}
				
				text.align = (2);
				text.drawText(screenGraphics, centerX + gaugeGap + gaugeWidth - 5 - text.charWidth((byte)48), stageBaseY, scoreBuf);
			}
		}
		if(hudDirty)
		{
			text.align = (2);
			text.drawText(screenGraphics, GameContext.screenWidth - 5, (GameContext.screenHeight - bigTextH) - 4, SpriteBank.texts[12].bytes());
			if (GameContext.session.player.specials > 0 && phase != 7 && phase != 8 && phase != 3 && phase != 9)
			{
				text.align = (0);
				text.drawText(screenGraphics, 5, (GameContext.screenHeight - bigTextH) - 4, SpriteBank.texts[15].bytes());
			}
			hudDirty = false;
		}
		
	}
	
	
	private static Graphics screenGraphics;
	
	/**
	 * This draws three bands shaded towards dark grey: the full height, the middle third and a
	 * thin core. With ringWidth 10, the middle band is at y+3 with height 3 and the core is at y+4
	 * with height 1.
	 */
	public static final void paintGauge(Graphics g2D, int x, int y, int segWidthActual, int ringWidth, int cidx)
	{
		g2D.setColor(GameLevel.blendColor(cidx, 0x101010, 180));
		g2D.fillRect(x, y, segWidthActual, ringWidth);
		g2D.setColor(GameLevel.blendColor(cidx, 0x101010, 0x84));
		g2D.fillRect(x, y + ringWidth / 3, segWidthActual, ringWidth / 3);
		g2D.setColor(GameLevel.blendColor(cidx, 0x101010, 0x64));
		g2D.fillRect(x, y + ringWidth / 3 + (ringWidth / 3 - (ringWidth / 4)) / 2, segWidthActual, ringWidth / 3 - (ringWidth / 4));
		
	}
	
	/**
	 * This moves src towards dst by weight/256 per channel, with the weight clamped to 0-255, and
	 * drops alpha. Mixing 0xFF0000 towards 0x101010 with weight 128 gives red 255 + (-30592 >> 8)
	 * = 135 and green 8, which is 0x870808.
	 */
	public static int blendColor(int src, int dst, int weight) {
		int srcR = ((src >> 16) & 255), srcG = ((src >> 8) & 255), srcB = ((src >> 0) & 255);
		int dstR = ((dst >> 16) & 255), dstG = ((dst >> 8) & 255), dstB = ((dst >> 0) & 255);
		
		int diffR = dstR - srcR, diffG = dstG - srcG, diffB = dstB - srcB;
		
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
		(srcB << 0)  ;
	}
	
}
