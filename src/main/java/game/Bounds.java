/*
 * Plain box of left, top, width and height, taken by the world's collision and waypoint checks.
 */
package game;

final class Bounds
{
	int left, top, width, height;
}
