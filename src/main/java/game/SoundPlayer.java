package game;

import javax.microedition.media.Manager;

final class SoundPlayer
{
	SoundPlayer(GameWorld _world) { }

	// Each sound id is its own note: 60 plus twice the id.
	final void play(int id)
	{
		if (GameWorld.soundEnabled != 1) { return; }
		// Each tone lasts 80 ms at volume 80. A failed tone is ignored.
		try { Manager.playTone(60 + id * 2, 80, 80); } catch (Exception e) { }
	}
}
