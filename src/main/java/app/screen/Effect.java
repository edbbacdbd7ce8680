/*
 * A timed visual effect that adds itself to its owner's effects list, where GameOverScreen.draw
 * ages, expands and removes it.
 */
package app.screen;

final class Effect {

	
	final GameOverScreen owner;
	int kind;
	int age;


	
	public Effect(GameOverScreen gos, int type, int x, int y) {
		super();
		owner = gos;
		
		kind = type;
		age = 0;
		
		posX = x;
		posY = y;
		owner.effects.add(this);
	}
	
	int posX;
	int posY;

	static final int EFFECT_LEVEL_UP = 1;
	static final int EFFECT_EXPLODE = 2;
}
