/*
 * Draws a cloud of falling streaks. Each update adds three particles while fewer than 50 exist,
 * then ages every particle. Each particle is an int array of x offset, y offset and age; render
 * moves it by its age. A particle spawns at age 0 and is aged in the same update, so it is removed
 * on its sixth update, when age reaches 120.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SparkEffect {
	public Vector particles = new Vector();
	public final int spawnAge = 20;
	public final int lifeLimit = 100;

	public void clear() {
		this.particles.removeAllElements();
	}

	public void update() {
		if (this.particles.size() < 50) {
			this.spawn();
			this.spawn();
			this.spawn();
		}

		// Iterating backwards lets removeElementAt drop entries without skipping the next one.
		for (int index = this.particles.size() - 1; index >= 0; --index) {
			int[] particleData = (int[]) this.particles.elementAt(index);
			particleData[2] += 20;
			if (particleData[2] > 100) {
				this.particles.removeElementAt(index);
			}
		}

	}

	public void render(Graphics g) {
		for (int index = 0; index < this.particles.size(); ++index) {
			int[] particleData = (int[]) this.particles.elementAt(index);
			// Each age step moves a particle one pixel right and three down, so at age 100 it sits
			// 100 right and 300 down from where it spawned; the three colored 1x3 pieces are
			// offset diagonally to form a slanted streak.
			int particleX = particleData[0] + particleData[2];
			int particleY = particleData[1] + particleData[2] * 3;
			g.setColor(8036261);
			g.fillRect(particleX, particleY, 1, 3);
			g.setColor(11061712);
			g.fillRect(particleX + 1, particleY + 3, 1, 3);
			g.setColor(16711677);
			g.fillRect(particleX + 2, particleY + 6, 1, 3);
		}

	}

	public void spawn() {
		int particleOffsetX = GameCanvas.randomInt(-88, 117);
		int particleOffsetY = GameCanvas.randomInt(-20, 20);
		this.particles.addElement(new int[] { particleOffsetX, particleOffsetY, 0 });
	}
}
