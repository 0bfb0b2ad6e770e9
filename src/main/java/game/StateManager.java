/*
 * Saves the best scores and settings into one record of the "racing" record store, and reads them
 * back. load and flush must keep the same order: three best scores, continueLevel, difficulty,
 * soundEnabled and drawShadows as ints, then autoSteer as one byte, 29 bytes in all.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

final class StateManager
{
	static final String STORE = "racing";
	GameWorld world;

	StateManager(GameWorld _world) { world = _world; }

	final void load()
	{
		// If a read or write fails, the exception is dropped, and fields read before the failure
		// keep their new values.
		try
		{
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			// An empty store leaves every field as it was.
			if (store.getNumRecords() > 0)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				world.bestScore1 = in.readInt();
				world.bestScore2 = in.readInt();
				world.bestScore3 = in.readInt();
				GameWorld.continueLevel = in.readInt();
				GameWorld.difficulty = in.readInt();
				GameWorld.soundEnabled = in.readInt();
				GameWorld.drawShadows = in.readInt();
				GameWorld.autoSteer = in.readByte();
			}
			store.closeRecordStore();
		}
		catch (Exception e) { }
	}

	final void flush()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(world.bestScore1);
			out.writeInt(world.bestScore2);
			out.writeInt(world.bestScore3);
			out.writeInt(GameWorld.continueLevel);
			out.writeInt(GameWorld.difficulty);
			out.writeInt(GameWorld.soundEnabled);
			out.writeInt(GameWorld.drawShadows);
			out.writeByte(GameWorld.autoSteer);
			byte[] record = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			// In a new store, the first record added gets id 1, which is the record that load
			// reads.
			if (store.getNumRecords() > 0) { store.setRecord(1, record, 0, record.length); }
			else { store.addRecord(record, 0, record.length); }
			store.closeRecordStore();
		}
		catch (Exception e) { }
	}

	// The level just reached is kept as the one to continue from.
	final void reset()
	{
		GameWorld.continueLevel = GameWorld.levelIndex;
		flush();
	}

	/**
	 * Copies the saved level without reading the store, so load must run first for a stored level
	 * to apply.
	 */
	final void start() { GameWorld.levelIndex = GameWorld.continueLevel; }
}
