package game;

final class TextTable
{
	/**
	 * Code and tests index this array by number, e.g. 92 "dust" and 93 "gate". Inserting or
	 * removing an entry shifts every later index. The empty strings keep slots in place.
	 */
	static final String[] TEXTS = {
		// 0-10: credits, prompts, loading, race start
		"Top-down racing", "for Java phones", "", "Drive the loop,", "take the gates,", "beat the clock", "Good luck!",
		"Press a key", "Fire or 5 to pick", "Loading...", "Go!",
		// 11-22: help
		"How to drive", "Up / Down", "forward / back", "Fire, 2, 5", "forward", "Left, 4", "turn left",
		"Right, 6", "turn right", "In menus", "move", "Left / Right",
		// 23-27: help, second page
		"The race", "time left", "laps", "score medal", "speed",
		// 28-49: options, main menu, high scores
		"Difficulty", "Sound", "Shadows", "Auto steer", "",
		"New game", "Continue", "Help", "Options", "High scores", "Exit",
		"easy", "normal", "hard", "on", "off", "Back",
		"High scores", "Easy", "Normal", "Hard", "",
		// 50-56: pause menu, course complete
		"Resume", "Sound", "Shadows", "Quit race", "Course complete!", "All levels won", "Best score kept",
		"", "", "",
		// 60-74: level end, level info
		"Level won!", "Level lost", "Race", "Bonus", "Total", "", "Time up", "No medal",
		"Next race", "Level", "Medals", "Bronze", "Silver", "Gold", "Time",
		// 75-93: tracks, weather, vehicle select, score words
		"Dunes", "Woods", "Docks", "sand loop", "forest loop", "harbour loop", "Laps",
		"Sunny", "Snow", "Cloudy", "Rain",
		"Pick a car", "Speed", "Grip", "Turning", "Weight", "", "dust", "gate"
	};

	/**
	 * An index outside the array throws ArrayIndexOutOfBoundsException.
	 */
	static String get(int index) { return TEXTS[index]; }
}
