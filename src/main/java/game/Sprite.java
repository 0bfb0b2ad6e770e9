/*
 * Plain record for one game object: position, motion, animation, life and text, with kind given at
 * construction.
 */
package game;

final class Sprite
{
	int posX, posY, altitude, animFrame, width, height, hitTimer;
	byte velX, velY, verticalVel, turnSpeed, gravity, stepDir, kind, group;
	byte facingDivisor, animSpeed, animRepeat, life, friction, accel, maxSpeed, link, facing;
	byte xMoveOk, yMoveOk;
	String text;

	Sprite(byte _kind) { kind = _kind; }
}
