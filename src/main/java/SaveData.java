/*
 * Lazily created singleton holding options and progress, persisting each group as its own named
 * record through GameUtil.loadRecord and GameUtil.saveRecord. Records are encoded with
 * DataOutputStream and decoded with DataInputStream, so each load must read the same fields in the
 * same order its save wrote them. A load that finds no record returns and keeps the defaults. Any
 * exception is caught and printed, so a short record can leave fields partly overwritten. The open
 * methods, setPlayerData and saveX methods write to storage at once, while setStageOver and
 * resetPlayerData only change memory.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SaveData
{
	/**
	 * Created on the first getInstance call and kept for the rest of the run.
	 */
	private static SaveData instance;

	/**
	 * Stays 60 until loadOptions finds an "option" record.
	 */
	public byte optionValue = 60;

	public boolean musicOn = true;

	public boolean soundOn = true;

	private boolean[] levelOpen;

	/**
	 * One entry per world, addressed by 1-based stage number through setStageOver and
	 * getStageOver.
	 */
	private short[] stageOver;

	private Contract[] levelRecords;

	private Contract[] gameRecords;

	public byte playerData;

	public static SaveData getInstance()
	{
		if( instance == null )
		{
			instance = new SaveData();
		}
		return instance;
	}

	private SaveData()
	{
		// GameCanvas2 must already answer these sizes when getInstance is first called. The arrays
		// are fixed at this length for the life of the instance.
		int maxWorldIndex = GameCanvas2.getMaxWorldIndex();
		int lastLevelIndex = GameCanvas2.getLastLevelIndex();
		stageOver = new short[maxWorldIndex];
		levelOpen = new boolean[lastLevelIndex];
		levelRecords = new Contract[lastLevelIndex];
		for( int i = 0; i < levelRecords.length; i++ )
		{
			levelRecords[i] = new Contract();
			// These values become the defaults kept when no "levelOver" record exists.
			levelRecords[i].hp = Fighter.maxComboHits;
			levelRecords[i].sp = Fighter.guardCapacity;
			levelRecords[i].maxHp = Fighter.maxComboHits;
		}
		// Always six game records, default-constructed.
		gameRecords = new Contract[6];
		for( int i = 0; i < gameRecords.length; i++ )
		{
			gameRecords[i] = new Contract();
		}
	}

	public void resetPlayerData()
	{
		// Changes memory only; call savePlayerData, or use setPlayerData, to persist.
		playerData = Fighter.maxComboHits;
	}

	public void loadOptions()
	{
		try
		{
			byte[] data = GameUtil.loadRecord( "option" );
			// A missing record leaves every field at its current value.
			if( data == null ) return;
			ByteArrayInputStream bais = new ByteArrayInputStream( data );
			DataInputStream dis = new DataInputStream( bais );
			optionValue = dis.readByte();
			soundOn = dis.readBoolean();
			// Order byte, sound, music must match saveOptions exactly.
			musicOn = dis.readBoolean();
			dis.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	public void saveOptions()
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( baos );
			dos.writeByte( optionValue );
			dos.writeBoolean( soundOn );
			dos.writeBoolean( musicOn );
			// DataOutputStream writes straight into baos, so the bytes are complete before close.
			GameUtil.saveRecord( "option", baos.toByteArray() );
			dos.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	public void loadLevelOpen()
	{
		try
		{
			byte[] data = GameUtil.loadRecord( "levelOpen" );
			if( data == null ) return;
			ByteArrayInputStream bais = new ByteArrayInputStream( data );
			DataInputStream dis = new DataInputStream( bais );
			// Reads exactly levelOpen.length flags. A shorter record raises EOFException after
			// earlier entries have already been replaced.
			for( int i = 0; i < levelOpen.length; i++ )
			{
				levelOpen[i] = dis.readBoolean();
			}
			dis.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	public void saveLevelOpen()
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( baos );
			for( int i = 0; i < levelOpen.length; i++ )
			{
				dos.writeBoolean( levelOpen[i] );
			}
			GameUtil.saveRecord( "levelOpen", baos.toByteArray() );
			dos.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	public boolean isLevelOpen( int index )
	{
		// Zero-based, unlike the stage methods.
		return levelOpen[index];
	}

	public boolean isFirstGroupOpen()
	{
		// Group checks need levelOpen to hold at least nine entries, otherwise the index throws.
		return levelOpen[0] && levelOpen[1] && levelOpen[2];
	}

	public boolean isSecondGroupOpen()
	{
		return levelOpen[3] && levelOpen[4] && levelOpen[5];
	}

	public boolean isThirdGroupOpen()
	{
		return levelOpen[6] && levelOpen[7] && levelOpen[8];
	}

	public boolean isAnyGroupOpen()
	{
		// True when all three levels of at least one group are open.
		return isFirstGroupOpen() || isSecondGroupOpen() || isThirdGroupOpen();
	}

	public void openFirstGroup()
	{
		levelOpen[0] = true;
		levelOpen[1] = true;
		levelOpen[2] = true;
		// Rewrites the whole levelOpen record, not just the three changed flags.
		saveLevelOpen();
	}

	public void openSecondGroup()
	{
		levelOpen[3] = true;
		levelOpen[4] = true;
		levelOpen[5] = true;
		saveLevelOpen();
	}

	public void openThirdGroup()
	{
		levelOpen[6] = true;
		levelOpen[7] = true;
		levelOpen[8] = true;
		saveLevelOpen();
	}

	public void openAll()
	{
		for( int i = 0; i < levelOpen.length; i++ )
		{
			levelOpen[i] = true;
		}
		saveLevelOpen();
	}

	public void loadStageOver()
	{
		try
		{
			byte[] data = GameUtil.loadRecord( "stageOver" );
			if( data == null ) return;
			ByteArrayInputStream bais = new ByteArrayInputStream( data );
			DataInputStream dis = new DataInputStream( bais );
			for( int i = 0; i < stageOver.length; i++ )
			{
				// Each entry takes two bytes, so a record shorter than 2 × stageOver.length stops
				// partway.
				stageOver[i] = dis.readShort();
			}
			dis.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	public void saveStageOver()
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( baos );
			for( int i = 0; i < stageOver.length; i++ )
			{
				dos.writeShort( stageOver[i] );
			}
			GameUtil.saveRecord( "stageOver", baos.toByteArray() );
			dos.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	// Stage numbers are 1-based.
	public void setStageOver( int stage, short code )
	{
		// Stage 1 maps to index 0, and stage 0 throws. Nothing is stored until saveStageOver runs.
		stageOver[stage - 1] = code;
	}

	public short getStageOver( int stage )
	{
		return stageOver[stage - 1];
	}

	public void loadLevelOver()
	{
		try
		{
			byte[] data = GameUtil.loadRecord( "levelOver" );
			if( data == null ) return;
			ByteArrayInputStream bais = new ByteArrayInputStream( data );
			DataInputStream dis = new DataInputStream( bais );
			for( int i = 0; i < levelRecords.length; i++ )
			{
				// Record layout comes from Contract and must mirror writeLevelRecord entry for
				// entry.
				levelRecords[i].readLevelRecord( dis );
			}
			dis.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	public void saveLevelOver()
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( baos );
			for( int i = 0; i < levelRecords.length; i++ )
			{
				levelRecords[i].writeLevelRecord( dos );
			}
			GameUtil.saveRecord( "levelOver", baos.toByteArray() );
			dos.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	public Contract getLevelRecord( int index )
	{
		// Returns the stored object itself; edits reach storage only through saveLevelOver.
		return levelRecords[index];
	}

	public void loadGameRecords()
	{
		try
		{
			byte[] data = GameUtil.loadRecord( "gameRecord" );
			if( data == null ) return;
			ByteArrayInputStream bais = new ByteArrayInputStream( data );
			DataInputStream dis = new DataInputStream( bais );
			for( int i = 0; i < gameRecords.length; i++ )
			{
				// readGameRecord must consume exactly what writeGameRecord wrote, or every later
				// record shifts.
				gameRecords[i].readGameRecord( dis );
			}
			dis.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	public void saveGameRecords()
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( baos );
			for( int i = 0; i < gameRecords.length; i++ )
			{
				gameRecords[i].writeGameRecord( dos );
			}
			GameUtil.saveRecord( "gameRecord", baos.toByteArray() );
			dos.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	public Contract getGameRecord( int index )
	{
		return gameRecords[index];
	}

	public int getGameRecordCount()
	{
		// Always 6, fixed in the constructor.
		return gameRecords.length;
	}

	public void setPlayerData( byte data )
	{
		playerData = data;
		// Persists immediately, unlike resetPlayerData.
		savePlayerData();
	}

	public void loadPlayerData()
	{
		try
		{
			byte[] data = GameUtil.loadRecord( "playerData" );
			if( data == null ) return;
			ByteArrayInputStream bais = new ByteArrayInputStream( data );
			DataInputStream dis = new DataInputStream( bais );
			// One byte only, matching savePlayerData.
			playerData = dis.readByte();
			dis.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	public void savePlayerData()
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( baos );
			dos.writeByte( playerData );
			GameUtil.saveRecord( "playerData", baos.toByteArray() );
			dos.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
}
