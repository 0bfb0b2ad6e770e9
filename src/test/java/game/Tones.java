/*
 * Records notes in place of MicroEmulator's tone output: play appends the note and makes no sound.
 * record finds sun.misc.Unsafe by reflection and uses its static field base and offset to write
 * one new Tones into Manager's static pcTone field. It returns that object's live list, which
 * later playTone calls fill.
 */
package game;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Manager;

import org.microemu.midp.media.audio.PCTone;

/** Puts a tone recorder in place of MicroEmulator's tone generator, so a test hears what Manager.playTone played. */
final class Tones extends PCTone
{
	final List<Double> notes = new ArrayList<Double>();

	public void play(double note, double duration, double volume) { notes.add(note); }

	static List<Double> record() throws Exception
	{
		Class<?> type = Class.forName("sun.misc.Unsafe");
		Field theUnsafe = type.getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		Object unsafe = theUnsafe.get(null);
		Field tone = Manager.class.getDeclaredField("pcTone");
		Object base = type.getMethod("staticFieldBase", Field.class).invoke(unsafe, tone);
		Object offset = type.getMethod("staticFieldOffset", Field.class).invoke(unsafe, tone);
		Tones tones = new Tones();
		type.getMethod("putObject", Object.class, long.class, Object.class).invoke(unsafe, base, offset, tones);
		return tones.notes;
	}
}
